/*
 * Prepares the re-back-bid operation by adding the header, section, supplier-entry and
 * answer-question fields to those loaded, and registers BidReBackBidValidator for it.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 重新回标单操作插件
 */
public class BidReBackBidOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("endtime");
        e.getFieldKeys().add("bidsection");
        e.getFieldKeys().add("sectionname");
        e.getFieldKeys().add("supplierentry");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("rebackbidflag");
        e.getFieldKeys().add("answerquestionflag");
        e.getFieldKeys().add("answerquestiontime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // billEntityType is the inherited entity type of the bill being operated on; its app id,
        // such as bid or rebm, is passed to the validator.
        e.addValidator(new BidReBackBidValidator(billEntityType.getAppId()));
    }
}
