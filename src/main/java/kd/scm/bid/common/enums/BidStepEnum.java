/*
 * Names the bid steps: checkContainStep compares the constant name, not the alias, with the
 * project's bidstep, and getAlias gives the display text.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 招标环节；常量名即项目保存环节时使用的名称，如 ",BidAnswerQuestion,"
 */
public enum BidStepEnum {
    BidDocument("标书编制", "BidStepEnum_0"),
    SupplierInvitation("入围邀请", "BidStepEnum_1"),
    BidPublish("发标", "BidStepEnum_2"),
    BidAnswerQuestion("答疑", "BidStepEnum_3"),
    BidOpen("开标", "BidStepEnum_4"),
    BidEvaluation("评标", "BidStepEnum_5"),
    BidBustalk("商务谈判", "BidStepEnum_6"),
    BidDecision("定标", "BidStepEnum_7"),
    Clarificaiton("招标交底", "BidStepEnum_8"),
    BidBottomMake("标底编制", "BidStepEnum_9");

    private final String alias;

    private final String resKey;

    BidStepEnum(String alias, String resKey) {
        this.alias = alias;
        this.resKey = resKey;
    }

    /**
     * @return 环节显示名称
     */
    public String getAlias() {
        // Resolved on each call from scm-bid-common by resKey, with the alias passed as the
        // default text.
        return ResManager.loadKDString(alias, resKey, "scm-bid-common");
    }
}
