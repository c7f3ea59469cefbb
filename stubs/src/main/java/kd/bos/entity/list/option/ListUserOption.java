// Stand-in for the platform's list display options of the current user.
package kd.bos.entity.list.option;

public class ListUserOption {

    private boolean noHeaderSpan = true;

    public void setNoHeaderSpan(boolean noHeaderSpan) {
        this.noHeaderSpan = noHeaderSpan;
    }
}
