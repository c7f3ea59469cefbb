// Replacement for the maker's entry column description: key, header, type, visibility and alignment of a column.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class EntryColumnContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String header;
    private String type;
    private boolean visible = true;
    private String textAlign;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getHeader() {
        return new LocaleString(header);
    }

    public void setHeader(LocaleString header) {
        this.header = header == null ? null : header.getLocaleValue();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
