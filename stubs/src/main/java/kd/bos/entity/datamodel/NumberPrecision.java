// Stand-in for the platform's exported number cell: a value written with a number of decimal places.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPrecision {

    private int precision;
    private final Object currency;
    private final boolean zeroShow;
    private final BigDecimal value;

    public NumberPrecision(int precision, Object currency, boolean zeroShow, BigDecimal value) {
        this.precision = precision;
        this.currency = currency;
        this.zeroShow = zeroShow;
        this.value = value;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public BigDecimal getValue() {
        return value;
    }

    /** The cell's text: the value rounded to the precision; a zero is blank unless zeros show. */
    @Override
    public String toString() {
        if (value == null || (!zeroShow && value.signum() == 0)) {
            return "";
        }
        return value.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
