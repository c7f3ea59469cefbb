/*
 * The localized labels of the module's form plug-ins: column names and option names of the
 * business data bill's generated entry grid, and the messages of the bill's dialogs.
 */
package kd.swc.hpdi.formplugin.web;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static getters with no state, so every call does a fresh lookup through load rather
 * than returning a cached string; callers must not store a result expecting it to follow a later
 * language change.
 */
public class HPDIResMgrFormPlugin {

    /**
     * The resource project sent with every key; a key is resolved within this project, so this
     * value and the registered keys have to stay in step or no getter finds its text.
     */
    private static final String PROJECT = "swc-hpdi-formplugin";

    /**
     * The first argument is the default text and the second the resource key; the keys run from
     * HPDIResMgrFormPlugin_0 to HPDIResMgrFormPlugin_38, one per getter in the order they appear,
     * so a new label should take the next free key, _39, because reusing a key would make two
     * getters return the same text.
     */
    private static String load(String text, String key) {
        return ResManager.loadKDString(text, key, PROJECT);
    }

    public static String getMsgOfSelectBizItemGroupFirst() {
        return load("请先选择业务数据模板。", "HPDIResMgrFormPlugin_0");
    }

    /**
     * From here to getNameOfPayrollGrp each getter returns one column caption; a caption depends
     * only on its own key, so moving or reordering these getters changes no label.
     */
    public static String getNameOfEmpposorgrel() {
        return load("任职经历", "HPDIResMgrFormPlugin_1");
    }

    public static String getNameOfBizDate() {
        return load("业务日期", "HPDIResMgrFormPlugin_2");
    }

    public static String getNameOfBizDataDim() {
        return load("业务数据维度", "HPDIResMgrFormPlugin_3");
    }

    public static String getNameOfBizItem() {
        return load("业务项目", "HPDIResMgrFormPlugin_4");
    }

    public static String getNameOfValue() {
        return load("业务数据值", "HPDIResMgrFormPlugin_5");
    }

    public static String getNameOfRelationData() {
        return load("关联数据", "HPDIResMgrFormPlugin_6");
    }

    public static String getNameOfCurrency() {
        return load("币种", "HPDIResMgrFormPlugin_7");
    }

    public static String getNameOfCalFrequency() {
        return load("计算频度", "HPDIResMgrFormPlugin_8");
    }

    public static String getNameOfEffectiveDate() {
        return load("生效日期", "HPDIResMgrFormPlugin_9");
    }

    public static String getNameOfExpireDate() {
        return load("失效日期", "HPDIResMgrFormPlugin_10");
    }

    public static String getNameOfUpdateExpireDate() {
        return load("更新失效日期", "HPDIResMgrFormPlugin_11");
    }

    public static String getNameOfUpdateDesc() {
        return load("更新说明", "HPDIResMgrFormPlugin_12");
    }

    public static String getNameOfRemark() {
        return load("备注", "HPDIResMgrFormPlugin_13");
    }

    public static String getNameOfDataApproveStatus() {
        return load("审批状态", "HPDIResMgrFormPlugin_14");
    }

    public static String getNameOfApproveDesc() {
        return load("审批意见", "HPDIResMgrFormPlugin_15");
    }

    public static String getNameOfBizDataStatus() {
        return load("业务数据状态", "HPDIResMgrFormPlugin_16");
    }

    public static String getNameOfTransSalaryStatus() {
        return load("薪资传输状态", "HPDIResMgrFormPlugin_17");
    }

    public static String getNameOfErrorMsg() {
        return load("错误信息", "HPDIResMgrFormPlugin_18");
    }

    public static String getNameOfSubmitError() {
        return load("提交错误", "HPDIResMgrFormPlugin_19");
    }

    public static String getNameOfBizDataCode() {
        return load("业务数据编码", "HPDIResMgrFormPlugin_20");
    }

    public static String getNameOfOriginalBizDataCode() {
        return load("原业务数据编码", "HPDIResMgrFormPlugin_21");
    }

    public static String getNameOfSalaryFile() {
        return load("薪资档案", "HPDIResMgrFormPlugin_22");
    }

    public static String getNameOfPayrollGrp() {
        return load("薪资核算组", "HPDIResMgrFormPlugin_23");
    }

    /**
     * The getPairNameOf getters return option captions; the numeric suffix is part of the method
     * name only, and nothing in this class ties it to the value stored for the option.
     */
    public static String getPairNameOfPosition0() {
        return load("主任职", "HPDIResMgrFormPlugin_24");
    }

    public static String getPairNameOfPosition1() {
        return load("兼职", "HPDIResMgrFormPlugin_25");
    }

    public static String getPairNameOfPosition2() {
        return load("借调", "HPDIResMgrFormPlugin_26");
    }

    /** The label of the primary position (value "1"). */
    public static String getPairNameOfIsPrimary0() {
        // Returns the yes text only; matching it to the stored value stated above is left to the
        // caller.
        return load("是", "HPDIResMgrFormPlugin_27");
    }

    /** The label of a position that is not primary (value "0"). */
    public static String getPairNameOfIsPrimary1() {
        return load("否", "HPDIResMgrFormPlugin_28");
    }

    /**
     * The two captions for the two sides of a data relation: the row that refers to other data,
     * and the row that other data refers to.
     */
    public static String getPairNameOfRelationData0() {
        return load("有关联数据", "HPDIResMgrFormPlugin_29");
    }

    public static String getPairNameOfRelationData1() {
        return load("被关联数据", "HPDIResMgrFormPlugin_30");
    }

    public static String getPairNameOfDataApproveStatus0() {
        return load("审批不通过", "HPDIResMgrFormPlugin_31");
    }

    public static String getPairNameOfBizDataStatus0() {
        return load("正常", "HPDIResMgrFormPlugin_32");
    }

    public static String getPairNameOfBizDataStatus1() {
        return load("异常", "HPDIResMgrFormPlugin_33");
    }

    /**
     * The submit-error captions use the suffixes 0, 1, 2, 5 and 6, while their keys stay
     * consecutive from _34 to _38, so a key number cannot be worked out from a suffix.
     */
    public static String getPairNameOfSubmitError0() {
        return load("人员不在提报范围", "HPDIResMgrFormPlugin_34");
    }

    public static String getPairNameOfSubmitError1() {
        return load("业务项目不可用", "HPDIResMgrFormPlugin_35");
    }

    public static String getPairNameOfSubmitError2() {
        return load("超出最大录入次数", "HPDIResMgrFormPlugin_36");
    }

    public static String getPairNameOfSubmitError5() {
        return load("数据重复", "HPDIResMgrFormPlugin_37");
    }

    public static String getPairNameOfSubmitError6() {
        return load("其他错误", "HPDIResMgrFormPlugin_38");
    }
}
