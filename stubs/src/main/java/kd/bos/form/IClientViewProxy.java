// Stand-in for the platform's client view proxy: what the server asks the browser to do, kept in order.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {

    /** Sends an action to the client, such as a cell style. */
    void addAction(String action, Object param);

    /** The actions sent so far, as "action param" lines. */
    List<String> getActions();
}
