/*
 * Constants of the business data bill, implemented by its plug-ins.
 */
package kd.swc.hpdi.common.constants;

public interface BizDataBillConstants {
}
