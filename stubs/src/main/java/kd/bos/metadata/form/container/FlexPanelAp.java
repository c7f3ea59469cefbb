// Stand-in for the platform's flex panel layout metadata: a panel laying out its items, with their alignment.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    private String alignContent;

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("alignContent", alignContent);
        return map;
    }
}
