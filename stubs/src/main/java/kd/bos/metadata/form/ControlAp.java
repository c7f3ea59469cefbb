// Stand-in for the platform's control layout metadata: a keyed item of a form's layout, sent to the client as a map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private String visible;
    private String lock;
    private LocaleString width;
    private int grow = 1;
    private int shrink = 1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** The control's metadata as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id == null ? key : id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        if (name != null) {
            map.put("name", name.toString());
        }
        if (visible != null) {
            map.put("visible", visible);
        }
        if (lock != null) {
            map.put("lock", lock);
        }
        if (width != null) {
            map.put("width", width.toString());
        }
        map.put("grow", grow);
        map.put("shrink", shrink);
        return map;
    }

    /** The server-side control this item stands for. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return (T) control;
    }
}
