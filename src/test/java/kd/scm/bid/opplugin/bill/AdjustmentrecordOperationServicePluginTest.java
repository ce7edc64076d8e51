/*
 * Tests the adjustment-record audit and submit-audit plug-in against a fresh bid project with two
 * members and one leader. Each record pairs plan labels with new time text in biddingplan and
 * describes member changes in biddinggroup. The audit helper saves the record and runs the plug-in
 * on its own entity, and the tests then reload the affected bills. The cases cover the workflow
 * guard, member, leader and contact changes, and rebm supplier groups. They also cover plan dates
 * on the project and on its publish, opening, announcement, invitation, answer-question,
 * clarification and bottom bills.
 */
package kd.scm.bid.opplugin.bill;

import static kd.scm.bid.Seed.load;
import static kd.scm.bid.Seed.obj;
import static kd.scm.bid.Seed.row;
import static kd.scm.bid.Seed.run;
import static kd.scm.bid.Seed.save;
import static kd.scm.bid.Seed.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.Seed;

class AdjustmentrecordOperationServicePluginTest {

    private DynamicObject project;

    private DynamicObject userA;

    private DynamicObject userB;

    @BeforeEach
    void setUp() {
        // Clears the store and makes user 7001 the request user before each test.
        Seed.reset();
        // Fixed ids let group rows refer to these users through relationid.
        userA = stored("bos_user", "id", 8001L, "name", "张三");
        userB = stored("bos_user", "id", 8002L, "name", "李四");
        // designdrawingenddate starts set, so a blank plan text can be seen clearing it.
        project = obj("bid_project", "designdrawingenddate", at("2030-01-01 00:00:00"));
        // User 8001 handles 05 and user 8002 handles 06; user 8002 is also a leader for 07 with
        // iswrite true.
        row(project, "memberentity", "user", userA, "respbusiness", "05", "isdirector", false);
        row(project, "memberentity", "user", userB, "respbusiness", "06", "isdirector", false);
        row(project, "memberleaderentity", "userleader", userB, "respbusinessleader", "07", "iswrite", true);
        save(project);
    }

