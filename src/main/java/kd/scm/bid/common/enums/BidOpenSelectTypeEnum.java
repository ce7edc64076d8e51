/*
 * Lists the opening orders stored in a project's bidopentype; each value equals its constant's
 * name.
 */
package kd.scm.bid.common.enums;

/**
 * 招标项目的开标方式（bidopentype）
 */
public enum BidOpenSelectTypeEnum {
    /** 技术标商务标一起开标 */
    UNIONOPEN("UNIONOPEN"),
    /** 先开技术标，后开商务标 */
    TECHBUSINESS("TECHBUSINESS"),
    /** 先开商务标，后开技术标 */
    BUSSINESSTECH("BUSSINESSTECH");

    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
