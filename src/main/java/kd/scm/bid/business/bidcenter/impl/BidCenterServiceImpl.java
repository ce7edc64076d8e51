/*
 * Answers bid-center questions about one project by loading the project, or its evaluation bill,
 * from the form of whichever app holds that id. getPermissionMember widens the opening and
 * evaluation codes to their technical and business variants. It then returns the first
 * memberentity row of that user that shares a code. checkContainStep looks for the step's constant
 * name in bidstep, and the two evaluation getters share one query that differs only in evaltype.
 */
package kd.scm.bid.business.bidcenter.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

/**
 * 招投标中心服务
 */
public class BidCenterServiceImpl implements IBidCenterService {

    private static final String DEFAULT_EVAL_FIELDS = "id,billstatus,evaltype";

    /** Opening (06) is also handled by technical or business opening (11, 12), evaluation (07) by 13 or 14. */
    @Override
    public DynamicObject getPermissionMember(String userId, Long bidProjectId, String stepNo) {
        // Other codes match only themselves; for 06 the list becomes 06, 11, 12, so a member
        // holding "01,12" passes an opening check.
        List<String> stepNos = Arrays.asList(stepNo);
        if ("06".equals(stepNo)) {
            stepNos = Arrays.asList(stepNo, RespBusiness.TechnicalOpen.getVal(), RespBusiness.BusinessOpen.getVal());
        } else if (RespBusiness.BidEvaluation.getVal().equals(stepNo)) {
            stepNos = Arrays.asList(stepNo, RespBusiness.TechnicalEval.getVal(), RespBusiness.BusinessEval.getVal());
        }
        DynamicObject project = loadProject(bidProjectId);
        if (project == null) {
            return null;
        }
        for (DynamicObject member : project.getDynamicObjectCollection("memberentity")) {
            DynamicObject user = member.getDynamicObject("user");
            String respbusiness = member.getString("respbusiness");
            // The user's key is compared as text, so pk 9001L matches userId "9001"; rows with no
            // user or no respbusiness are skipped, and the first match wins.
            if (user != null && user.getPkValue().toString().equals(userId) && respbusiness != null
                    && Arrays.stream(respbusiness.split(",")).anyMatch(stepNos::contains)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public boolean checkContainStep(Long bidProjectId, BidStepEnum step) {
        DynamicObject project = loadProject(bidProjectId);
        // A missing bidstep becomes the text "null" and matches nothing;
        // ",BidPublish,BidAnswerQuestion," splits into an empty element plus the two names.
        return project != null && Arrays.asList(String.valueOf(project.getString("bidstep")).split(","))
                .contains(step.name());
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Long bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, selectFields, BidOpenTypeEnum.TECHNICAL.getValue());
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Long bidProjectId, String selectFields) {
        return getEvalData(bidProjectId, selectFields, BidOpenTypeEnum.BUSSINESS.getValue());
    }

    private DynamicObject loadProject(Long bidProjectId) {
        return BusinessDataServiceHelper.loadSingle(bidProjectId,
                FormTypeConstants.getFormConstantByProject("project", bidProjectId));
    }

    private DynamicObject getEvalData(Long bidProjectId, String selectFields, String evalType) {
        // Null selectFields falls back to DEFAULT_EVAL_FIELDS; the bill must match both the
        // project and the evaltype value, TECHNICAL or BUSSINESS.
        return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstantByProject("bidevaluation", bidProjectId),
                selectFields == null ? DEFAULT_EVAL_FIELDS : selectFields, new QFilter[] {
                        new QFilter("bidproject", "=", bidProjectId), new QFilter("evaltype", "=", evalType)});
    }
}
