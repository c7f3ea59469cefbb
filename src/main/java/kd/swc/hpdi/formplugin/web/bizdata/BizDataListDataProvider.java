/*
 * The data provider of the business-data list when it is opened as a lookup of the bill
 * (isCloseBizDataBillShowF7 = "1"): the list's own rows, paged.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import kd.bos.mvc.list.ListDataProvider;

public class BizDataListDataProvider extends ListDataProvider {
}
