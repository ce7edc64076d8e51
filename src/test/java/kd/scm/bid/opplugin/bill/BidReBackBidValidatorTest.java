/*
 * Tests the re-bid operation plug-in on the bid_rebackbid form: save, submit and audit rules on
 * the bill's own dates, number and supplier flags, then unaudit rules that depend on other stored
 * bills. Each test starts from a fresh store holding one project, one supplier and a bid opening
 * in status D. That opening's section 标段1 lists the supplier as not tendered with untendertype
 * "1". Bills built by reBackBid point back to the opening through createopenid and name the same
 * section and supplier, so editing the opening's entry, status or section changes the unaudit
 * outcome.
 */
package kd.scm.bid.opplugin.bill;

import static kd.scm.bid.Seed.days;
import static kd.scm.bid.Seed.obj;
import static kd.scm.bid.Seed.row;
import static kd.scm.bid.Seed.run;
import static kd.scm.bid.Seed.save;
import static kd.scm.bid.Seed.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.Seed;

class BidReBackBidValidatorTest {

    private static final List<String> NONE = Collections.emptyList();

    /**
     * Expected by the tests in which a later stage bill or the opening's own status blocks
     * unaudit.
     */
    private static final List<String> FOLLOW_UP = Collections.singletonList("该单据已做后续业务，不允许反审核。");

    private DynamicObject project;

    private DynamicObject supplier;

    private DynamicObject bidOpen;

    /**
     * Kept so tests can change the supplier's tender state on the opening; each change is followed
     * by save(bidOpen).
     */
    private DynamicObject openEntry;

    @BeforeEach
    void setUp() {
        Seed.reset();
        project = stored("bid_project");
        supplier = stored("bd_supplier", "name", "供应商甲");
        bidOpen = obj("bid_bidopen", "bidproject", project, "billstatus", "D");
        openEntry = row(row(bidOpen, "bidsection", "sectionname", "标段1"), "supplierentry", "supplier", supplier,
                "supplier_istender", false, "untendertype", "1");
        save(bidOpen);
    }

    /**
     * Builds an unsaved bill whose bid deadline is three days ahead; flagged sets rebackbidflag on
     * its single supplier row, and false leaves no supplier chosen for re-bidding, which save
     * refuses.
     */
    private DynamicObject reBackBid(String billno, boolean flagged) {
        DynamicObject bill = obj("bid_rebackbid", "billno", billno, "bidproject", project, "endtime", days(3),
                "createopenid", bidOpen.getPkValue());
        row(row(bill, "bidsection", "sectionname", "标段1"), "supplierentry", "supplier", supplier, "rebackbidflag", flagged);
        return bill;
    }

    /**
     * Declaring run here hides the statically imported Seed.run, so the body has to call it
     * qualified; each call uses a new plug-in instance.
     */
    private static List<String> run(String operation, DynamicObject bill) {
        return Seed.run(new BidReBackBidOpPlugin(), "bid_rebackbid", operation, bill);
    }

    /**
     * Saves a fresh RB-1 on every call, so repeated calls within one test store several bills with
     * the same number.
     */
    private List<String> unaudit() {
        return run("unaudit", save(reBackBid("RB-1", true)));
    }

    @Test
    void saveChecksTheBill() {
        assertEquals(NONE, run("save", reBackBid("RB-1", true)));
        DynamicObject late = reBackBid("RB-2", true);
        // An answer deadline five days out, with the flag on, falls after the three-day bid
        // deadline and is refused.
        late.set("answerquestionflag", true);
        late.set("answerquestiontime", days(5));
        assertEquals(Collections.singletonList("答疑截止时间不能晚于投标截止时间。"), run("save", late));
    }

    @Test
    void saveRules() {
        DynamicObject saved = save(reBackBid("RB-1", true));
        assertEquals(NONE, run("submit", saved));
        // A second, unsaved RB-1 on the same project is refused as a duplicate number on audit,
        // while the saved RB-1 itself passed submit.
        assertEquals(Collections.singletonList("单据编号已存在。"), run("audit", reBackBid("RB-1", true)));
        DynamicObject otherProject = reBackBid("RB-1", true);
        // The same number under another project passes, so the duplicate check is scoped to the
        // project.
        otherProject.set("bidproject", stored("bid_project"));
        assertEquals(NONE, run("save", otherProject));

        DynamicObject past = reBackBid("RB-2", true);
        past.set("endtime", days(-1));
        assertEquals(Collections.singletonList("回标截止时间不得早于当前时间。"), run("save", past));
        assertEquals(Collections.singletonList("未选择需要重新回标的供应商。"), run("save", reBackBid("RB-3", false)));

        DynamicObject answer = reBackBid("RB-4", true);
        // A past answer deadline is ignored while answerquestionflag is off and refused once it is
        // on.
        answer.set("answerquestiontime", days(-1));
        assertEquals(NONE, run("save", answer));
        answer.set("answerquestionflag", true);
        assertEquals(Collections.singletonList("答疑截止时间不能早于当前时间。"), run("save", answer));
    }

    @Test
    void unauditIsRefusedOnceAFlaggedSupplierReTendered() {
        assertEquals(NONE, unaudit());
        // With the supplier now tendered and untendertype "0", unaudit is refused because a
        // flagged supplier bid again.
        openEntry.set("supplier_istender", true);
        openEntry.set("untendertype", "0");
        save(bidOpen);
        assertEquals(Collections.singletonList("已有供应商重新回标，不允许反审核。"), unaudit());
    }

    @Test
    void unauditSupplierRules() {
        // untendertype "0" without tendering counts as active abandonment and blocks unaudit.
        openEntry.set("untendertype", "0");
        save(bidOpen);
        assertEquals(Collections.singletonList("已有供应商主动弃标，不允许反审核。"), unaudit());
        DynamicObject otherSection = reBackBid("RB-1", true);
        // Suppliers are matched by section name, so the same supplier under 标段2 does not block.
        otherSection.getDynamicObjectCollection("bidsection").get(0).set("sectionname", "标段2");
        assertEquals(NONE, run("unaudit", save(otherSection)));
    }

    @Test
    void unauditFollowUpRules() {
        // An invitation in status C and a publish in status B not marked new leave unaudit
        // allowed; moving the invitation to status B, or marking the publish as new, each blocks
        // it.
        DynamicObject invitation = stored("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        DynamicObject olderPublish = stored("bid_bidpublish", "bidproject", project, "billstatus", "B", "isnewbill", false);
        assertEquals(NONE, unaudit());
        invitation.set("billstatus", "B");
        save(invitation);
        assertEquals(FOLLOW_UP, unaudit());
        invitation.set("billstatus", "C");
        save(invitation);
        olderPublish.set("isnewbill", true);
        save(olderPublish);
        assertEquals(FOLLOW_UP, unaudit());
    }

    @Test
    void unauditRefusedWhenTheSourceOpeningMovedOn() {
        // Opening status E blocks; with status XX and the supplier tendered, only the follow-up
        // message comes back, not the re-tender one.
        bidOpen.set("billstatus", "E");
        save(bidOpen);
        assertEquals(FOLLOW_UP, unaudit());
        openEntry.set("supplier_istender", true);
        bidOpen.set("billstatus", "XX");
        save(bidOpen);
        assertEquals(FOLLOW_UP, unaudit());
    }
}
