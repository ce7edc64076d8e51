package kd.scm.rebm.opplugin;

import kd.scm.bid.opplugin.bill.bidcenter.BidCenterOP;

/** The bid center plug-in as the rebm app binds it: its class picks the rebm forms. */
public class RebmBidCenterOP extends BidCenterOP {
}
