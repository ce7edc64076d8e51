/*
 * Finds a project's supplier-invitation bill by its bidproject in the invitation form of the
 * project's app, loading only id, billstatus and invitationdeadline, and rewrites that deadline.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 入围邀请服务
 */
public class SupplierInvitationServiceImpl implements ISupplierInvitationService {

    @Override
    public DynamicObject getInvitationByProjectId(long projectId) {
        return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstantByProject("supplierinvitation", projectId),
                "id,billstatus,invitationdeadline", new QFilter[] {new QFilter("bidproject", "=", projectId)});
    }

    @Override
    public void changeInvitationDeadLine(long projectId, Date deadline) {
        DynamicObject invitation = getInvitationByProjectId(projectId);
        // No bill means no save and no error; the audit tests show another project's invitation
        // left untouched.
        if (invitation != null) {
            invitation.set("invitationdeadline", deadline);
            SaveServiceHelper.save(new DynamicObject[] {invitation});
        }
    }
}
