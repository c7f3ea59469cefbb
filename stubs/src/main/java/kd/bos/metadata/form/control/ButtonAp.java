// Stand-in for the platform's button layout metadata: a button item and the container it belongs to.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {

    private String parentId;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("parentId", parentId);
        return map;
    }
}
