/*
 * Opens each of six verify bill forms with an entryData custom parameter and checks how the form's
 * plug-in turns it into dynamic fields on a panel. entryData serializes a card type, the object
 * hsas_salaryfile and two field descriptions, salary and remark, each with a typed
 * DynamicProperty. For card type "1", the test expects salary to be added to the data type, as a
 * field edit and as the panel's only item. The control metadata for the panel carries both fields,
 * with salary locked for submit and audit, under the object's caption. Card type "2" must add
 * nothing.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;

/** Each of the six card plug-ins: dynamic fields on a verify bill's panel. */
class VerifyBillCardFieldTest {

    @BeforeEach
    void emptyStore() {
        // Nothing is loaded here; the card fields reach the form through the entryData parameter.
        DataStore.clear();
    }

    /**
     * Each field triple is a key, a field type and a display name, and each description is a
     * mutable map holding the key and its property. The result is the base64 text of the
     * serialized map, in the form open passes as entryData.
     */
    static String entryData(String cardType) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String[] field : new String[][] {{"salary", "amount", "薪资"}, {"remark", "text", "备注"}}) {
            DynamicProperty prop = new DynamicProperty(field[0], field[1]);
            prop.setDisplayName(new LocaleString(field[2]));
            fields.add(new HashMap<>(Map.of("fieldNumber", field[0], "prop", prop)));
        }
        return SerializationUtils.serializeToBase64(new HashMap<>(Map.of("cardType", cardType, "bizObjectId", "hsas_salaryfile", "fields", fields)));
    }

    private static FormView open(String formId, String cardType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entryData", entryData(cardType));
        return FormView.open(parameter, null);
    }

    /**
     * Each row pairs a form with the key of the panel its plug-in fills; the key differs by form.
     */
    @ParameterizedTest
    @CsvSource({"hpdi_adjfileverifybill,fieldsetpanelap", "hpdi_pchangeverifybill,flex_pchange",
        "hpdi_salaryverifybill,fieldsetpanelap1", "hpdi_sinsurverifybill,fieldsetpanelap1",
        "hpdi_taxverifybill,fieldsetpanelap1", "hpdi_taxempverifybill,flex_empment"})
    void cardTypeOneAddsTheMissingFieldOnceUnderTheObjectsCaption(String formId, String panelKey) {
        FormView view = open(formId, "1");

        assertNotNull(view.getModel().getDataEntity().getDynamicObjectType().getProperty("salary"));
        Container panel = view.getControl(panelKey);
        // The panel's items are exactly [salary]: remark is not added as a control, and salary
        // appears once.
        assertEquals(List.of("salary"), panel.getItems().stream().map(Control::getKey).collect(Collectors.toList()));
        assertTrue(view.getControl("salary") instanceof FieldEdit);
        Map<String, Object> sent = view.getControlMetadata().get(panelKey);
        assertEquals("定调薪档案", sent.get("name"));
        List<?> items = (List<?>) sent.get("items");
        // The metadata items list remark before salary, though only salary was added as a control.
        assertEquals(List.of("remark", "salary"), items.stream().map(item -> ((Map<?, ?>) item).get("key")).collect(Collectors.toList()));
        // The lock value is checked on salary, the second item.
        assertEquals("submit,audit", ((Map<?, ?>) items.get(1)).get("lock"));
    }

    @Test
    void otherCardTypeAddsNothing() {
        FormView view = open("hpdi_pchangeverifybill", "2");

        // Card type 2 leaves the type, the controls and the panel's metadata untouched.
        assertNull(view.getModel().getDataEntity().getDynamicObjectType().getProperty("salary"));
        assertNull(view.getControl("salary"));
        assertFalse(view.getControlMetadata().containsKey("flex_pchange"));
    }
}
