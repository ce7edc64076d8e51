/*
 * Writes an audited section-adjustment record back onto its bid project and onto the documents
 * that belong to that project. When audit or submitaudit runs, beforeExecuteOperationTransaction
 * reloads each record and its project. setDate then copies the adjusted plan times onto the
 * project and onto the bid-publish and bid-open documents. setProject and setProjectOfLeader
 * replay the bidding-group changes onto the member and leader entries, using newAdditional and
 * setBusiness to build rows and stage codes, and updateBasicBidProject replaces the supplier
 * grouping. The project is saved once after these in-memory edits, and selected deadlines are then
 * pushed to the announcement, invitation, answer-question, clarification and bottom-make
 * documents, while a validator blocks submitaudit when a workflow is enabled.
 */
package kd.scm.bid.opplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.util.DateUtils;
import kd.scm.bid.common.util.ReWfUtil;

/**
 * 标段调整审核后回写项目
 *
 */
public class AdjustmentrecordOperationServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Logs time strings that fail to parse; the row that failed is skipped and the loop goes on to
     * the next plan row.
     */
    private final Log LOG = LogFactory.getLog(this.getClass());

    /**
     * Used after the project is saved: getBillStatus tells whether the project has an
     * announcement, and changeAnnoComAndDate receives the new enrolment deadline.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();

    /**
     * Used after the project is saved to find the project's supplier invitation and to move its
     * confirmation deadline.
     */
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();

    /**
     * Maps each localized plan label to the project field it adjusts. Several labels, such as the
     * plain and the planned wording of one milestone, share a field, so a plan row in either
     * wording updates the same column. Keys are the strings ResManager returns at construction,
     * and setDate looks them up by exact match against each row's temporalarrangement text.
     */
    public Map<String, String> date = new TreeMap<String, String>();

    /**
     * Maps each localized business-stage label to a two-digit code string, e.g. the publish stage
     * to 05. setBusiness and newAdditional join these codes with commas to fill respbusiness or
     * respbusinessleader.
     */
    public Map<String, String> map = new HashMap<String, String>();

    /**
     * Fills both label maps at construction, so every instance holds them before any operation
     * event reaches it.
     */
    public AdjustmentrecordOperationServicePlugin() {
        initBidStepMap();
    }

    /**
     * A repeated key, such as the answer-question deadline that is put twice with the same field,
     * overwrites the earlier entry, so the map ends with fewer entries than put calls.
     */
    public void initBidStepMap() {
        date.put(ResManager.loadKDString("投标报名截止时间", "BidprojectadjustEdit_19", "scm-bid-formplugin"), "enrolldeadline");
        date.put(ResManager.loadKDString("邀请函确认截止时间", "BidprojectadjustEdit_21", "scm-bid-formplugin"), "invitationdeadline");
        date.put(ResManager.loadKDString("设计图纸完成日期", "BidprojectadjustEdit_73", "scm-bid-formplugin"), "designdrawingenddate");
        date.put(ResManager.loadKDString("入围完成日期", "BidprojectadjustEdit_20", "scm-bid-formplugin"), "supplierinvienddate");
        date.put(ResManager.loadKDString("技术标编制完成日期", "BidprojectadjustEdit_22", "scm-bid-formplugin"), "technicaldocenddate");
        date.put(ResManager.loadKDString("商务标编制完成日期", "BidprojectadjustEdit_23", "scm-bid-formplugin"), "commercialdocenddate");
        date.put(ResManager.loadKDString("发标日期", "BidprojectadjustEdit_24", "scm-bid-formplugin"), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25", "scm-bid-formplugin"), "answerquestiontime");
        date.put(ResManager.loadKDString("答疑完成日期", "BidprojectadjustEdit_26", "scm-bid-formplugin"), "answercomplete");
        date.put(ResManager.loadKDString("招标交底完成日期", "BidprojectadjustEdit_27", "scm-bid-formplugin"), "clarificaitondate");
        date.put(ResManager.loadKDString("标底编制完成日期", "BidprojectadjustEdit_28", "scm-bid-formplugin"), "bidbottommakedate");
        date.put(ResManager.loadKDString("截标开标时间", "BidprojectadjustEdit_29", "scm-bid-formplugin"), "bidopendeadline");
        date.put(ResManager.loadKDString("评标日期", "BidprojectadjustEdit_30", "scm-bid-formplugin"), "bidevaluationdate");
        date.put(ResManager.loadKDString("商务谈判日期", "BidprojectadjustEdit_31", "scm-bid-formplugin"), "bidbustalkdate");
        date.put(ResManager.loadKDString("定标日期", "BidprojectadjustEdit_32", "scm-bid-formplugin"), "biddecisiondate");
        date.put(ResManager.loadKDString("进场日期", "BidprojectadjustEdit_33", "scm-bid-formplugin"), "approachdate");

        // Planned-wording labels for the same milestones. Most map to fields already named above,
        // and the opening-time and return-deadline labels add bidopentime, techopenbidtime,
        // busopenbidtime, busbackbidtime and techbackbidtime.
        date.put(ResManager.loadKDString("计划供方入围完成日期", "BidProjectDateEnum_2", "scm-bid-formplugin"), "supplierinvienddate");
        date.put(ResManager.loadKDString("计划技术标编制完成日期", "BidProjectDateEnum_3", "scm-bid-formplugin"), "technicaldocenddate");
        date.put(ResManager.loadKDString("计划商务标编制完成日期", "BidProjectDateEnum_4", "scm-bid-formplugin"), "commercialdocenddate");
        date.put(ResManager.loadKDString("计划发标完成日期", "BidProjectDateEnum_5", "scm-bid-formplugin"), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25", "scm-bid-formplugin"), "answerquestiontime");
        date.put(ResManager.loadKDString("计划答疑完成日期", "BidProjectDateEnum_7", "scm-bid-formplugin"), "answercomplete");
        date.put(ResManager.loadKDString("计划招标交底完成日期", "BidProjectDateEnum_14", "scm-bid-formplugin"), "clarificaitondate");
        date.put(ResManager.loadKDString("计划标底编制完成日期", "BidProjectDateEnum_13", "scm-bid-formplugin"), "bidbottommakedate");
        date.put(ResManager.loadKDString("开标时间", "BidProjectDateEnum_17", "scm-bid-formplugin"), "bidopentime");
        date.put(ResManager.loadKDString("技术标开标时间", "BidProjectDateEnum_18", "scm-bid-formplugin"), "techopenbidtime");
        date.put(ResManager.loadKDString("商务标开标时间", "BidProjectDateEnum_19", "scm-bid-formplugin"), "busopenbidtime");
        date.put(ResManager.loadKDString("计划评标完成日期", "BidProjectDateEnum_9", "scm-bid-formplugin"), "bidevaluationdate");
        date.put(ResManager.loadKDString("计划商务谈判完成日期", "BidProjectDateEnum_10", "scm-bid-formplugin"), "bidbustalkdate");
        date.put(ResManager.loadKDString("计划定标完成日期", "BidProjectDateEnum_11", "scm-bid-formplugin"), "biddecisiondate");
        date.put(ResManager.loadKDString("计划进场完成日期", "BidProjectDateEnum_12", "scm-bid-formplugin"), "approachdate");
        // The return-deadline label is bound to bidopendeadline, the same field as the bid-closing
        // label in the first block, so either wording moves that field.
        date.put(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin"), "bidopendeadline");
        date.put(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_43", "scm-bid-opplugin"), "busbackbidtime");
        date.put(ResManager.loadKDString("技术回标截止时间", "AdjustmentrecordOperationServicePlugin_44", "scm-bid-opplugin"), "techbackbidtime");

        /**
         * 业务环节状态
         */
        map.put(ResManager.loadKDString("招标立项", "AdjustmentrecordOperationServicePlugin_15", "scm-bid-opplugin"), "01");
        // Codes run from 01 to 19 in label order. They are stored as strings, so the leading zero
        // survives in the comma-joined respbusiness value.
        map.put(ResManager.loadKDString("入围邀请", "AdjustmentrecordOperationServicePlugin_16", "scm-bid-opplugin"), "02");
        map.put(ResManager.loadKDString("技术标编制", "AdjustmentrecordOperationServicePlugin_17", "scm-bid-opplugin"), "03");
        map.put(ResManager.loadKDString("商务标编制", "AdjustmentrecordOperationServicePlugin_18", "scm-bid-opplugin"), "04");
        map.put(ResManager.loadKDString("发标", "AdjustmentrecordOperationServicePlugin_19", "scm-bid-opplugin"), "05");
        map.put(ResManager.loadKDString("开标", "AdjustmentrecordOperationServicePlugin_20", "scm-bid-opplugin"), "06");
        map.put(ResManager.loadKDString("评标", "AdjustmentrecordOperationServicePlugin_21", "scm-bid-opplugin"), "07");
        map.put(ResManager.loadKDString("定标", "AdjustmentrecordOperationServicePlugin_22", "scm-bid-opplugin"), "08");
        map.put(ResManager.loadKDString("标书编制", "AdjustmentrecordOperationServicePlugin_23", "scm-bid-opplugin"), "09");
        map.put(ResManager.loadKDString("答疑", "AdjustmentrecordOperationServicePlugin_24", "scm-bid-opplugin"), "10");
        map.put(ResManager.loadKDString("技术标开标", "AdjustmentrecordOperationServicePlugin_25", "scm-bid-opplugin"), "11");
        map.put(ResManager.loadKDString("商务标开标", "AdjustmentrecordOperationServicePlugin_26", "scm-bid-opplugin"), "12");
        map.put(ResManager.loadKDString("技术标评标", "AdjustmentrecordOperationServicePlugin_27", "scm-bid-opplugin"), "13");
        map.put(ResManager.loadKDString("商务标评标", "AdjustmentrecordOperationServicePlugin_28", "scm-bid-opplugin"), "14");
        map.put(ResManager.loadKDString("商务谈判", "AdjustmentrecordOperationServicePlugin_29", "scm-bid-opplugin"), "15");
        map.put(ResManager.loadKDString("缴费", "AdjustmentrecordOperationServicePlugin_30", "scm-bid-opplugin"), "16");
        map.put(ResManager.loadKDString("智能清标", "AdjustmentrecordOperationServicePlugin_31", "scm-bid-opplugin"), "17");
        map.put(ResManager.loadKDString("招标交底", "AdjustmentrecordOperationServicePlugin_32", "scm-bid-opplugin"), "18");
        map.put(ResManager.loadKDString("标底编制", "AdjustmentrecordOperationServicePlugin_33", "scm-bid-opplugin"), "19");
    }

    /**
     * Registers a validator that acts only on the submitaudit key; every other operation key
     * passes with no message.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                String key = this.getOperateKey();
                if ("submitaudit".equals(key)) {
                    // Takes the text before the first underscore of the entity key as the app id,
                    // so a key like abc_adjustmentrecord yields abc and the workflow check runs
                    // against abc_adjustmentrecord.
                    String appId = getEntityKey().split("_")[0];
                    String formId = appId + "_adjustmentrecord";
                    if (ReWfUtil.hasEableProcess(formId)) {
                        // The message is attached to the first selected record only, not to each
                        // record in the batch.
                        addErrorMessage(dataEntities[0], ResManager.loadKDString("已启用工作流时不允许操作提交并审核按钮", "BidprojectadjustEdit_20", "scm-bid-opplugin"));
                    }
                }
            }
        });
    }

    /**
     * Acts only for audit and submitaudit. For each selected record it reloads the stored
     * adjustment record by primary key instead of using the in-flight entity, so the write-back
     * reads the persisted plan, group and basic entries.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // appId prefixes every entity name used below: adjustmentrecord, project, answerquestion,
        // clarificaiton and bottom_make.
        String appId = this.billEntityType.getAppId();
        /** 处理标段调整 */

        if (key.equals("audit") || key.equals("submitaudit")) {
            for (DynamicObject dataEntity : dataEntities) {
                Object pkValue = dataEntity.getPkValue();
                DynamicObject adjustmentrecord = BusinessDataServiceHelper.loadSingle(pkValue, appId + "_adjustmentrecord");
                // The project reference is used twice: its id loads the full project here and is
                // reused below as pkValues to filter the downstream documents.
                DynamicObject projectId = adjustmentrecord.getDynamicObject("projectid");
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId.getLong("id"), appId + "_project");
                // Both entry collections belong to the loaded project, so the adds and removals
                // made by the group helpers edit the same project object that is saved further
                // down.
                DynamicObjectCollection memberentitycoll = project.getDynamicObjectCollection("memberentity");
                DynamicObjectCollection leaderentitycoll = project.getDynamicObjectCollection("memberleaderentity");
                // The plan rows are read twice: setDate uses them for the project and the publish
                // and open documents, and the loop below uses them for the downstream deadlines.
                DynamicObjectCollection biddingplancoll = adjustmentrecord.getDynamicObjectCollection("biddingplan");
                //审核通过后，更新项目里面计划日期的字段的值
                setDate(project, biddingplancoll);

                //处理标段调整单的招标小组这一页签
                DynamicObjectCollection biddinggroupcoll = adjustmentrecord.getDynamicObjectCollection("biddinggroup");
                // The entry types come from the project's metadata so that newAdditional can
                // create rows of the right type for the member or the leader collection.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(appId + "_project");
                EntityType memberentity = mainType.getAllEntities().get("memberentity");
                EntityType leaderentity = mainType.getAllEntities().get("memberleaderentity");

                // Group rows are replayed in collection order. A row added by newAdditional keeps
                // id 0, so a later modify or remove row in the same record skips it.
                for (DynamicObject biddinggroup : biddinggroupcoll) {
                    //拿到isleader的值，去判断是从哪个页签取值的
                    String isleader = biddinggroup.getString("isleader");
                    // An isleader of 1 sends the row to the leader entries; any other value, null
                    // included, goes to the member entries.
                    if ("1".equals(isleader)) {
                        //用来控制领导的变更
                        setProjectOfLeader(adjustmentrecord, project, leaderentitycoll, leaderentity, biddinggroup);
                    } else {
                        //处理项目的招标小组
                        setProject(adjustmentrecord, project, memberentitycoll, memberentity, biddinggroup);
                    }
                }
                // Basic entries are applied last, just before the single save that persists the
                // date, group and supplier-group changes together.
                updateBasicBidProject(appId, adjustmentrecord, project);

                // The project is saved here, before the downstream write-back. Any later change to
                // it, such as currentstep in the answer-question branch, needs its own
                // SaveServiceHelper.update.
                SaveServiceHelper.save(new DynamicObject[] {project});
                /************* 审核通过后 ，回写文件发售的公告时间 和 邀请函确认截止时间 *******************/
                long pkValues = projectId.getLong("id");
                //判断是否有文件发售公告 若没有直接跳过即可
                String billStatus = annocumentService.getBillStatus(pkValues, "bidproject");
                DynamicObject invitation = supplierInvitationService.getInvitationByProjectId(pkValues);
                // These start as null. Null after the loop means no plan row supplied that
                // deadline or the last such row was empty, and the matching write-back is then
                // skipped.
                Date enrolldeadline = null, invitationdeadline = null, answerquestiontime = null, clarificaitondate = null, bidbottommakedate = null;
                // Deadlines carry a full timestamp. The clarification and bottom-make dates are
                // date-only and parse to the start of that day, whereas setDate passes those dates
                // through DateUtils.endOfDay for the project.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

                // When several rows carry the same label, the last one wins, and a later empty row
                // clears an earlier value back to null. A row whose time fails to parse is logged
                // and leaves its variable unchanged.
                for (int i = 0; i < biddingplancoll.size(); i++) {
                    String temporalarrangement = biddingplancoll.get(i).getString("temporalarrangement"); // 临时安排
                    String aftertime = biddingplancoll.get(i).getString("aftertime"); // 调整后的时间
                    // The labels are compared with this plugin's own resource strings, not with
                    // the date map, so only these five labels feed the downstream documents.
                    try {
                        // 把调整后的时间拿出来
                        if (temporalarrangement.equals(ResManager.loadKDString("投标报名截止时间", "AdjustmentrecordOperationServicePlugin_0", "scm-bid-opplugin"))) {
                            if (aftertime != null && !aftertime.equals("")) {
                                enrolldeadline = sdf.parse(aftertime);
                            } else {
                                enrolldeadline = null;
                            }

                        } else if (temporalarrangement.equals(ResManager.loadKDString("邀请函确认截止时间", "AdjustmentrecordOperationServicePlugin_2", "scm-bid-opplugin"))) {
                            if (aftertime != null && !aftertime.equals("")) {
                                invitationdeadline = sdf.parse(aftertime);
                            } else {
                                invitationdeadline = null;
                            }

                        } else if (temporalarrangement.equals(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin"))) {
                            if (aftertime != null && !aftertime.equals("")) {
                                answerquestiontime = sdf.parse(aftertime);
                            } else {
                                answerquestiontime = null;
                            }
                        } else if (temporalarrangement.equals(ResManager.loadKDString("招标交底完成日期", "AdjustmentrecordOperationServicePlugin_8", "scm-bid-opplugin"))) {
                            if (aftertime != null && !aftertime.equals("")) {
                                clarificaitondate = sdfDate.parse(aftertime);
                            } else {
                                clarificaitondate = null;
                            }
                        } else if (temporalarrangement.equals(ResManager.loadKDString("标底编制完成日期", "AdjustmentrecordOperationServicePlugin_9", "scm-bid-opplugin"))) {
                            if (aftertime != null && !aftertime.equals("")) {
                                bidbottommakedate = sdfDate.parse(aftertime);
                            } else {
                                bidbottommakedate = null;
                            }
                        }
                    } catch (ParseException e1) {
                        LOG.error(e1.getMessage(), e1);
                    }
                }

                // Both an existing announcement and a non-null enrolment deadline are required, so
                // clearing the deadline in the adjustment leaves the announcement's date as it
                // was.
                if (billStatus != null && enrolldeadline != null) {
                    annocumentService.changeAnnoComAndDate(pkValues, "bidproject", enrolldeadline);    // 文件发售截止日期字段
                }

                // 邀请函不为空 回写
                if (invitation != null && invitationdeadline != null) {
                    // Applied only when getInvitationByProjectId above found an invitation for the
                    // project.
                    supplierInvitationService.changeInvitationDeadLine(pkValues, invitationdeadline);
                }

                // Every answer-question bill of the project gets the new deadline, whatever its
                // status.
                if (answerquestiontime != null) {

                    QFilter qFilter = new QFilter("bidproject.id", "=", pkValues);
                    DynamicObject[] answerquestioncoll = BusinessDataServiceHelper.load(appId + "_answerquestion", "answerquestiondeadline,billstatus", qFilter.toArray());
                    Date now = new Date();
                    for (int i = 0; i < answerquestioncoll.length; i++) {
                        answerquestioncoll[i].set("answerquestiondeadline", answerquestiontime);
                        // 如果答疑处于执行状态，并且截止日期大于当前日期，则改为进行中
                        String billstatus = answerquestioncoll[i].getString("billstatus");
                        // A bill in status E whose new deadline is still in the future is reopened
                        // to Q, and the project's currentstep is set to the answer-question step.
                        // For example, E with a deadline tomorrow becomes Q, while a deadline
                        // already past leaves E. The project is updated once per reopened bill
                        // because it was already saved above.
                        if (billstatus.equals("E") && answerquestiontime.compareTo(now) > 0) {
                            answerquestioncoll[i].set("billstatus", "Q");
                            project.set("currentstep", ",BidAnswerQuestion,");
                            SaveServiceHelper.update(new DynamicObject[] {project});
                        }
                        // Each bill is saved on its own inside the loop, whether or not its status
                        // changed.
                        SaveServiceHelper.save(new DynamicObject[] {answerquestioncoll[i]});
                    }

                }

                // 处理招标交底时间
                if (clarificaitondate != null) {
                    // Loads only clarificaitontime for the project's clarification bills and
                    // overwrites it on each; the whole array is then saved in one call.
                    DynamicObject[] bid_clarificaitonArray = BusinessDataServiceHelper.load(appId + "_clarificaiton", //招标交底实体
                            "clarificaitontime", new QFilter[] {new QFilter("bidproject", "=", pkValues)});
                    // When no bills are found, the save is skipped.
                    if (bid_clarificaitonArray != null && bid_clarificaitonArray.length > 0) {
                        for (DynamicObject bid_clarificaiton : bid_clarificaitonArray) {
                            bid_clarificaiton.set("clarificaitontime", clarificaitondate);
                        }
                        SaveServiceHelper.save(bid_clarificaitonArray);
                    }
                }

                // 处理标底编制完成日期
                if (bidbottommakedate != null) {
                    // Uses the same pattern as the clarification bills, applied to the bottom-make
                    // bills and their bidbottommakedate.
                    DynamicObject[] bidbottommakeArray = BusinessDataServiceHelper.load(appId + "_bottom_make", //标底编制实体
                            "bidbottommakedate", new QFilter[] {new QFilter("bidproject", "=", pkValues)});
                    if (bidbottommakeArray != null && bidbottommakeArray.length > 0) {
                        for (DynamicObject bidbottommake : bidbottommakeArray) {
                            bidbottommake.set("bidbottommakedate", bidbottommakedate);
                        }
                        SaveServiceHelper.save(bidbottommakeArray);
                    }
                }

            }

        }
    }

    /**
     * Replays one member-group change row on the project's member entries. A changetype of 0 adds
     * a row via newAdditional, and 1 modifies either the project contact details or a matching
     * member. Any other value removes the members whose user matches relationid. The entity-type
     * argument is used only for adds.
     */
    public void setProject(DynamicObject adjustmentrecord, DynamicObject project,
                           DynamicObjectCollection memberentitycoll, EntityType memberentity, DynamicObject biddinggroup) {
        String changetype = biddinggroup.getString("changetype");
        String content = biddinggroup.getString("content");
        Object relationId = biddinggroup.get("relationid");
        if (changetype.equals("0")) {
            newAdditional(memberentitycoll, memberentity, content, relationId);
        } else if (changetype.equals("1")) {
            // The first five characters (fifteen when the request language is neither zh_CN nor
            // zh_TW) are compared with the contact label to tell a contact change from a member
            // change. content must be at least that long.
            String contents = content.substring(0, 5);
            Lang lang = RequestContext.get().getLang();
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                contents = content.substring(0, 15);
            }
            //修改招标联系人
            if (contents.equals(ResManager.loadKDString("招标联系人", "AdjustmentrecordOperationServicePlugin_34", "scm-bid-opplugin"))) {
                // message is comma-separated. Pieces 1 to 4 hold telephone, fax, address and
                // email, each with a one-character prefix that is dropped. A piece of exactly one
                // character means an empty value, so X555 stores 555 and X stores an empty string.
                // Piece 0 is not read.
                String message = adjustmentrecord.getString("message");
                String[] messagecoll = message.split(",");
                // The contact person id is looked up in bos_user, and the id that query returns is
                // stored in contact. When contactpersonid is null, contact keeps its current
                // value.
                Object contactpersonId = adjustmentrecord.get("contactpersonid");
                if (null != contactpersonId) {
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {new QFilter("id", "=", contactpersonId)});
                    project.set("contact", user.getLong("id"));
                }
                if (messagecoll[1].length() == 1) {
                    project.set("contacttel", "");
                } else {
                    project.set("contacttel", messagecoll[1].substring(1));
                }
                if (messagecoll[2].length() == 1) {
                    project.set("profax", "");
                } else {
                    project.set("profax", messagecoll[2].substring(1));
                }
                if (messagecoll[3].length() == 1) {
                    project.set("proaddress", "");
                } else {
                    project.set("proaddress", messagecoll[3].substring(1));
                }
                if (messagecoll[4].length() == 1) {
                    project.set("proemail", "");
                } else {
                    project.set("proemail", messagecoll[4].substring(1));
                }
            } else {
                // Only persisted members (id other than 0) whose user id equals relationid as text
                // are changed; when relationid is null, no member matches.
                for (DynamicObject memberentitys : memberentitycoll) {
                    long ids = memberentitys.getLong("id");
                    //id为0表示要新添加的那个招标小组的人员
                    if (ids == 0) {
                        continue;
                    }
                    DynamicObject user = memberentitys.getDynamicObject("user");
                    if (user != null && null != relationId) {
                        // The first matching rule applies. A business-change text updates the
                        // stages and possibly the director flag. A text holding both the change-to
                        // and the from-non markers makes the member a director. A text holding the
                        // no-longer marker clears the director flag.
                        boolean flag = user.getPkValue().toString().equals(relationId.toString());
                        //修改负责业务
                        if (flag && content.indexOf(ResManager.loadKDString("经办业务", "AdjustmentrecordOperationServicePlugin_35", "scm-bid-opplugin")) >= 0) {
                            // With a comma, the part before it carries the stage change and the
                            // part after it sets isdirector: true if that part contains the and-is
                            // marker, otherwise false. Without a comma only the stages change and
                            // isdirector keeps its value.
                            String[] split = content.split(",");
                            if (split.length > 1) {
                                setBusiness(split[0], memberentitys);
                                if (split[1].indexOf(ResManager.loadKDString("且为", "AdjustmentrecordOperationServicePlugin_36", "scm-bid-opplugin")) >= 0) {
                                    memberentitys.set("isdirector", "true");
                                } else {
                                    memberentitys.set("isdirector", "false");
                                }
                            } else {
                                setBusiness(content, memberentitys);
                            }

                        } else if (flag && content.indexOf(ResManager.loadKDString("改为", "AdjustmentrecordOperationServicePlugin_37", "scm-bid-opplugin")) >= 0
                                && content.indexOf(ResManager.loadKDString("由非", "AdjustmentrecordOperationServicePlugin_38", "scm-bid-opplugin")) >= 0) {
                            memberentitys.set("isdirector", "true");
                        } else if (flag && content.indexOf(ResManager.loadKDString("不再", "BidprojectadjustEdit_41", "scm-bid-opplugin")) >= 0) {
                            memberentitys.set("isdirector", "false");
                        }
                    }
                }
            }
        } else {
            // Removal walks by index and steps i back after each remove, so the element that
            // shifted into slot i is still checked. Rows whose primary key is 0 are never removed.
            for (int i = 0; i < memberentitycoll.size(); i++) {
                DynamicObject memberentitys = memberentitycoll.get(i);
                if (memberentitys != null) {
                    DynamicObject user = memberentitys.getDynamicObject("user");
                    if (user != null && null != memberentitys) {
                        if (Long.parseLong(memberentitys.getPkValue().toString()) != 0 && null != relationId) {
                            if (user.getPkValue().toString().equals(relationId.toString())) {
                                memberentitycoll.remove(i);
                                i--;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Follows the same steps as setProject on the leader entries: the user comes from userleader
     * and the flag is iswrite. The contact branch still writes to the project, so a contact change
     * reaches the project whichever tab the row came from.
     */
    public void setProjectOfLeader(DynamicObject adjustmentrecord, DynamicObject project,
                                   DynamicObjectCollection memberentitycoll, EntityType memberentity, DynamicObject biddinggroup) {
        String changetype = biddinggroup.getString("changetype");
        String content = biddinggroup.getString("content");
        Object relationId = biddinggroup.get("relationid");
        if (changetype.equals("0")) {
            newAdditional(memberentitycoll, memberentity, content, relationId);
        } else if (changetype.equals("1")) {
            String contents = content.substring(0, 5);
            Lang lang = RequestContext.get().getLang();
            if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                contents = content.substring(0, 15);
            }
            //修改招标联系人
            if (contents.equals(ResManager.loadKDString("招标联系人", "AdjustmentrecordOperationServicePlugin_34", "scm-bid-opplugin"))) {
                String message = adjustmentrecord.getString("message");
                String[] messagecoll = message.split(",");
                Object contactpersonId = adjustmentrecord.get("contactpersonid");
                if (null != contactpersonId) {
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {new QFilter("id", "=", contactpersonId)});
                    project.set("contact", user.getLong("id"));
                }
                if (messagecoll[1].length() == 1) {
                    project.set("contacttel", "");
                } else {
                    project.set("contacttel", messagecoll[1].substring(1));
                }
                if (messagecoll[2].length() == 1) {
                    project.set("profax", "");
                } else {
                    project.set("profax", messagecoll[2].substring(1));
                }
                if (messagecoll[3].length() == 1) {
                    project.set("proaddress", "");
                } else {
                    project.set("proaddress", messagecoll[3].substring(1));
                }
                if (messagecoll[4].length() == 1) {
                    project.set("proemail", "");
                } else {
                    project.set("proemail", messagecoll[4].substring(1));
                }
            } else {
                for (DynamicObject memberentitys : memberentitycoll) {
                    long ids = memberentitys.getLong("id");
                    //id为0表示要新添加的那个招标小组的人员
                    if (ids == 0) {
                        continue;
                    }
                    // Leader rows hold their user in userleader, so matching against relationid
                    // uses that field.
                    DynamicObject user = memberentitys.getDynamicObject("userleader");
                    if (user != null && null != relationId) {
                        boolean flag = user.getPkValue().toString().equals(relationId.toString());
                        //修改负责业务
                        if (flag && content.indexOf(ResManager.loadKDString("经办业务", "AdjustmentrecordOperationServicePlugin_35", "scm-bid-opplugin")) >= 0) {
                            String[] split = content.split(",");
                            if (split.length > 1) {
                                setBusiness(split[0], memberentitys);
                                if (split[1].indexOf(ResManager.loadKDString("且为", "AdjustmentrecordOperationServicePlugin_36", "scm-bid-opplugin")) >= 0) {
                                    memberentitys.set("iswrite", "true");
                                } else {
                                    memberentitys.set("iswrite", "false");
                                }
                            } else {
                                setBusiness(content, memberentitys);
                            }

                        } else if (flag && content.indexOf(ResManager.loadKDString("改为", "AdjustmentrecordOperationServicePlugin_37", "scm-bid-opplugin")) >= 0
                                && content.indexOf(ResManager.loadKDString("由非", "AdjustmentrecordOperationServicePlugin_38", "scm-bid-opplugin")) >= 0) {
                            memberentitys.set("iswrite", "true");
                        } else if (flag && content.indexOf(ResManager.loadKDString("不再", "BidprojectadjustEdit_41", "scm-bid-opplugin")) >= 0) {
                            memberentitys.set("iswrite", "false");
                        }
                    }
                }
            }
        } else {
            // Removal matches on userleader and steps the index back after each remove, as in
            // setProject.
            for (int i = 0; i < memberentitycoll.size(); i++) {
                DynamicObject memberentitys = memberentitycoll.get(i);
                if (memberentitys != null) {
                    DynamicObject user = memberentitys.getDynamicObject("userleader");
                    if (user != null && null != memberentitys) {
                        if (Long.parseLong(memberentitys.getPkValue().toString()) != 0 && null != relationId) {
                            if (user.getPkValue().toString().equals(relationId.toString())) {
                                memberentitycoll.remove(i);
                                i--;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Rewrites a member's or a leader's stage codes from a change text. It takes the text after
     * the change-to marker and turns each bracketed stage label into its code through map.
     */
    public void setBusiness(String content, DynamicObject memberentitys) {
        // 判断是项目小组还是领导小组的实体
        String name = memberentitys.getDataEntityType().getName();
        String respbusinessName = "";
        if ("memberleaderentity".equals(name)) {
            respbusinessName = "respbusinessleader";
        } else {
            respbusinessName = "respbusiness";
        }
        // Only the piece right after the first marker is read; any text before the marker is
        // ignored.
        String[] split1 = content.split(ResManager.loadKDString("变更为", "AdjustmentrecordOperationServicePlugin_39", "scm-bid-opplugin"));
        if (split1.length > 1) {
            // The text after the change marker is a run of bracketed stage labels. Splitting on
            // "][" leaves a leading "[" on the first piece and a trailing "]" on the last, and the
            // loop strips these before looking each label up in map. Example: "[发标][开标][评标]"
            // splits into "[发标", "开标", "评标]" and is stored as "05,06,07". A single label such as
            // "[评标]" has both brackets stripped.
            String[] respbusin = split1[1].split("\\]\\[");
            StringBuilder respbusingnew = new StringBuilder();
            if (respbusin.length > 1) {
                for (int i = 0; i < respbusin.length; i++) {
                    if (i == 0) {
                        respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                    } else if (i == respbusin.length - 1) {
                        respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                    } else {
                        respbusingnew.append(map.get(respbusin[i])).append(',');
                    }
                }
                memberentitys.set(respbusinessName, respbusingnew.toString());
            } else {
                memberentitys.set(respbusinessName, map.get(split1[1].substring(1, split1[1].length() - 1)));
            }
        } else {
            // With no change marker, the stage field is set to an empty string rather than left
            // unchanged.
            memberentitys.set(respbusinessName, "");
        }
    }

    /**
     * Builds a new entry row of the given type and appends it to the collection, filling user,
     * position, flag and stage codes from relationid and content. The row exists only in memory
     * until the caller saves the project.
     */
    public void newAdditional(DynamicObjectCollection memberentitycoll, EntityType memberentity, String content, Object relationId) {
        // 修改添加内容
        DynamicObject memberentitys = new DynamicObject(memberentity);
        // 判断是添加到项目小组还是领导小组的DynamicObject里面来
        String name = memberentity.getName();
        // Field names differ between the two entry types. The leader type uses userleader,
        // iswrite, respbusinessleader and positionleader, and the member type uses the plain
        // names.
        String userName = "", isdirectorName = "", respbusinessName = "", positionName = "";
        if ("memberleaderentity".equals(name)) {
            userName = "userleader";
            isdirectorName = "iswrite";
            respbusinessName = "respbusinessleader";
            positionName = "positionleader";
        } else {
            userName = "user";
            isdirectorName = "isdirector";
            respbusinessName = "respbusiness";
            positionName = "position";
        }
        String[] contents = content.split(",");
        int length = contents.length;
        // A null or zero relationid leaves the row without a user or a position. A non-null
        // relationid must be numeric text, since it is parsed with Long.parseLong.
        if (null != relationId && Long.parseLong(relationId.toString()) != 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(relationId, "bos_user");
            memberentitys.set(userName, user);
            if (null != user) {
                // Walks the user's post entries and uses the first one not flagged ispartjob as
                // the position, loading it from bos_userposition by that entry's key. If every
                // entry is part-time, the position stays empty.
                DynamicObjectCollection entryColl = user.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl) {
                    if (entry.getBoolean("ispartjob")) {
                        continue;
                    }
                    // 取第一个非兼职岗位
                    memberentitys.set(positionName, BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "bos_userposition"));
                    break;
                }
            }
        }

        // The number of comma-separated pieces chooses the case. One piece adds the row with only
        // user and position. Two pieces set either the flag or the stages, and three or more set
        // both.
        if (length > 1) {
            if (length == 2) {
                //经办业务或是否负责人
                if (contents[1].indexOf(ResManager.loadKDString("负责人", "AdjustmentrecordOperationServicePlugin_40", "scm-bid-opplugin")) >= 0) {
                    // When the second piece mentions the director label, only the flag is set and
                    // the stage field stays empty.
                    memberentitys.set(isdirectorName, "true");
                    memberentitycoll.add(memberentitys);
                } else {
                    // The second piece starts with a fixed-length prefix of five characters
                    // (sixteen outside zh_CN and zh_TW) before the bracketed labels. For example,
                    // a remainder of [发标][开标] is stored as 05,06, and a lone [评标] as 07.
                    String respbusiness = contents[1].substring(5);
                    BizLog.log("respbusiness=" + respbusiness);
                    Lang lang = RequestContext.get().getLang();
                    if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                        respbusiness = contents[1].substring(16);
                        BizLog.log("respbusiness=contents[1].substring(16)=" + respbusiness);
                    }
                    String[] respbusin = respbusiness.split("\\]\\[");
                    StringBuilder respbusingnew = new StringBuilder();
                    if (respbusin.length > 1) {
                        for (int i = 0; i < respbusin.length; i++) {
                            if (i == 0) {
                                respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                            } else if (i == respbusin.length - 1) {
                                respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                            } else {
                                respbusingnew.append(map.get(respbusin[i])).append(',');
                            }
                        }
                        memberentitys.set(respbusinessName, respbusingnew.toString());
                        memberentitycoll.add(memberentitys);
                    } else {
                        memberentitys.set(respbusinessName, map.get(respbusiness.substring(1, respbusiness.length() - 1)));
                        memberentitycoll.add(memberentitys);
                    }
                }
            } else {
                //经办业务且为负责人
                String respbusiness = contents[1].substring(5);
                // With three or more pieces, the stages always come from the second piece and the
                // row is always flagged; the third piece's text is not inspected.
                BizLog.log("respbusiness=" + respbusiness);
                Lang lang = RequestContext.get().getLang();
                if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    respbusiness = contents[1].substring(16);
                }
                String[] respbusin = respbusiness.split("\\]\\[");
                StringBuilder respbusingnew = new StringBuilder();
                if (respbusin.length > 1) {
                    for (int i = 0; i < respbusin.length; i++) {
                        if (i == 0) {
                            respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                        } else if (i == respbusin.length - 1) {
                            respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                        } else {
                            respbusingnew.append(map.get(respbusin[i])).append(',');
                        }
                    }
                    memberentitys.set(respbusinessName, respbusingnew.toString());
                    memberentitys.set(isdirectorName, "true");
                    memberentitycoll.add(memberentitys);
                } else {
                    memberentitys.set(respbusinessName, map.get(respbusiness.substring(1, respbusiness.length() - 1)));
                    memberentitys.set(isdirectorName, "true");
                    memberentitycoll.add(memberentitys);
                }

            }
        } else {
            //没有经办业务也没有负责人信息
            memberentitycoll.add(memberentitys);
        }

    }

    /**
     * Copies each adjusted plan time onto the project field named by the date map. It then pushes
     * the results to the project's current bid-publish documents and its active bid-opening
     * documents, loading and saving both before the caller saves the project.
     */
    public void setDate(DynamicObject project, DynamicObjectCollection biddingplancoll) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        // openTimeMap keeps the three opening times for the bid-opening records. publishTimeMap
        // keeps every timed label, storing null for a cleared one, so containsKey can later tell a
        // cleared label apart from one absent from the plan.
        Map<String, Date> openTimeMap = new HashMap<>(16);
        Map<String, Date> publishTimeMap = new HashMap<>(16);
        for (DynamicObject biddingplan : biddingplancoll) {
            String temporalarrangement = biddingplan.getString("temporalarrangement");
            String aftertime = biddingplan.getString("aftertime");
            try {
                //截止时间和开标时间按精确时间写入并缓存，其余日期取当天结束时间
                if (temporalarrangement.equals(ResManager.loadKDString("投标报名截止时间", "AdjustmentrecordOperationServicePlugin_0", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("截标开标时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("邀请函确认截止时间", "AdjustmentrecordOperationServicePlugin_2", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_43", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("技术回标截止时间", "AdjustmentrecordOperationServicePlugin_44", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"))
                        || temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"))) {
                    // A timed value must match yyyy-MM-dd HH:mm:ss. A date-only value fails to
                    // parse, is logged, and the row is skipped.
                    if (aftertime != null && !aftertime.equals("")) {
                        project.set(date.get(temporalarrangement), sdf.parse(aftertime));
                        // 记录调整后的时间，用于回写发售公告
                        publishTimeMap.put(temporalarrangement, sdf.parse(aftertime));
                        // 记录开标时间与商务标、技术标时间
                        if (temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin"))
                                || temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"))
                                || temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"))) {
                            openTimeMap.put(temporalarrangement, sdf.parse(aftertime));
                        }
                    } else {
                        // An empty value writes an empty string to the project field and null into
                        // the maps, so a cleared deadline is later written as null onto the
                        // publish and opening documents.
                        publishTimeMap.put(temporalarrangement, null);
                        project.set(date.get(temporalarrangement), "");
                        // 记录开标时间与商务标、技术标时间
                        if (temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin"))
                                || temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"))
                                || temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"))) {
                            openTimeMap.put(temporalarrangement, null);
                        }
                    }
                } else {
                    // Untimed labels parse as yyyy-MM-dd and are stored on the project through
                    // DateUtils.endOfDay.
                    if (aftertime != null && !aftertime.equals("")) {
                        project.set(date.get(temporalarrangement), DateUtils.endOfDay(sd.parse(aftertime)));
                    } else {
                        project.set(date.get(temporalarrangement), "");
                    }
                }
            } catch (ParseException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
        // Loads only publish documents whose isnewbill is '1', reading just the two plan fields.
        DynamicObject[] bid_publishes = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), //发售公告实体
                "plananswerquestiontime,planbidopendeadline", new QFilter[] {
                        new QFilter("bidproject", "=", project.getPkValue()), new QFilter("isnewbill", "=", '1')});
        // Each plan field changes only when the plan carried that label. A label present with an
        // empty value writes null, and a missing label leaves the field as it was.
        for (DynamicObject bid_publish : bid_publishes) {
            // 更新回标截止时间为调整后的时间
            if (publishTimeMap.containsKey(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin"))) {
                Date planbidopendeadline = publishTimeMap.get(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin"));
                bid_publish.set("planbidopendeadline", planbidopendeadline);
            }
            // 更新答疑截止时间为调整后的时间
            if (publishTimeMap.containsKey(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin"))) {
                Date answerquestiontime = publishTimeMap.get(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin"));
                bid_publish.set("plananswerquestiontime", answerquestiontime);
            }
        }
        // The whole array is saved, including documents whose fields were not touched.
        SaveServiceHelper.save(bid_publishes);

        // 处理 开标时间 技术标开标时间 商务标开标时间
        DynamicObject[] bidopens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()), //开标登记实体
                "bidopentime,techopenbidtime,busopenbidtime,lbidopentime,ltechopenbidtime,lbusopenbidtime,opentype",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "not in", new String[] {"X", "XX"})});
        // With no active opening record the method returns here; by this point the publish
        // documents are already saved.
        if (bidopens == null || bidopens.length == 0) {
            return;
        }
        // The opening type picks the source time. MULTI writes the general opening time to all six
        // fields. TECHNICAL writes the technical time to the overall, technical and l-prefixed
        // copies, and any other type uses the business time the same way. A label missing from the
        // plan yields null from openTimeMap, and that null is written.
        for (DynamicObject bidopen : bidopens) {
            String opentype = bidopen.getString("opentype");//开标类型
            Date openTime = openTimeMap.get(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin"));
            Date techOpenTime = openTimeMap.get(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_79", "scm-bid-formplugin"));
            Date busOpenTime = openTimeMap.get(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_81", "scm-bid-formplugin"));
            if ("MULTI".equals(opentype)) {
                bidopen.set("bidopentime", openTime);
                bidopen.set("techopenbidtime", openTime);
                bidopen.set("busopenbidtime", openTime);
                bidopen.set("lbidopentime", openTime);
                bidopen.set("ltechopenbidtime", openTime);
                bidopen.set("lbusopenbidtime", openTime);
            }// 开标类型：技术标
            else if ("TECHNICAL".equals(opentype)) {
                bidopen.set("bidopentime", techOpenTime);
                bidopen.set("techopenbidtime", techOpenTime);
                bidopen.set("lbidopentime", techOpenTime);
                bidopen.set("ltechopenbidtime", techOpenTime);
            }// 开标类型：商务标
            else {
                bidopen.set("bidopentime", busOpenTime);
                bidopen.set("busopenbidtime", busOpenTime);
                bidopen.set("lbidopentime", busOpenTime);
                bidopen.set("lbusopenbidtime", busOpenTime);
            }
        }
        // All opening records are saved in one call.
        SaveServiceHelper.save(bidopens);
    }

    /**
     * 更新采购项目的基本信息
     *
     * @param appId
     * @param adjustmentrecord
     * @param bidProject
     */
    public void updateBasicBidProject(String appId, DynamicObject adjustmentrecord,
                                      DynamicObject bidProject) {
        // Copies the supplier grouping from the adjustment's basic entries onto the project; the
        // change applies only when appId is rebm.
        DynamicObjectCollection basicEntryCol = adjustmentrecord.getDynamicObjectCollection("basicentry");
        Map<String, Object> basicMap = new HashMap<>();
        // Only entries with basictype 1 are read. If several exist, the suppliergroup of the last
        // one is used.
        for (DynamicObject basicEntry : basicEntryCol) {
            String basicType = basicEntry.getString("basictype");
            if ("1".equals(basicType)) {
                DynamicObjectCollection supplierGroup = basicEntry.getDynamicObjectCollection("suppliergroup");
                basicMap.put("supplierGroupChange", supplierGroup);
            }
        }
        DynamicObjectCollection supplierGroupChange = (DynamicObjectCollection) basicMap.get("supplierGroupChange");
        //供方组队改变
        if ("rebm".equals(appId) && basicMap.get("supplierGroupChange") != null) {
            //更新项目上面的供方组队的信息
            DynamicObjectCollection bidProjectSupplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
            // With no such entry the project is untouched. Otherwise the existing grouping is
            // cleared before the new rows are added, so an empty grouping in the adjustment
            // empties the project's grouping.
            bidProjectSupplierGroupCol.clear();
            for (DynamicObject supplierGroup : supplierGroupChange) {
                DynamicObject baseData = supplierGroup.getDynamicObject("fbasedataid");
                // Source rows without fbasedataid are dropped instead of being copied as blank
                // rows.
                if (baseData != null) {
                    DynamicObject bidProjectSupplierGroup = bidProjectSupplierGroupCol.addNew();
                    bidProjectSupplierGroup.set("fbasedataid", baseData);
                }
            }
        }
    }

}
