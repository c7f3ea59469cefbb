// Stand-in for the maker's compare type constants: a grid filter's compare type as a query operator and value.
package kd.swc.hsbp.common.constants;

import java.util.HashMap;
import java.util.Map;

public class SWCCompareTypeConstants {

    private static final Map<String, String> COMPARE_TYPES = new HashMap<>();

    static {
        COMPARE_TYPES.put("eq", "=");
        COMPARE_TYPES.put("ne", "!=");
        COMPARE_TYPES.put("gt", ">");
        COMPARE_TYPES.put("ge", ">=");
        COMPARE_TYPES.put("lt", "<");
        COMPARE_TYPES.put("le", "<=");
        COMPARE_TYPES.put("contains", "like");
        COMPARE_TYPES.put("startswith", "like");
    }

    public static Map<String, String> getCompareTypeMap() {
        return COMPARE_TYPES;
    }

    /** The filter value for the operator: a like pattern for contains and starts-with. */
    public static Object transferValue(String compareType, Object value) {
        if ("contains".equals(compareType)) {
            return "%" + value + "%";
        }
        return "startswith".equals(compareType) ? value + "%" : value;
    }
}
