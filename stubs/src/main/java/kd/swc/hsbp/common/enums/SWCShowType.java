// Replacement for the maker's show types of business item data: the storage type code of each data type.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    NUM("1010_S"), AMOUNT("1020_S"), TEXT("1030_S"), DATE("1050_S");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
