/*
 * Checks re-back-bid bills before they are saved, submitted, audited or unaudited. validate picks
 * the check set by operation key. Save, submit and audit check bill number uniqueness within the
 * bid project, deadlines against the current time, and that at least one supplier is flagged.
 * Unaudit is refused when a flagged supplier already bid or withdrew in the source bid-open bill,
 * when ReBackBidUtil reports supplier invitation or bid publish bills in process, or when the
 * source bid-open bill's status is not "D". The unaudit helpers share the source bid-open id and
 * "section name@@@supplier id" key strings.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * 重新回标单，校验器
 */
class BidReBackBidValidator extends AbstractValidator {

    /**
     * Prefix for entity names such as appId + "_rebackbid" and appId + "_bidopen", so one
     * validator class can serve different applications.
     */
    private final String appId;

    public BidReBackBidValidator(String appId) {
        this.appId = appId;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Any other operation key gets no checks at all.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            this.saveOperateValidator(dataEntities);
        } else if ("unaudit".equals(operateKey)) {
            this.unAuditOperateValidator(dataEntities);
        }


    }

    /**
     * 保存、提交、审核 校验
     * 1. 单据编号不得重复
     * 2. 回标截止时间不得早于当前时间
     * 3. 需重新回标的供应商不得为空
     * 4. 答疑截止时间不得早于当前时间，且不得晚于回标截止时间
     *
     * @param dataEntities 实体
     */
    protected void saveOperateValidator(ExtendedDataEntity[] dataEntities) {
        // Each entity is checked on its own; a return inside the lambda ends checks only for the
        // current entity, so this method adds at most one error per entity.
        Arrays.asList(dataEntities).forEach(data -> {
            DynamicObject dataEntity = data.getDataEntity();
            String billno = dataEntity.getString("billno");
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            // The bill's own id is excluded so re-saving a stored bill does not match itself;
            // uniqueness is per bid project, so the same number under another project passes.
            boolean exists = QueryServiceHelper.exists(appId + "_rebackbid",
                    new QFilter[]{new QFilter("bidproject", "=", bidProjectId), new QFilter("billno", "=", billno),
                            new QFilter("id", "!=", dataEntity.getLong("id"))});
            if (exists) {
                this.addErrorMessage(data, ResManager.loadKDString("单据编号已存在。", "BidReBackBidValidator_0",
                        "scm-bid-opplugin"));
                return;
            }
            //校验2：回标截止时间
            Date endTime = dataEntity.getDate("endtime");
            // A null end time passes here and also disables the later upper bound on the Q&A
            // deadline.
            if (endTime != null && endTime.before(new Date())) {
                this.addErrorMessage(data, ResManager.loadKDString("回标截止时间不得早于当前时间。", "BidReBackBidEdit_0",
                        "scm-bid-formplugin"));
                return;
            }
            //校验3：需重新回标的供应商不得为空
            DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
            // Ends true only if some supplier entry in any section has rebackbidflag set; empty
            // sections or entries leave it false and produce the error below.
            boolean flag = false;
            for (DynamicObject section : bidSection) {
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject entry : supplierEntry) {
                    // The value is overwritten on each entry, so the immediate break after a true
                    // value is what keeps it true; the outer break then leaves the section loop
                    // too.
                    flag = entry.getBoolean("rebackbidflag");
                    if (flag) {
                        break;
                    }

                }
                if (flag) {
                    break;
                }

            }
            if (!flag) {
                this.addErrorMessage(data, ResManager.loadKDString("未选择需要重新回标的供应商。", "BidReBackBidValidator_1",
                        "scm-bid-opplugin"));
                return;

            }

            //如果回标填写了答疑截止时间 答疑截止时间晚于回标截止时间 不允许保存提交
            boolean answerQuestionFlag = dataEntity.getBoolean("answerquestionflag");
            Date answerQuestionTime = dataEntity.getDate("answerquestiontime");
            // Both Q&A checks run only when the flag is on and a time is set. Example: end time
            // 10:00 and Q&A time 11:00 fails with _9; with now 08:00, a Q&A time of 09:00 passes
            // both.
            if (answerQuestionFlag && answerQuestionTime != null) {
                if (answerQuestionTime.before(new Date())) {
                    this.addErrorMessage(data, ResManager.loadKDString("答疑截止时间不能早于当前时间。",
                            "BidReBackBidValidator_8", "scm-bid-opplugin"));
                    return;
                }
                if (endTime != null && answerQuestionTime.after(endTime)) {
                    this.addErrorMessage(data, ResManager.loadKDString("答疑截止时间不能晚于投标截止时间。",
                            "BidReBackBidValidator_9", "scm-bid-opplugin"));
                    return;
                }

            }
        });
    }

    /**
     * 反审核操作校验
     * <p>
     * 1，需重新回标的供应商已回标
     * 2，需重新回标的供应商主动弃标
     * 3，有后续业务已经流转
     *
     * @param dataEntities 实体
     */
    protected void unAuditOperateValidator(ExtendedDataEntity[] dataEntities) {
        Arrays.asList(dataEntities).forEach(data -> {
            DynamicObject dataEntity = data.getDataEntity();
            // Read from the stored bill, not the edited entity; 0 means no source bid-open bill is
            // recorded.
            long createBidOpenId = this.getCreateOpenId(dataEntity);
            //获取需重新回标的供应商
            Set<String> needReBackBidSupplierSet = this.getNeedReBackBidSupplierSet(dataEntity);
            Map<String, Boolean> needReBackBidSupplierTenMap = this.isNeedReBackBidSupplierTen(dataEntity,
                    needReBackBidSupplierSet, createBidOpenId);
            // A null map (no source id, source bill not found, or source status "XX") skips the
            // supplier checks; an empty map means no flagged supplier matched.
            if (needReBackBidSupplierTenMap != null && !needReBackBidSupplierTenMap.isEmpty()) {
                Boolean alreadyTen = needReBackBidSupplierTenMap.get("alreadyTen");
                Boolean activeUnTen = needReBackBidSupplierTenMap.get("activeUnTen");
                // alreadyTen is tested first, so when both flags are set only the "already re-bid"
                // message is reported.
                if (alreadyTen != null && alreadyTen) {
                    this.addErrorMessage(data, ResManager.loadKDString("已有供应商重新回标，不允许反审核。",
                            "BidReBackBidValidator_5", "scm-bid-opplugin"));
                    return;

                } else if (activeUnTen != null && activeUnTen) {
                    this.addErrorMessage(data, ResManager.loadKDString("已有供应商主动弃标，不允许反审核。",
                            "BidReBackBidValidator_7", "scm-bid-opplugin"));
                    return;
                }
            }
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            //判断是否已做后续业务
            ReBackBidUtil reBackBidUtil = new ReBackBidUtil(this.getAppId());
            // Both follow-up bill types are queried with the same project-based common filters;
            // either one in process blocks unaudit.
            List<QFilter> invitationFilters = reBackBidUtil
                    .getFiltesByBillName(reBackBidUtil.getCommonFilters(bidProjectId), "_supplierinvitation");
            boolean isInviInProcess = reBackBidUtil
                    .getBillstatus(reBackBidUtil.getBillName("_supplierinvitation"), invitationFilters);
            List<QFilter> publishFilters = reBackBidUtil
                    .getFiltesByBillName(reBackBidUtil.getCommonFilters(bidProjectId), "_bidpublish");
            boolean ispublishInProcess = reBackBidUtil
                    .getBillstatus(reBackBidUtil.getBillName("_bidpublish"), publishFilters);
            if (isInviInProcess || ispublishInProcess) {
                this.addErrorMessage(data, ResManager.loadKDString("该单据已做后续业务，不允许反审核。",
                        "BidReBackBidValidator_6", "scm-bid-opplugin"));
                return;
            }
            // Runs only when a source id exists; a source bill that cannot be found adds no error,
            // and any status other than "D" blocks.
            if (createBidOpenId != 0) {
                DynamicObject bidopen = QueryServiceHelper
                        .queryOne(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "billstatus",
                                new QFilter[]{new QFilter("id", "=", createBidOpenId)});
                if (bidopen != null) {
                    String billstatus = bidopen.getString("billstatus");
                    if (!"D".equals(billstatus)) {
                        this.addErrorMessage(data, ResManager.loadKDString("该单据已做后续业务，不允许反审核。",
                                "BidReBackBidValidator_6", "scm-bid-opplugin"));
                        return;
                    }
                }
            }
        });

    }

    /**
     * 获取重新回标单的来源开标单ID
     *
     * @param dataEntity 实体
     * @return 来源开标单ID，不存在时为0
     */
    protected long getCreateOpenId(DynamicObject dataEntity) {
        // 0 is the sentinel for "no source", which getNeedReBackBidSupplierSet callers and
        // isNeedReBackBidSupplierTen rely on.
        long createOpenId = 0L;
        // The entity name comes from FormTypeConstants for this class rather than from appId, and
        // only createopenid is fetched.
        final DynamicObject reBackBid = QueryServiceHelper
                .queryOne(FormTypeConstants.getFormConstant("rebackbid", this.getClass()), "createopenid",
                        new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
        if (reBackBid != null) {
            createOpenId = reBackBid.getLong("createopenid");
        }

        return createOpenId;
    }

    /**
     * @return 应用ID
     */
    protected String getAppId() {
        return this.appId;
    }

    /**
     * 获取需要重新回标的供应商
     *
     * @param dataEntity 实体
     * @return 标段名称和需要重新回标的供应商 标段名称@@@供应商ID
     */
    protected Set<String> getNeedReBackBidSupplierSet(DynamicObject dataEntity) {
        //需要重新回标的供应商
        Set<String> needReBackBidSupplierSet = new HashSet<>(16);
        // Entries with no supplier or without rebackbidflag are skipped. Example key: section "A",
        // supplier id 1001 gives "A@@@1001"; two sections with the same name share keys.
        DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    boolean rebackFlag = entry.getBoolean("rebackbidflag");
                    if (rebackFlag) {
                        /**
                         * "标段名称@@@供应商ID"
                         */
                        needReBackBidSupplierSet.add(sectionName + "@@@" + supplier.getPkValue());
                    }
                }
            });


        });
        return needReBackBidSupplierSet;
    }

    /**
     * 判断需要重新回标的供应商在来源开标单中的状态
     * 1，需要重新回标的供应商已回标 alreadyTen =true
     * 2，需要重新回标的供应商主动弃标 activeUnTen=true
     *
     * @param dataEntity                  实体
     * @param needReBackBidSupplierSet    需要重新回标的供应商
     * @param createOpenId 来源开标单
     */
    protected Map<String, Boolean> isNeedReBackBidSupplierTen(DynamicObject dataEntity,
                                                              Set<String> needReBackBidSupplierSet, long createOpenId) {
        // No source bid-open bill means there is nothing to compare, so the caller skips these
        // checks.
        if (createOpenId == 0) {
            return null;
        }
        // Loads only the listed fields of the source bid-open bill by id; supplier_istender
        // appears twice in the list.
        DynamicObject bidopen = BusinessDataServiceHelper
                .loadSingle(this.appId + "_bidopen", String.join(",", "bidsection", "sectionname", "supplierentry",
                                "supplier", "supplier_istender", "supplier_istender", "billstatus", "untendertype"),
                        new QFilter[]{new QFilter("id", "=", createOpenId)});
        if (bidopen == null) {
            return null;
        }
        String billstatus = bidopen.getString("billstatus");
        // A source bill in status "XX" is treated the same as having no source.
        if ("XX".equals(billstatus)) {
            return null;
        }
        // Only true values are ever stored, so a missing key means false; if no flagged supplier
        // matches, the map stays empty.
        Map<String, Boolean> isNeedReBackBidSupplierTenMap = new HashMap<>(16);

        DynamicObjectCollection bidsection = bidopen.getDynamicObjectCollection("bidsection");
        bidsection.forEach(section -> {
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            // Every matching entry is examined, so one bid or one active withdrawal among many
            // flagged suppliers is enough to set the flag.
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier == null) {
                    return;
                }
                Object supplierId = supplier.getPkValue();
                // Matching uses section name plus supplier id, so a supplier flagged in one
                // section does not match the same supplier in another section.
                if (needReBackBidSupplierSet.contains(sectionName + "@@@" + supplierId)) {
                    // 需要重新回标的供应商已回标
                    boolean isTen = entry.getBoolean("supplier_istender");
                    String untendertype = entry.getString("untendertype");
                    if (isTen) {
                        isNeedReBackBidSupplierTenMap.put("alreadyTen", true);

                    }
                    //需要重新回标的供应商主动弃标
                    if ("0".equals(untendertype)) {
                        isNeedReBackBidSupplierTenMap.put("activeUnTen", true);
                    }
                }

            });


        });
        return isNeedReBackBidSupplierTenMap;
    }

}
