/*
 * Plugin whose dynamic fields go into the panel keyed "fieldsetpanelap1".
 */
package kd.swc.hpdi.formplugin.web.verify;

public class SinSurVerifyBillInsertFieldExtEdit extends AbstractVerifyBillCardAutoInsertFieldEdit {
	@Override
	protected String getFlexNumber() {
		return "fieldsetpanelap1";
	}
}
