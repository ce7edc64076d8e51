/*
 * Runs one bid scenario end to end: it seeds a buyer, an organisation, a project with one member,
 * an answer-question bill and a perm_grant row, then drives three operation plug-ins through
 * OperationService and prints each returned message list. The adjustment-record audit is checked
 * by reloading the project and the answer-question bill. The bid-center plug-in then runs
 * bidpublish before and after a publish bill exists, followed by bidopen, and a quotation score
 * scheme save comes last.
 */
package example;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationService;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.opplugin.basedata.QuotationScoreSchSaveOpPlugin;
import kd.scm.bid.opplugin.bill.AdjustmentrecordOperationServicePlugin;
import kd.scm.bid.opplugin.bill.bidcenter.BidCenterOP;

/**
 * Does the host's part: seeds a small bid project into the stand-in store, then runs three
 * operations through the stand-in's operation service with the project's own plug-ins.
 */
public class BidExample {

    public static void main(String[] args) {
        // Id 9001 is reused as the member's user, the grantee, the request user and the
        // biddinggroup relationid, so all of them point at one account.
        DynamicObject buyer = save("bos_user", "id", 9001L, "name", "张三");
        DynamicObject org = save("bos_org", "name", "总部");
        // checkContainStep splits the bidstep set below on commas:
        // ",BidPublish,BidAnswerQuestion," gives an empty element and the two step names.
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("bid_project");
        set(project, "org", org, "bidopentype", "UNIONOPEN", "bidstep", ",BidPublish,BidAnswerQuestion,");
        set(project.getDynamicObjectCollection("memberentity").addNew(), "user", buyer, "respbusiness", "01,05");
        SaveServiceHelper.save(new DynamicObject[] {project});
        // In the audit test, an E answer-question bill whose deadline moves into the future turns
        // to Q and sets the project's currentstep.
        DynamicObject answer = save("bid_answerquestion", "bidproject", project, "billstatus", "E");
        // Matches the bidpublish button, which needs the view item and whose form key in the bid
        // app is bid_bidpublish; bidopen has no grant.
        save("perm_grant", "user", 9001L, "org", org, "appid", "bid", "entitynum", "bid_bidpublish", "permitem", "view");
        // Must come before the runs, since PermissionUtils reads the current user id from the
        // request context.
        RequestContext.set(9001L, Lang.zh_CN);

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bid_adjustmentrecord");
        record.set("projectid", project);
        set(record.getDynamicObjectCollection("biddingplan").addNew(),
                "temporalarrangement", "答疑截止时间", "aftertime", "2031-03-01 10:00:00");
        set(record.getDynamicObjectCollection("biddinggroup").addNew(), "isleader", "0", "changetype", "1",
                "relationid", 9001L, "content", "张三经办业务变更为[发标][答疑],且为负责人");
        SaveServiceHelper.save(new DynamicObject[] {record});
        print("adjustment record audit", run(new AdjustmentrecordOperationServicePlugin(), "bid_adjustmentrecord", "audit", record));
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
        DynamicObject member = project.getDynamicObjectCollection("memberentity").get(0);
        System.out.println("  project answerquestiontime = " + project.getDate("answerquestiontime")
                + ", currentstep = " + project.getString("currentstep"));
        System.out.println("  member respbusiness = " + member.getString("respbusiness")
                + ", isdirector = " + member.getBoolean("isdirector"));
        answer = BusinessDataServiceHelper.loadSingle(answer.getPkValue(), "bid_answerquestion");
        System.out.println("  answer-question billstatus = " + answer.getString("billstatus")
                + ", deadline = " + answer.getDate("answerquestiondeadline"));

        // The first run finds no bid_bidpublish bill for the project; the one saved next, with
        // status C, is there for the second run.
        print("bid center bidpublish, no publish bill yet", run(new BidCenterOP(), "bid_project", "bidpublish", project));
        save("bid_bidpublish", "bidproject", project, "billstatus", "C");
        print("bid center bidpublish", run(new BidCenterOP(), "bid_project", "bidpublish", project));
        print("bid center bidopen", run(new BidCenterOP(), "bid_project", "bidopen", project));

        // The rule tests expect range [n,n-2] to be reported, because its start n lies after its
        // end n-2.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bid_quotationscoresch");
        set(scheme, "evaluationbaseprice", "RANGEAVG", "range", "[n,n-2]");
        set(scheme.getDynamicObjectCollection("scoringruleentry").addNew(),
                "pricediffratiostart", BigDecimal.ZERO, "pricediffratioend", BigDecimal.TEN);
        print("quotation score scheme save", run(new QuotationScoreSchSaveOpPlugin(), "bid_quotationscoresch", "save", scheme));
    }

    private static List<String> run(kd.bos.entity.plugin.AbstractOperationServicePlugIn plugIn, String entity,
                                    String operation, DynamicObject dataEntity) {
        return OperationService.execute(plugIn, entity, operation, dataEntity);
    }

    /**
     * An empty list prints passed; otherwise the messages are joined with a slash.
     */
    private static void print(String operation, List<String> messages) {
        System.out.println(operation + ": " + (messages.isEmpty() ? "passed" : String.join(" / ", messages)));
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject dataEntity = set(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        return dataEntity;
    }

    /**
     * pairs alternate property name and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last name.
     */
    private static DynamicObject set(DynamicObject dataEntity, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            dataEntity.set((String) pairs[i], pairs[i + 1]);
        }
        return dataEntity;
    }
}
