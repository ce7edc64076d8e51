/*
 * Builds, once at class load, three tables keyed by a bid-center operation key. The first holds
 * the permission item, which put always sets to view. The second holds the no-permission message
 * with the operation's display name filled in, and the third, for step buttons only, holds the
 * business key of the form the step opens. Callers test checkOPKeyHaveFormId before
 * getFormIdByOPKey, which prefixes that key with the caller's app.
 */
package kd.scm.bid.common.constant.entity.bidcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招投标中心按钮的操作标识：所需权限项、无权限提示与对应表单
 */
public class BidCenterConstant {

    /** 查看权限项：招投标中心的按钮都用于查看对应业务 */
    public static final String PERMISSION_VIEW = "view";

    /** 操作标识 → 所需权限项 */
    public static final Map<String, String> OPKEY_PERMISIONCODE_MAP = new HashMap<>();

    /** 操作标识 → 缺少权限时的提示 */
    public static final Map<String, String> OPKEY_PERMISIONTIP_MAP = new HashMap<>();

    /** 环节操作标识 → 表单的业务标识 */
    private static final Map<String, String> OPKEY_FORM_MAP = new HashMap<>();

    static {
        // The two non-step buttons pass a null form key, so they get a permission item and a
        // message, but checkOPKeyHaveFormId is false for them.
        put("bidproject", ResManager.loadKDString("招标立项", "BidCenterConstant_1", "scm-bid-common"), null);
        put("onlineevaluation", ResManager.loadKDString("在线评标", "BidCenterConstant_2", "scm-bid-common"), null);
        put("biddocument", BidStepEnum.BidDocument.getAlias(), "biddocument_edit");
        put("supplierinvitation", BidStepEnum.SupplierInvitation.getAlias(), "supplierinvitation");
        put("bidpublish", BidStepEnum.BidPublish.getAlias(), "bidpublish");
        // The form key can differ from the operation key: bidanswerquestion resolves to
        // bid_answerquestion_reco.
        put("bidanswerquestion", BidStepEnum.BidAnswerQuestion.getAlias(), "answerquestion_reco");
        put("bidopen", BidStepEnum.BidOpen.getAlias(), "bidopen");
        put("bidevaluation", BidStepEnum.BidEvaluation.getAlias(), "bidevaluation");
        put("bidbustalk", BidStepEnum.BidBustalk.getAlias(), "bustalk");
        put("biddecision", BidStepEnum.BidDecision.getAlias(), "decision");
        put("bidclarificaiton", BidStepEnum.Clarificaiton.getAlias(), "clarificaiton");
        put("bidbottommake", BidStepEnum.BidBottomMake.getAlias(), "bottom_make");
    }

    private static void put(String opKey, String name, String formKey) {
        OPKEY_PERMISIONCODE_MAP.put(opKey, PERMISSION_VIEW);
        OPKEY_PERMISIONTIP_MAP.put(opKey, String.format(ResManager.loadKDString("您没有%s的查看权限，不允许操作。",
                "BidCenterConstant_0", "scm-bid-common"), name));
        if (formKey != null) {
            OPKEY_FORM_MAP.put(opKey, formKey);
        }
    }

    /**
     * @return 该操作是否对应一个业务表单（各环节按钮）
     */
    public static boolean checkOPKeyHaveFormId(String opKey) {
        return OPKEY_FORM_MAP.containsKey(opKey);
    }

    /**
     * @return 该操作在调用方应用中对应的表单标识，如 bidanswerquestion → bid_answerquestion_reco
     */
    public static String getFormIdByOPKey(String opKey, Class appClass) {
        // Call only for keys in the form table; a class under a .rebm. package turns bidopen into
        // rebm_bidopen.
        return FormTypeConstants.getFormConstant(OPKEY_FORM_MAP.get(opKey), appClass);
    }
}
