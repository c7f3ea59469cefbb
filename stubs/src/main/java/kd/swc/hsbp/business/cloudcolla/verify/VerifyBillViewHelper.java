// Replacement for the maker's verify-bill view helper: builds layout items, edit controls and properties for dynamic fields.
package kd.swc.hsbp.business.cloudcolla.verify;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;

public final class VerifyBillViewHelper {

    private static final VerifyBillViewHelper INSTANCE = new VerifyBillViewHelper();

    public static VerifyBillViewHelper getInstance() {
        return INSTANCE;
    }

    /** The layout item of the property's field, with the template's visibility and lock when there is one. */
    public FieldAp createFieldAp(FieldAp template, DynamicProperty prop) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(prop.getName());
        fieldAp.setKey(prop.getName());
        fieldAp.setName(prop.getDisplayName() == null ? new LocaleString(prop.getName()) : prop.getDisplayName());
        if (template != null) {
            fieldAp.setVisible(template.getVisible());
            fieldAp.setLock(template.getLock());
        }
        return fieldAp;
    }

    /** The server-side edit control of the property's field; a base-data field's lookup is heard by the owner. */
    public FieldEdit createFieldEdit(DynamicProperty prop, AbstractFormPlugin owner) {
        FieldEdit edit = prop instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
        edit.setKey(prop.getName());
        edit.setView(owner.getView());
        if (edit instanceof BasedataEdit && owner instanceof BeforeF7SelectListener) {
            ((BasedataEdit) edit).addBeforeF7SelectListener((BeforeF7SelectListener) owner);
        }
        return edit;
    }

    /** Registers each field's property on the entity type, unless the form or the type already has that key. */
    public void createAndRegistryDynamicProps(List<Map<String, Object>> fields, MainEntityType type, Set<String> formKeys) {
        for (Map<String, Object> field : fields) {
            String fieldNumber = (String) field.get("fieldNumber");
            if (!formKeys.contains(fieldNumber) && type.getProperty(fieldNumber) == null) {
                type.addProperty((DynamicProperty) field.get("prop"));
            }
        }
    }
}
