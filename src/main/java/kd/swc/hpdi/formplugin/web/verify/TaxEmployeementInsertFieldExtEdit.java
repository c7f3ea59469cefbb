/*
 * Plugin whose dynamic fields go into the panel keyed "flex_empment".
 */
package kd.swc.hpdi.formplugin.web.verify;

public class TaxEmployeementInsertFieldExtEdit extends AbstractVerifyBillCardAutoInsertFieldEdit {
    @Override
    protected String getFlexNumber() {
        return "flex_empment";
    }
}
