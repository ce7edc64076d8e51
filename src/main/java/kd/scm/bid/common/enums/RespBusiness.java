/*
 * Maps responsible-business meanings to the codes stored comma-separated in respbusiness;
 * getPermissionMember uses them to widen opening and evaluation checks.
 */
package kd.scm.bid.common.enums;

/**
 * 项目成员的经办业务编码（respbusiness）
 */
public enum RespBusiness {
    /** 评标 */
    BidEvaluation("07"),
    /** 技术标开标 */
    TechnicalOpen("11"),
    /** 商务标开标 */
    BusinessOpen("12"),
    /** 技术标评标 */
    TechnicalEval("13"),
    /** 商务标评标 */
    BusinessEval("14");

    private final String val;

    RespBusiness(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
