/*
 * Plugin whose dynamic fields go into the panel keyed "fieldsetpanelap".
 */
package kd.swc.hpdi.formplugin.web.verify;

public class AdjFileVerifyBillInsertFieldExtEdit extends AbstractVerifyBillCardAutoInsertFieldEdit {
	@Override
	protected String getFlexNumber() {
		return "fieldsetpanelap";
	}
}
