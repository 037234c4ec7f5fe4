/*
 * Holds the Chinese display labels for three form templates: a travel expense claim, a general
 * expense claim and a purchase request. Each group starts with the form caption, followed by its
 * field labels. The form builder compares these constants with a form's caption and its fields'
 * names using equals, so the text must match the incoming labels exactly.
 */
package kd.bos.nocode.gpt;

public class FormCNLabelConstants {

    // 差旅报销单中文标识常量
    public static final String CLBXD = "差旅报销单";
    /**
     * Travel-claim field labels. Several of these texts also appear in the expense-claim group, so
     * code that must tell the forms apart has to check the caption as well.
     */
    public static final String CLBXD_BXBM = "报销部门";
    public static final String CLBXD_TBRQ = "填报日期";
    public static final String CLBXD_XM = "姓名";
    public static final String CLBXD_ZB = "职别";
    public static final String CLBXD_CCQZRQ = "出差起止时间";
    public static final String CLBXD_CCTS = "出差天数";
    public static final String CLBXD_CCSY = "出差事由";
    public static final String CLBXD_BXXQ = "报销详情";
    public static final String CLBXD_RQFW = "日期范围";
    public static final String CLBXD_QQDD = "起讫地点";
    public static final String CLBXD_TS = "天数";
    public static final String CLBXD_JPF = "机票费";
    public static final String CLBXD_CCF = "车船费";
    public static final String CLBXD_JTF = "交通费";
    public static final String CLBXD_ZSF = "住宿费";
    public static final String CLBXD_CCBZ = "出差补助";
    public static final String CLBXD_ZSJYBZ = "住宿节约补助";
    public static final String CLBXD_QT = "其他";
    public static final String CLBXD_XJ = "小计";
    public static final String CLBXD_ZJ = "总计";
    public static final String CLBXD_YZ = "预支";
    public static final String CLBXD_TB = "退/补";
    public static final String CLBXD_LDPS = "领导批示";
    public static final String CLBXD_CWZG = "财务主管";
    public static final String CLBXD_KJ = "会计";
    public static final String CLBXD_CN = "出纳";
    public static final String CLBXD_LKR = "领款人";

    // 费用报销单中文标识常量
    public static final String FYBXD = "费用报销单";
    /**
     * This label has the same text as CLBXD_BXBM, and FYBXD_ZJ below has the same text as
     * CLBXD_ZJ. A name match alone therefore cannot show which form a field belongs to.
     */
    public static final String FYBXD_BXBM = "报销部门";
    public static final String FYBXD_TXRQ = "填写日期";
    public static final String FYBXD_BXXQ = "报销详情";
    public static final String FYBXD_YT = "用途";
    public static final String FYBXD_JE = "金额";
    public static final String FYBXD_ZJ = "总计";
    public static final String FYBXD_YJK = "原借款";
    public static final String FYBXD_TB = "退/补";
    public static final String FYBXD_BMLDSP = "部门领导签批";
    public static final String FYBXD_DWLDSP = "单位领导审批";
    public static final String FYBXD_KJ = "会计";
    public static final String FYBXD_FH = "复核";
    public static final String FYBXD_CN = "出纳";
    public static final String FYBXD_BXR = "报销人";
    public static final String FYBXD_LKR = "领款人";

    // 采购申请单中文标识常量
    public static final String CGSQD = "采购申请单";
    public static final String CGSQD_BH = "编号";
    public static final String CGSQD_SQRQ = "申请日期";
    public static final String CGSQD_SQZZ = "申请组织";
    public static final String CGSQD_XM = "项目";
    public static final String CGSQD_BZ = "备注";
    public static final String CGSQD_CGXQ = "采购详情";
    public static final String CGSQD_WLBM = "物料编码";
    public static final String CGSQD_WLMX = "物料名称";
    public static final String CGSQD_JLDW = "计量单位";
    public static final String CGSQD_SHUL = "数量";
    /**
     * CGSQD_SL is the tax-rate label and CGSQD_SHUL is the quantity label; the two names differ by
     * only a few letters. The tax-rate text is also written as a literal when the form builder
     * limits a field's range to 0..1.
     */
    public static final String CGSQD_SL = "税率";
    public static final String CGSQD_DJ = "单价";
    public static final String CGSQD_SE = "税额";
    public static final String CGSQD_JE = "金额";
    public static final String CGSQD_JSHJ = "价税合计";
    public static final String CGSQD_JSZJ = "价税总计";
    public static final String CGSQD_YSJE = "预算金额";
    public static final String CGSQD_KYJE = "可用金额";
    public static final String CGSQD_BB = "币别";
    public static final String CGSQD_SPR = "审批人";
    public static final String CGSQD_SPBM = "审批部门";
    public static final String CGSQD_SPYJ = "审批意见";
    public static final String CGSQD_SQR = "申请人";

    /**
     * A general user-facing message asking the user to try again later; it does not belong to any
     * one form.
     */
    public static final String ERROR_MSG = "出了点小问题，请稍后再试~";

}
