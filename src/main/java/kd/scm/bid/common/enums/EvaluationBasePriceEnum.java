/*
 * Holds evaluationbaseprice values; the scheme tests check the range only for RANGEAVG schemes.
 */
package kd.scm.bid.common.enums;

/**
 * 评标基准价
 */
public enum EvaluationBasePriceEnum {
    /** 范围均价 */
    RANGEAVG("RANGEAVG");

    private final String value;

    EvaluationBasePriceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
