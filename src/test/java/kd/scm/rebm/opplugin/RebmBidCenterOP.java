package kd.scm.rebm.opplugin;

import kd.scm.bid.opplugin.bill.bidcenter.BidCenterOP;

/** The bid center plug-in as the rebm app binds it: its class picks the rebm forms. */
public class RebmBidCenterOP extends BidCenterOP {

    /** The rebm forms hold the same steps as their bid namesakes. */
    @Override
    public String getRespBusinessNo(String formId) {
        return super.getRespBusinessNo(formId.replace("rebm_", "bid_"));
    }
}