    private static Date at(String text) {
        try {
            // Text longer than 10 characters carries a time; a date-only text such as 2031-03-04
            // parses to local midnight.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An adjustment record of the project with plan rows (label, new time). */
    private DynamicObject record(String entity, DynamicObject recordProject, String... plan) {
        // plan alternates a label and the time text the plug-in parses.
        DynamicObject record = obj(entity, "projectid", recordProject);
        for (int i = 0; i < plan.length; i += 2) {
            row(record, "biddingplan", "temporalarrangement", plan[i], "aftertime", plan[i + 1]);
        }
        return record;
    }

    private List<String> audit(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        // Saved before running, and run on the record's own entity name, so a rebm record runs as
        // rebm_adjustmentrecord.
        return run(new AdjustmentrecordOperationServicePlugin(), entity, "audit", save(record));
    }

    private static Object referenceIds(DynamicObjectCollection rows, String referenceField) {
        // Keeps row order; each row's reference must be non-null.
        return rows.stream().map(r -> r.getDynamicObject(referenceField).getPkValue()).collect(Collectors.toList());
    }

    @Test
    void submitAuditIsRefusedWhileAWorkflowIsEnabled() {
        // An enabled workflow on the bid adjustment form makes submitaudit return one refusal
        // message.
        stored("wf_model", "entitynumber", "bid_adjustmentrecord", "enable", true);
        assertEquals(Collections.singletonList("已启用工作流时不允许操作提交并审核按钮"),
                run(new AdjustmentrecordOperationServicePlugin(), "bid_adjustmentrecord", "submitaudit",
                        save(record("bid_adjustmentrecord", project))));
    }

    @Test
    void workflowRuleLooksAtTheEnabledProcessOfTheOwnApp() {
        // Only the own app's enabled process counts: rebm enabled and bid disabled lets the bid
        // submitaudit through.
        stored("wf_model", "entitynumber", "rebm_adjustmentrecord", "enable", true);
        stored("wf_model", "entitynumber", "bid_adjustmentrecord", "enable", false);
        DynamicObject record = save(record("bid_adjustmentrecord", project, "计划发标完成日期", "2031-03-04"));
        assertEquals(Collections.emptyList(),
                run(new AdjustmentrecordOperationServicePlugin(), "bid_adjustmentrecord", "submitaudit", record));
        // A date-only plan date becomes the end of that day, 23:59:59 plus 999 milliseconds.
        assertEquals(at("2031-03-04 23:59:59").getTime() + 999, load(project).getDate("bidpublishdate").getTime());
        // With the bid process now enabled, plain audit still passes, so the guard covers
        // submitaudit only.
        stored("wf_model", "entitynumber", "bid_adjustmentrecord", "enable", true);
        assertEquals(Collections.emptyList(), audit(record));
    }

    @Test
    void auditWritesPlanDatesToTheProjectThePublishAndTheOpenings() {
        // Two publish bills, of which only the one flagged isnewbill is expected to take plan
        // times.
        DynamicObject newest = stored("bid_bidpublish", "bidproject", project, "isnewbill", true);
        DynamicObject older = stored("bid_bidpublish", "bidproject", project, "isnewbill", false);
        // One opening per opentype plus a closed XX one, to show which plan label feeds which
        // opening field.
        DynamicObject tech = stored("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "A");
        DynamicObject bus = stored("bid_bidopen", "bidproject", project, "opentype", "BUSSINESS", "billstatus", "A");
        DynamicObject multi = stored("bid_bidopen", "bidproject", project, "opentype", "MULTI", "billstatus", "A");
        DynamicObject closed = stored("bid_bidopen", "bidproject", project, "opentype", "MULTI", "billstatus", "XX");

        // The blank design-drawing text clears that project date; date-time labels are stored as
        // given.
        assertEquals(Collections.emptyList(), audit(record("bid_adjustmentrecord", project,
                "计划发标完成日期", "2031-03-04", "设计图纸完成日期", "", "答疑截止时间", "2031-03-01 10:00:00",
                "回标截止时间", "2031-03-10 09:00:00", "开标时间", "2031-03-11 09:00:00",
                "技术标开标时间", "2031-03-12 09:00:00", "商务标开标时间", "2031-03-13 09:00:00")));

        DynamicObject savedProject = load(project);
        assertEquals(at("2031-03-04 23:59:59").getTime() + 999, savedProject.getDate("bidpublishdate").getTime());
        assertNull(savedProject.getDate("designdrawingenddate"));
        assertEquals(at("2031-03-01 10:00:00"), savedProject.getDate("answerquestiontime"));
        assertEquals(at("2031-03-10 09:00:00"), savedProject.getDate("bidopendeadline"));
        // The newest publish takes both the answer-question time and the bid-return deadline; the
        // older one keeps nulls.
        assertEquals(at("2031-03-01 10:00:00"), load(newest).getDate("plananswerquestiontime"));
        assertEquals(at("2031-03-10 09:00:00"), load(newest).getDate("planbidopendeadline"));
        assertNull(load(older).getDate("planbidopendeadline"));
        // TECHNICAL takes the technical-opening time in ltechopenbidtime, BUSSINESS takes the
        // business-opening time in bidopentime, MULTI takes the plain opening time in
        // lbusopenbidtime, and the XX opening takes nothing.
        assertEquals(at("2031-03-12 09:00:00"), load(tech).getDate("ltechopenbidtime"));
        assertNull(load(tech).getDate("busopenbidtime"));
        assertEquals(at("2031-03-13 09:00:00"), load(bus).getDate("bidopentime"));
        assertEquals(at("2031-03-11 09:00:00"), load(multi).getDate("lbusopenbidtime"));
        assertNull(load(closed).getDate("bidopentime"));
    }

    @Test
    void dateRules() {
        // The publish starts with both plan times, so the test can show which label clears a value
        // and which keeps it.
        DynamicObject publish = stored("bid_bidpublish", "bidproject", project, "isnewbill", true,
                "plananswerquestiontime", at("2030-05-05 10:00:00"), "planbidopendeadline", at("2030-06-06 10:00:00"));
        DynamicObject open = stored("bid_bidopen", "bidproject", project, "billstatus", "A",
                "bidopentime", at("2030-06-07 10:00:00"));
        // Only the audit's effects are checked here, not its messages.
        audit(record("bid_adjustmentrecord", project, "答疑截止时间", "", "商务标开标时间", "bad date"));
        // A blank answer-question text clears plananswerquestiontime, while planbidopendeadline,
        // which has no label in the record, keeps its value.
        assertNull(load(publish).getDate("plananswerquestiontime"));
        assertEquals(at("2030-06-06 10:00:00"), load(publish).getDate("planbidopendeadline"));
        // The opening, which has no opentype, ends with bidopentime null after the unparseable
        // business-opening text.
        assertNull(load(open).getDate("bidopentime"));
    }

    @Test
    void auditAppliesBiddingGroupChanges() {
        // User 8003 has a part-time and a full-time entryentity row; the position saved under the
        // full-time row's key is the one the new member must get.
        DynamicObject userC = obj("bos_user", "id", 8003L);
        row(userC, "entryentity", "ispartjob", true);
        DynamicObject fullTime = row(userC, "entryentity", "ispartjob", false);
        save(userC);
        DynamicObject position = stored("bos_userposition", "id", fullTime.getPkValue(), "name", "采购经理");
        DynamicObject record = record("bid_adjustmentrecord", project);
        // relationid may be text; per the assertions, changetype 0 adds a member, 1 changes one
        // and 2 removes one, with businesses read from the bracketed step names in content.
        row(record, "biddinggroup", "isleader", "0", "changetype", "0", "relationid", "8003", "content", "王五,经办业务：[发标][开标]");
        row(record, "biddinggroup", "isleader", "0", "changetype", "1", "relationid", 8001L, "content", "张三经办业务变更为[评标][定标],且为负责人");
        row(record, "biddinggroup", "isleader", "0", "changetype", "2", "relationid", 8002L, "content", "删除李四");

        assertEquals(Collections.emptyList(), audit(record));

        DynamicObjectCollection members = load(project).getDynamicObjectCollection("memberentity");
        // The kept member stays first and the added one is appended; the evaluation and decision
        // change became 07,08 with isdirector set, and publish plus opening became 05,06.
        assertEquals(Arrays.asList(8001L, 8003L), referenceIds(members, "user"));
        assertEquals("07,08", members.get(0).getString("respbusiness"));
        assertTrue(members.get(0).getBoolean("isdirector"));
        assertEquals("05,06", members.get(1).getString("respbusiness"));
        assertFalse(members.get(1).getBoolean("isdirector"));
        assertEquals(position.getPkValue(), members.get(1).getDynamicObject("position").getPkValue());
    }

    @Test
    void groupRules() {
        DynamicObject record = record("bid_adjustmentrecord", project);
        // The contact parts sit between ",:" separators: the second part goes to contacttel, the
        // empty third to profax and the last to proemail, while contact comes from
        // contactpersonid.
        record.set("message", "联系人:李四,:139,:,:深圳,:li@example.com");
        record.set("contactpersonid", 8002L);
        // Leader rows (isleader 1): adding 8001 appends a leader with iswrite true, and the change
        // for 8002 leaves its leader row with iswrite false.
        row(record, "biddinggroup", "isleader", "1", "changetype", "0", "relationid", 8001L, "content", "张三,负责人");
        row(record, "biddinggroup", "isleader", "1", "changetype", "1", "relationid", 8002L, "content", "李四不再为负责人");
        // Member rows: 8002 becomes director, 8001 is reduced to 07, and the two rows with
        // relationid 0 add members with 06 and 08, the latter as director.
        row(record, "biddinggroup", "isleader", "0", "changetype", "1", "relationid", 8002L, "content", "李四由非负责人改为负责人");
        row(record, "biddinggroup", "isleader", "0", "changetype", "1", "relationid", 0L, "content", "招标联系人变更");
        row(record, "biddinggroup", "isleader", "0", "changetype", "1", "relationid", 8001L, "content", "张三经办业务变更为[评标]");
        row(record, "biddinggroup", "isleader", "0", "changetype", "0", "relationid", 0L, "content", "赵六,经办业务：[开标]");
        row(record, "biddinggroup", "isleader", "0", "changetype", "0", "relationid", 0L, "content", "钱七,经办业务：[定标],负责人");

        assertEquals(Collections.emptyList(), audit(record));

        DynamicObject savedProject = load(project);
        DynamicObjectCollection leaders = savedProject.getDynamicObjectCollection("memberleaderentity");
        assertEquals(Arrays.asList(8002L, 8001L), referenceIds(leaders, "userleader"));
        assertFalse(leaders.get(0).getBoolean("iswrite"));
        assertTrue(leaders.get(1).getBoolean("iswrite"));
        DynamicObjectCollection members = savedProject.getDynamicObjectCollection("memberentity");
        assertTrue(members.get(1).getBoolean("isdirector"));
        assertEquals(Arrays.asList("07", "06", "06", "08"),
                members.stream().map(m -> m.getString("respbusiness")).collect(Collectors.toList()));
        assertTrue(members.get(3).getBoolean("isdirector"));
        assertEquals(8002L, savedProject.getLong("contact"));
        assertEquals("139", savedProject.getString("contacttel"));
        assertEquals("", savedProject.getString("profax"));
        assertEquals("li@example.com", savedProject.getString("proemail"));
    }

    @Test
    void rebmAuditReplacesTheProjectSupplierGroupsAndPushesItsOwnDeadlines() {
        DynamicObject rebmProject = obj("rebm_project");
        // The rebm project starts with one supplier group, which the audit is expected to replace.
        row(rebmProject, "suppliergroup", "fbasedataid", stored("bd_suppliergroup", "name", "土建"));
        save(rebmProject);
        DynamicObject invitation = stored("rebm_supplierinvitation", "bidproject", rebmProject);
        DynamicObject install = stored("bd_suppliergroup", "name", "安装");
        DynamicObject record = record("rebm_adjustmentrecord", rebmProject, "邀请函确认截止时间", "2031-02-02 12:00:00");
        DynamicObject basic = row(record, "basicentry", "basictype", "1");
        // basictype 1 rows carry the new groups; the null one is dropped, leaving only the second
        // group on the project.
        row(basic, "suppliergroup", "fbasedataid", install);
        row(basic, "suppliergroup", "fbasedataid", null);

        assertEquals(Collections.emptyList(), audit(record));

        assertEquals(Collections.singletonList(install.getPkValue()),
                referenceIds(load(rebmProject).getDynamicObjectCollection("suppliergroup"), "fbasedataid"));
        // The invitation deadline reaches the rebm invitation bill.
        assertEquals(at("2031-02-02 12:00:00"), load(invitation).getDate("invitationdeadline"));
    }

    @Test
    void supplierGroupRuleIsForTheRebmAppOnly() {
        DynamicObject record = record("bid_adjustmentrecord", project);
        // The same basicentry on a bid record leaves the bid project's supplier groups empty.
        row(row(record, "basicentry", "basictype", "1"), "suppliergroup", "fbasedataid", stored("bd_suppliergroup"));
        audit(record);
        assertTrue(load(project).getDynamicObjectCollection("suppliergroup").isEmpty());
    }

    @Test
    void auditPushesNewDeadlinesToRelatedBills() {
        // One bill of each kind the plan dates reach; the two answer-question bills differ only in
        // status.
        DynamicObject announcement = stored("bid_bidannouncement", "bidproject", project, "billstatus", "C");
        DynamicObject invitation = stored("bid_supplierinvitation", "bidproject", project);
        DynamicObject finished = stored("bid_answerquestion", "bidproject", project, "billstatus", "E");
        DynamicObject audited = stored("bid_answerquestion", "bidproject", project, "billstatus", "C");
        DynamicObject clarification = stored("bid_clarificaiton", "bidproject", project);
        DynamicObject bottom = stored("bid_bottom_make", "bidproject", project);

        assertEquals(Collections.emptyList(), audit(record("bid_adjustmentrecord", project,
                "投标报名截止时间", "2031-02-01 12:00:00", "邀请函确认截止时间", "2031-02-02 12:00:00",
                "答疑截止时间", "2031-02-03 12:00:00", "招标交底完成日期", "2031-02-04", "标底编制完成日期", "2031-02-05")));

        assertEquals(at("2031-02-01 12:00:00"), load(announcement).getDate("enrolldeadline"));
        assertEquals(at("2031-02-02 12:00:00"), load(invitation).getDate("invitationdeadline"));
        assertEquals(at("2031-02-03 12:00:00"), load(finished).getDate("answerquestiondeadline"));
        // The E bill turns to Q and the project's currentstep becomes the answer-question step,
        // while the C bill only takes the new deadline.
        assertEquals("Q", load(finished).getString("billstatus"));
        assertEquals(at("2031-02-03 12:00:00"), load(audited).getDate("answerquestiondeadline"));
        assertEquals("C", load(audited).getString("billstatus"));
        assertEquals(",BidAnswerQuestion,", load(project).getString("currentstep"));
        // Date-only clarification and bottom dates stay at midnight, unlike the end-of-day publish
        // date.
        assertEquals(at("2031-02-04"), load(clarification).getDate("clarificaitontime"));
        assertEquals(at("2031-02-05"), load(bottom).getDate("bidbottommakedate"));
    }

    @Test
    void deadlineRules() {
        DynamicObject finished = stored("bid_answerquestion", "bidproject", project, "billstatus", "E");
        DynamicObject otherProjectInvitation = stored("bid_supplierinvitation", "bidproject", stored("bid_project"));
        // The answer-question deadline here lies in the past, no announcement exists, and the only
        // invitation belongs to another project.
        audit(record("bid_adjustmentrecord", project, "答疑截止时间", "2020-02-03 12:00:00",
                "邀请函确认截止时间", "2031-02-02 12:00:00", "投标报名截止时间", "2031-02-01 12:00:00"));
        // A past deadline is still written but leaves the E status and the project's currentstep
        // alone.
        assertEquals("E", load(finished).getString("billstatus"));
        assertEquals(at("2020-02-03 12:00:00"), load(finished).getDate("answerquestiondeadline"));
        assertNull(load(project).getString("currentstep"));
        // The lookup by bidproject leaves the other project's invitation untouched.
        assertNull(load(otherProjectInvitation).getDate("invitationdeadline"));
    }
}
