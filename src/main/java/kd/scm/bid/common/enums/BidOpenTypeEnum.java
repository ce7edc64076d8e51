/*
 * Holds the opentype values of opening bills, which also serve as the evaltype filter of
 * evaluation bills.
 */
package kd.scm.bid.common.enums;

/**
 * 开标单的开标类型（opentype）
 */
public enum BidOpenTypeEnum {
    /** 技术标 */
    TECHNICAL("TECHNICAL"),
    /** 商务标 */
    BUSSINESS("BUSSINESS");

    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
