/*
 * Tests the bid center operation plug-in by pressing one button key at a time against a stored
 * bid_project and comparing the returned messages. Each test starts with an org, a user stored
 * with the id USER and a union-open project whose bidstep string lists enabled steps between
 * commas. Helpers then add member rows with respbusiness codes, view grants per form and org, an
 * administrator role and stage bills linked by bidproject. The tests add these one at a time to
 * show which of them each key checks and in what order. The last tests run the rebm subclass
 * against rebm forms.
 */
package kd.scm.bid.opplugin.bill.bidcenter;

import static kd.scm.bid.Seed.USER;
import static kd.scm.bid.Seed.load;
import static kd.scm.bid.Seed.obj;
import static kd.scm.bid.Seed.row;
import static kd.scm.bid.Seed.save;
import static kd.scm.bid.Seed.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.Seed;
import kd.scm.rebm.opplugin.RebmBidCenterOP;

class BidCenterOPTest {

    private static final List<String> NONE = Collections.emptyList();

    private DynamicObject org;

    private DynamicObject project;

    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Seed.reset();
        org = stored("bos_org", "name", "总部");
        user = stored("bos_user", "id", USER);
        project = stored("bid_project", "org", org, "bidopentype", "UNIONOPEN", "bidstep",
                ",BidDocument,BidPublish,BidAnswerQuestion,BidOpen,BidEvaluation,BidBustalk,BidDecision,BidBottomMake,");
    }

    /**
     * Runs the key against load(project) rather than the in-memory object; set and member save
     * first so that their edits are stored.
     */
    private List<String> press(String key) {
        return Seed.run(new BidCenterOP(), "bid_project", key, load(project));
    }

    private static List<String> only(String message) {
        return Collections.singletonList(message);
    }

    /**
     * Saves at once, so the next press sees the change.
     */
    private void set(String field, Object value) {
        project.set(field, value);
        save(project);
    }

    /**
     * Appends one member row; respbusiness may list several codes separated by commas, as in
     * "01,05", and a listed code can match the pressed step.
     */
    private void member(String respbusiness, boolean director) {
        row(project, "memberentity", "user", user, "respbusiness", respbusiness, "isdirector", director);
        save(project);
    }

    /**
     * Grants view on one form within one org; the org must match the one the check uses, as the
     * entrustment case in bidProjectRules shows.
     */
    private void grant(DynamicObject grantOrg, String form) {
        stored("perm_grant", "user", USER, "org", grantOrg, "appid", "bid", "entitynum", form, "permitem", "view");
    }

    /**
     * Assigns the role string as given; with it, member and grant checks pass without rows or
     * grants, while step and bill checks still apply.
     */
    private void admin() {
        stored("perm_userrole", "user", USER, "role", "/FFXFSRKI73+");
    }

    /**
     * Links the bill to the current project and stores it; pairs alternate field and value and are
     * passed on to obj.
     */
    private DynamicObject bill(String entity, Object... pairs) {
        DynamicObject bill = obj(entity, pairs);
        bill.set("bidproject", project);
        return save(bill);
    }

    /** An opening bill whose experts are the given users, with commercial and technical flags. */
    private DynamicObject opening(String opentype, String billstatus, Object... experts) {
        // Expert rows are built on an unsaved scratch bill and its collection is handed to the
        // stored bill; experts come in triples of user, commercial flag and technical flag, so a
        // length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        DynamicObject open = obj("bid_bidopen", "opentype", opentype, "billstatus", billstatus);
        for (int i = 0; i < experts.length; i += 3) {
            row(open, "bidopen_proficient", "proficient", obj("bd_proficient", "proficientname", experts[i]),
                    "proficient_commercial", experts[i + 1], "proficient_technical", experts[i + 2]);
        }
        return bill("bid_bidopen", "opentype", opentype, "billstatus", billstatus, "bidopen_proficient",
                open.getDynamicObjectCollection("bidopen_proficient"));
    }

    @Test
    void bidProjectNeedsAMemberOfStep01WithPermission() {
        // Member code 01 plus a view grant is enough; clearing the member rows yields the missing
        // handling right message.
        member("01", false);
        grant(org, "bid_project");
        assertEquals(NONE, press("bidproject"));
        set("memberentity", null);
        assertEquals(only("当前用户没有招标立项的业务经办权限，不允许查看。"), press("bidproject"));
    }

    @Test
    void bidProjectRules() {
        // An administrator passes with neither a member row nor a grant.
        admin();
        assertEquals(NONE, press("bidproject"));
        // After reset the user is saved again before member rows refer to it.
        Seed.reset();
        save(user);
        member("01,05", false);
        DynamicObject entrustment = stored("bos_org", "name", "委托方");
        // A grant on an org other than the project org fails until that org becomes the project's
        // entrustmentorgunit.
        grant(entrustment, "bid_project");
        assertEquals(only("您没有招标立项的查看权限，不允许操作。"), press("bidproject"));
        set("entrustmentorgunit", entrustment);
        assertEquals(NONE, press("bidproject"));
    }

    @Test
    void onlineEvaluationNeedsOnlineDataAnEvaluatorAndPermission() {
        // bidstep lists no online evaluation step, so without an online evaluation bill the key is
        // refused as having no such step; the bill, member code 07 and a grant then let it pass.
        assertEquals(only("当前选中的招标无在线评标环节，不允许操作。"), press("onlineevaluation"));
        bill("bid_onlinebideval", "evaltype", "TECHNICAL");
        member("07", false);
        grant(org, "bid_onlinebideval");
        assertEquals(NONE, press("onlineevaluation"));
    }

    @Test
    void onlineEvaluationExistenceRules() {
        admin();
        // With no online evaluation bill, an opening marked isonlineeval turns the missing-step
        // refusal into a not-yet-occurred one.
        DynamicObject open = bill("bid_bidopen", "billstatus", "D", "isonlineeval", true);
        assertEquals(only("当前招标项尚未发生在线评标业务，不允许操作。"), press("onlineevaluation"));
        open.set("isonlineeval", false);
        save(open);
        assertEquals(only("当前选中的招标无在线评标环节，不允许操作。"), press("onlineevaluation"));
    }

    @Test
    void onlineEvaluationUnionOpenRules() {
        bill("bid_onlinebideval", "evaltype", "TECHNICAL");
        grant(org, "bid_onlinebideval");
        // Under UNIONOPEN the opening's expert list decides: with another user as the only expert
        // the key is refused, and adding the current user passes even without member rows or
        // flags.
        DynamicObject open = opening("MULTI", "D", stored("bos_user"), true, true);
        assertEquals(only("您不是当前立项的评标专家，无法查看。"), press("onlineevaluation"));
        row(open, "bidopen_proficient", "proficient", obj("bd_proficient", "proficientname", user));
        save(open);
        assertEquals(NONE, press("onlineevaluation"));
    }

    @Test
    void onlineEvaluationTwoStageRules() {
        set("bidopentype", "TECHBUSINESS");
        // A two-stage project with only a commercial evaluation bill and a technical opening
        // listing the user with both flags off: neither that expert row nor member code 07
        // suffices until doctype is BUSSINESS.
        bill("bid_onlinebideval", "evaltype", "BUSSINESS");
        grant(org, "bid_onlinebideval");
        DynamicObject open = opening("TECHNICAL", "D", user, false, false);
        assertEquals(only("您不是当前立项的评标专家，无法查看。"), press("onlineevaluation"));
        member("07", false);
        assertEquals(only("您不是当前立项的评标专家，无法查看。"), press("onlineevaluation"));
        set("doctype", "BUSSINESS");
        assertEquals(NONE, press("onlineevaluation"));
        set("memberentity", null);
        // With code 13 the key asks for technical online evaluation data, which a BUSSINESS bill
        // alone does not give; setting the expert's commercial flag lets it pass.
        member("13", false);
        assertEquals(only("当前招标项尚未发生技术标在线评标业务，不允许操作。"), press("onlineevaluation"));
        open.getDynamicObjectCollection("bidopen_proficient").get(0).set("proficient_commercial", true);
        save(open);
        assertEquals(NONE, press("onlineevaluation"));
        set("memberentity", null);
        // Code 14 alone passes.
        member("14", false);
        assertEquals(NONE, press("onlineevaluation"));
        set("memberentity", null);
        // A director with code 05 passes, even with a further technical opening in status XX
        // present.
        member("05", true);
        bill("bid_bidopen", "opentype", "TECHNICAL", "billstatus", "XX");
        assertEquals(NONE, press("onlineevaluation"));
    }

    @Test
    void decisionNeedsAnOpenDecisionBill() {
        member("08", false);
        grant(org, "bid_decision");
        // A decision bill in status XX counts as not occurred; status C passes.
        DynamicObject decision = bill("bid_decision", "billstatus", "XX");
        assertEquals(only("当前招标项尚未发生定标业务，不允许操作。"), press("biddecision"));
        decision.set("billstatus", "C");
        save(decision);
        assertEquals(NONE, press("biddecision"));
    }

    @Test
    void bottomMakeNeedsAMemberOfStep19AndABill() {
        // For this key the member check comes before the bill check, the reverse of bidpublish
        // below.
        assertEquals(only("当前用户没有标底编制的业务经办权限，不允许查看。"), press("bidbottommake"));
        member("19", false);
        assertEquals(only("当前招标项尚未发生标底编制业务，不允许操作。"), press("bidbottommake"));
        grant(org, "bid_bottom_make");
        bill("bid_bottom_make");
        assertEquals(NONE, press("bidbottommake"));
    }

    @Test
    void bottomMakeAdministratorStillNeedsTheStepBill() {
        admin();
        // The administrator role does not lift the bill requirement; dropping BidBottomMake from
        // bidstep turns the refusal into a missing step.
        assertEquals(only("当前招标项尚未发生标底编制业务，不允许操作。"), press("bidbottommake"));
        set("bidstep", ",BidPublish,");
        assertEquals(only("当前选中的招标无标底编制环节，不允许操作。"), press("bidbottommake"));
    }

    @Test
    void stepButtonChecksStepBillMemberAndPermission() {
        // bidpublish checks the bill, then member code 05, then the view grant, in that order.
        assertEquals(only("当前招标项尚未发生发标业务，不允许操作。"), press("bidpublish"));
        bill("bid_bidpublish");
        assertEquals(only("当前用户没有发标的业务经办权限，不允许查看。"), press("bidpublish"));
        member("05", false);
        assertEquals(only("您没有发标的查看权限，不允许操作。"), press("bidpublish"));
        grant(org, "bid_bidpublish");
        assertEquals(NONE, press("bidpublish"));
        // supplierinvitation is refused because its step is missing from bidstep.
        assertEquals(only("当前选中的招标无入围邀请环节，不允许操作。"), press("supplierinvitation"));
    }

    @Test
    void answerQuestionAndBusinessTalkRules() {
        admin();
        assertEquals(only("当前招标项尚未发生答疑业务，不允许操作。"), press("bidanswerquestion"));
        // An answer bill in status E gives no business data to view; status Q passes.
        DynamicObject answer = bill("bid_answerquestion", "billstatus", "E");
        assertEquals(only("当前环节不存在业务数据，无法查看。"), press("bidanswerquestion"));
        answer.set("billstatus", "Q");
        save(answer);
        assertEquals(NONE, press("bidanswerquestion"));

        assertEquals(only("当前招标项尚未发生商务谈判业务，不允许操作。"), press("bidbustalk"));
        DynamicObject talk = obj("bid_bustalk", "billstatus", "F");
        DynamicObject section = row(talk, "bidsection", "sectionname", "标段1");
        // A business talk in status F shows no data until its section has a supplier row.
        DynamicObject closed = bill("bid_bustalk", "billstatus", "F", "bidsection", talk.getDynamicObjectCollection("bidsection"));
        assertEquals(only("当前环节不存在业务数据，无法查看。"), press("bidbustalk"));
        row(section, "supplierentry", "supplier", stored("bd_supplier"));
        closed.set("bidsection", talk.getDynamicObjectCollection("bidsection"));
        save(closed);
        assertEquals(NONE, press("bidbustalk"));
    }

    @Test
    void openingAndEvaluationRightsOfTwoStageProjects() {
        grant(org, "bid_bidopen");
        grant(org, "bid_bidevaluation");
        set("bidopentype", "BUSSINESSTECH");
        member("11,13", false);
        // Under BUSSINESSTECH, editing the opening with codes 11 and 13 waits for the commercial
        // opening to leave status A; status D passes.
        DynamicObject businessOpen = bill("bid_bidopen", "opentype", "BUSSINESS", "billstatus", "A");
        assertEquals(only("商务标开标尚未开标，不允许编辑技术标。"), press("bidopen"));
        businessOpen.set("billstatus", "D");
        save(businessOpen);
        assertEquals(NONE, press("bidopen"));
        // Evaluation here needs a TECHNICAL evaluation bill; a BUSSINESS one alone is refused.
        bill("bid_bidevaluation", "evaltype", "BUSSINESS");
        assertEquals(only("当前招标项尚未发生技术标评标业务，不允许操作。"), press("bidevaluation"));
        bill("bid_bidevaluation", "evaltype", "TECHNICAL");
        assertEquals(NONE, press("bidevaluation"));

        set("bidopentype", "TECHBUSINESS");
        set("memberentity", null);
        // TECHBUSINESS mirrors it: a technical opening in status B blocks, and switching to
        // UNIONOPEN removes the stage check.
        member("12,14", false);
        bill("bid_bidopen", "opentype", "TECHNICAL", "billstatus", "B");
        assertEquals(only("技术标开标尚未开标，不允许编辑商务标。"), press("bidopen"));
        set("bidopentype", "UNIONOPEN");
        assertEquals(NONE, press("bidopen"));
    }

    @Test
    void rebmProjectsUseTheRebmForms() {
        admin();
        // The rebm subclass reads rebm_ forms: a bid_onlinebideval bill on a rebm project is not
        // counted, while a rebm_onlinebideval one is.
        DynamicObject rebmProject = stored("rebm_project", "org", org);
        stored("bid_onlinebideval", "bidproject", rebmProject);
        assertEquals(only("当前选中的招标无在线评标环节，不允许操作。"),
                Seed.run(new RebmBidCenterOP(), "rebm_project", "onlineevaluation", rebmProject));
        stored("rebm_onlinebideval", "bidproject", rebmProject);
        assertEquals(NONE, Seed.run(new RebmBidCenterOP(), "rebm_project", "onlineevaluation", rebmProject));
    }

    @Test
    void rebmEvaluationMembersAreReadFromTheRebmProject() {
        // Member rows come from the rebm project, and their codes resolve through the bid form
        // names because the subclass maps rebm_ to bid_ before looking up the step code; grants
        // use appid rebm.
        DynamicObject rebmProject = obj("rebm_project", "org", org, "bidopentype", "TECHBUSINESS");
        row(rebmProject, "memberentity", "user", user, "respbusiness", "13", "isdirector", false);
        save(rebmProject);
        stored("rebm_onlinebideval", "bidproject", rebmProject, "evaltype", "TECHNICAL");
        stored("rebm_bidopen", "bidproject", rebmProject, "opentype", "TECHNICAL", "billstatus", "D");
        stored("perm_grant", "user", USER, "org", org, "appid", "rebm", "entitynum", "rebm_onlinebideval", "permitem", "view");
        assertEquals(NONE, Seed.run(new RebmBidCenterOP(), "rebm_project", "onlineevaluation", rebmProject));
        // With BUSSINESSTECH, only BidEvaluation in bidstep, a technical rebm evaluation and a
        // grant, member 13 can open evaluation.
        rebmProject.set("bidopentype", "BUSSINESSTECH");
        rebmProject.set("bidstep", ",BidEvaluation,");
        save(rebmProject);
        stored("rebm_bidevaluation", "bidproject", rebmProject, "evaltype", "TECHNICAL");
        stored("perm_grant", "user", USER, "org", org, "appid", "rebm", "entitynum", "rebm_bidevaluation", "permitem", "view");
        assertEquals(NONE, Seed.run(new RebmBidCenterOP(), "rebm_project", "bidevaluation", rebmProject));
    }
}
