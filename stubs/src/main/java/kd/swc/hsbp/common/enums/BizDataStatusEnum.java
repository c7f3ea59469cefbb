// Replacement for the maker's status codes of business data (the hpdi "bizdatastatus" values).
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {
    TO_BE_PUSH_SALARY("1", "待推送算薪"), PUSHING_SALARY("2", "推送算薪中"), PUSHED_SALARY("3", "已推送算薪"),
    PUSHED_SALARY_FAIL("4", "推送算薪失败"), DISABLED("5", "已废弃"), SALARY_REJECT("6", "算薪驳回"), WITHDRAWN("7", "已撤回"),
    HSAS_DISABLED("8", "算薪已废弃");

    private final String code;
    private final String desc;

    BizDataStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
