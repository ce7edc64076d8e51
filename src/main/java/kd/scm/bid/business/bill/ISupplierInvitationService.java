package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 入围邀请服务
 */
public interface ISupplierInvitationService {

    /** The project's supplier-invitation bill, or null. */
    DynamicObject getInvitationByProjectId(long projectId);

    /** Writes invitationdeadline onto the project's supplier-invitation bill and saves it. */
    void changeInvitationDeadLine(long projectId, Date deadline);
}
