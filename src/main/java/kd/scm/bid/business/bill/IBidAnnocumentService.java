package kd.scm.bid.business.bill;

import java.util.Date;

/**
 * 文件发售公告服务
 */
public interface IBidAnnocumentService {

    /** The billstatus of the announcement whose projectField is that project, null when there is none. */
    String getBillStatus(long projectId, String projectField);

    /** Writes the new document-sale deadline (enrolldeadline) onto that announcement and saves it. */
    void changeAnnoComAndDate(long projectId, String projectField, Date enrollDeadline);
}
