package kd.scm.bid.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 重新回标的后续业务判断
 */
public class ReBackBidUtil {

    /** 已提交、在流程中的单据状态 */
    private static final String IN_PROCESS_STATUS = "B";

    private final String appId;

    public ReBackBidUtil(String appId) {
        this.appId = appId;
    }

    /** The filters every follow-up bill of the project shares: its bidproject. */
    public List<QFilter> getCommonFilters(Object bidProjectId) {
        return new ArrayList<>(Collections.singletonList(new QFilter("bidproject", "=", bidProjectId)));
    }

    /** The filters plus, for publish bills, only the newest one (isnewbill), as the app keeps one per round. */
    public List<QFilter> getFiltesByBillName(List<QFilter> filters, String billSuffix) {
        List<QFilter> billFilters = new ArrayList<>(filters);
        if ("_bidpublish".equals(billSuffix)) {
            billFilters.add(new QFilter("isnewbill", "=", Boolean.TRUE));
        }
        return billFilters;
    }

    /** The bill's form in this app, e.g. bid_supplierinvitation. */
    public String getBillName(String billSuffix) {
        return appId + billSuffix;
    }

    /** True when a matching bill is submitted and in process (status B), so the re-back-bid can't be unaudited. */
    public boolean getBillstatus(String billName, List<QFilter> filters) {
        for (DynamicObject bill : BusinessDataServiceHelper.load(billName, "id,billstatus",
                filters.toArray(new QFilter[0]))) {
            if (IN_PROCESS_STATUS.equals(bill.getString("billstatus"))) {
                return true;
            }
        }
        return false;
    }
}
