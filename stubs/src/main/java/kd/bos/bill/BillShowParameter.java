// Stand-in for the platform's show parameter of a bill form: the bill plus the stored record's primary key.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
