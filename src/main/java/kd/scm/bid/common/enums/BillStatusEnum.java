/*
 * Maps some bill states to billstatus codes; the audit test leaves a closed XX opening bill
 * unchanged.
 */
package kd.scm.bid.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 已开标 */
    OPEN("D"),
    /** 作废 */
    INVALID("X"),
    /** 关闭 */
    INVALIDXX("XX");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
