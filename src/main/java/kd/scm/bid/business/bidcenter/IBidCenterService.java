package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招投标中心服务
 */
public interface IBidCenterService {

    /** The project's memberentity row of that user whose respbusiness holds the step, else null. */
    DynamicObject getPermissionMember(String userId, Long bidProjectId, String stepNo);

    /** Whether the project's steps (bidstep, step names between commas) hold the step. */
    boolean checkContainStep(Long bidProjectId, BidStepEnum step);

    /** The project's technical bid-evaluation bill, or null; null fields select the default ones. */
    DynamicObject getTechEvalDataByBidId(Long bidProjectId, String selectFields);

    /** The project's business bid-evaluation bill, or null; null fields select the default ones. */
    DynamicObject getCommEvalDataByBidId(Long bidProjectId, String selectFields);
}
