/*
 * Reads and updates a project's bid announcement, looked up in the announcement form of the
 * project's app by whichever field the caller names as the project field. The update writes
 * enrolldeadline and saves, and does nothing when no announcement exists.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 文件发售公告服务
 */
public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

    @Override
    public String getBillStatus(long projectId, String projectField) {
        DynamicObject annocument = getAnnocument(projectId, projectField);
        // Null when no announcement matches.
        return annocument == null ? null : annocument.getString("billstatus");
    }

    @Override
    public void changeAnnoComAndDate(long projectId, String projectField, Date enrollDeadline) {
        DynamicObject annocument = getAnnocument(projectId, projectField);
        if (annocument != null) {
            annocument.set("enrolldeadline", enrollDeadline);
            SaveServiceHelper.save(new DynamicObject[] {annocument});
        }
    }

    private DynamicObject getAnnocument(long projectId, String projectField) {
        // Only id, billstatus and enrolldeadline are loaded; the tests pass bidproject as
        // projectField.
        return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstantByProject("bidannouncement", projectId),
                "id,billstatus,enrolldeadline", new QFilter[] {new QFilter(projectField, "=", projectId)});
    }
}
