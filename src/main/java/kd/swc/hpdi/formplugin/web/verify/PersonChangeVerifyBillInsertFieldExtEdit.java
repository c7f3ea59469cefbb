/*
 * Plugin whose dynamic fields go into the panel keyed "flex_pchange".
 */
package kd.swc.hpdi.formplugin.web.verify;

public class PersonChangeVerifyBillInsertFieldExtEdit extends AbstractVerifyBillCardAutoInsertFieldEdit {
	@Override
	protected String getFlexNumber() {
		return "flex_pchange";
	}
}
