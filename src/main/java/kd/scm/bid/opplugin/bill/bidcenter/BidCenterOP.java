/*
 * Decides whether the current user may run a bid center operation on a tender project, and adds an
 * error message to the first selected entity when they may not. onPreparePropertys loads the bid
 * open type, org and entrusting org fields, and onAddValidators registers the inner validator that
 * reads them. The validator branches on the operation key. The project, online evaluation,
 * decision and bottom make keys have their own branches. After those, a generic step check runs
 * when getCheckStepByOpKey returns a step, covering step presence, business data, membership and
 * form permission. Each failing check adds one message and returns, so one call reports at most
 * one error.
 */
package kd.scm.bid.opplugin.bill.bidcenter;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

/**
 * @desc 招投标中心操作插件
 */
public class BidCenterOP extends AbstractOperationServicePlugIn{
	/**
	 * Resource project name passed to every ResManager.loadKDString call so the localized messages
	 * resolve.
	 */
	private static final String SCMC_BID_OPPLUGIN = "scm-bid-opplugin";

	/**
	 * Supplies project membership lookups, step containment and evaluation data for the validator;
	 * one instance is held per plugin.
	 */
	private IBidCenterService bidCenterService = new BidCenterServiceImpl();

	/**
	 * Fields added here are loaded onto the entities given to the validator: bidopentype drives
	 * the two-stage versus union rules, and org and entrustmentorgunit are read by
	 * checkOpPermission.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 注册需要使用到的数据属性字段到操作里面
		e.getFieldKeys().add("bidopentype");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("entrustmentorgunit");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// The validator runs for each operation this plugin is bound to, with the operation key
		// telling the branches apart.
		args.addValidator(new ValidatorBidCenter());
	}

	/**
	 * @desc 招标中心（招标项目单） 验证器
	 */
	private class ValidatorBidCenter extends AbstractValidator {
		/**
		 * @desc 验证器实现方法，验证失败时设置提示信息
		 */
		public void validate() {
			// 获取上下文信息对象
			RequestContext context = RequestContext.get();
			// Kept as a string: it is parsed to Long for the role lookup and compared as text with
			// expert primary keys.
			String userId = context.getUserId();
			// 获取操作key
			String key = getOperateKey();
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// Only the first selected entity is read, and every message is attached to it.
			ExtendedDataEntity de = dataEntities[0];
			DynamicObject entity = de.getDataEntity();
			Long bidProjectId = (Long)entity.getPkValue();
			String bidopentype = entity.getString("bidopentype"); 
			// Shared filter that matches child bills of this project by bidproject.id, reused by
			// most existence checks below.
			QFilter bidFilter = new QFilter("bidproject.id", "=", bidProjectId);
			// Form ids are resolved through FormTypeConstants using this plugin's runtime class.
			Class appClass = getClassFromApp();
			// Project key: holders of the admin role pass at once. Others need a membership record
			// with responsibility code "01" (the code getRespBusinessNo gives bid_project) and
			// operation permission on the project form.
			if (StringUtils.equals(key, "bidproject")) {
				// 查询是否具备业务主管角色
				Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
				boolean isAdmin = roles.contains(getBidAdminRoleID()); 
				if(!isAdmin){
					DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, "01");
					if(permissionMember == null) {
						addErrorMessage(de, ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterOP_0", SCMC_BID_OPPLUGIN, new Object[0]));
						return;
					}
					
					// Permission code and failure tip are both looked up by operation key in
					// constant maps.
					String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
					boolean hasPermission = checkOpPermission(permisionCode, entity, FormTypeConstants.getFormConstant("project", appClass));
					if (!hasPermission) {
						String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
						addErrorMessage(de, tip);
						return;
					}
				}
			}
			
			// Online evaluation: without any online evaluation bill the operation always fails. An
			// OPEN or INVALID open bill with isonlineeval set gives the "not yet happened"
			// message; no such bill, or one without the flag, gives the "no online evaluation
			// step" message.
			if (StringUtils.equals(key, "onlineevaluation")) {
				String evalFormId = FormTypeConstants.getFormConstant("onlinebideval", appClass);
				boolean haveOnlineData = QueryServiceHelper.exists(evalFormId, new QFilter[] {bidFilter});
				if (!haveOnlineData) {
					// 验证是否 开标流程 不存在拆为2阶段 or 单阶段不存在在线评标
					// 需要是待评标状态，并且勾选'是否在线评标'是false
					QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())
							.or(new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal()));
					String openFormId = FormTypeConstants.getFormConstant("bidopen", appClass);
					String selectpro = "id,billstatus,isonlineeval";
					DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro,
							new QFilter[] { bidFilter, billStatusFilter });
					if (openData == null) {
						addErrorMessage(de, ResManager.loadKDString("当前选中的招标无在线评标环节，不允许操作。", "BidCenterOP_1",
								SCMC_BID_OPPLUGIN, new Object[0]));
						return;
					} else {
						if (openData.getBoolean("isonlineeval")) {
							addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生在线评标业务，不允许操作。", "BidCenterOP_2",
									SCMC_BID_OPPLUGIN, new Object[0]));
							return;
						} else {
							addErrorMessage(de, ResManager.loadKDString("当前选中的招标无在线评标环节，不允许操作。", "BidCenterOP_1",
									SCMC_BID_OPPLUGIN, new Object[0]));
							return;
						}
					}
				}
				
				
				// 查询是否具备业务主管角色
				Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
				boolean isAdmin = roles.contains(getBidAdminRoleID());
				if(!isAdmin){
					// 判断2阶段 or union 
					if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)){
					
						// 是否评标经办
						boolean haveCommCan = false;
						boolean haveTechCan = false;
						
						// 查询评标环节的项目成员
						DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, RespBusiness.BidEvaluation.getVal());
						if(permissionMember != null) {
							// 查询是否评标负责人
							boolean isdirector = permissionMember.getBoolean("isdirector");
							// Non-directors get rights from the codes contained in the
							// respbusiness string. For example, a string holding both evaluation
							// codes sets both flags, and one holding only the technical code sets
							// haveTechCan.
							if(!isdirector){
								// 查询业务职责是否具备商务和技术评标权限
								String respbusiness = permissionMember.getString("respbusiness");
								if(respbusiness.contains(RespBusiness.BusinessEval.getVal())&&respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
									haveCommCan = true;
									haveTechCan = true;
								}
								// 判断技术标
								else if(respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
									haveTechCan = true;
								}
								// 判断商务标
								else if(respbusiness.contains(RespBusiness.BusinessEval.getVal())) {
									haveCommCan = true;
								}
								
								// 查询是否具备综合评标权限
								DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(bidProjectId, FormTypeConstants.getFormConstant("project", appClass), "id,doctype");
								String doctype = project.getString("doctype");
								if(StringUtils.isNotEmpty(doctype) && doctype.equals("BUSSINESS") && respbusiness.contains(RespBusiness.BidEvaluation.getVal())) {
									haveCommCan = true;
								} 
							} else {
								// 评标负责人
								haveCommCan = true;
								haveTechCan = true;
							}
							
						}
						
						String openFormId = FormTypeConstants.getFormConstant("bidopen",appClass);
						String selectpro= "id,billstatus,isonlineeval,bidopen_proficient,bidopen_proficient.proficient,bidopen_proficient.proficient_technical,bidopen_proficient.proficient_commercial";
						QFilter typeQFilter = null;
						// Picks the open bill of the stage opened first: technical for
						// tech-business order, business for business-tech order. Any other open
						// type leaves typeQFilter null.
						if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)) {
							typeQFilter = new QFilter("opentype","=",BidOpenTypeEnum.TECHNICAL.getValue());
						} else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)) {
							typeQFilter = new QFilter("opentype","=",BidOpenTypeEnum.BUSSINESS.getValue());
						}
						// 需要加上过滤条件，商务关闭的在技术标没有关闭的情况下不应该被查询出来
						QFilter invalidFilter = new QFilter("billstatus", "!=", "XX");
						DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro, new QFilter[]{bidFilter,typeQFilter,invalidFilter});
								
						DynamicObjectCollection proficientRecos = openData.getDynamicObjectCollection("bidopen_proficient");
						// Finds the expert entry whose person key equals the current user. Entries
						// without a person are skipped, and the loop stops at the first match,
						// adding that entry's commercial and technical flags.
						for(DynamicObject proficientReco:proficientRecos){
							
							DynamicObject proficient  = proficientReco.getDynamicObject("proficient");
							DynamicObject proficientname = proficient.getDynamicObject("proficientname");
							if(proficientname == null) {
								continue;
							}
							String pkValue = proficientname.getPkValue().toString();
							if(!StringUtils.equals(pkValue, userId)){
								continue;
							}
							
							if(proficientReco.getBoolean("proficient_commercial")){
								haveCommCan = true;
							}
							if(proficientReco.getBoolean("proficient_technical")){
								haveTechCan = true;
							}
							break;
						}
						
						// 判断是否同时拥有权限
						boolean havePermisionAnd = haveCommCan&&haveTechCan;
						// 判断是否至少拥有其中一个权限
						boolean havePermisionOr = haveCommCan||haveTechCan;
						if(!havePermisionOr){
							addErrorMessage(de, ResManager.loadKDString("您不是当前立项的评标专家，无法查看。", "BidCenterOP_3", SCMC_BID_OPPLUGIN, new Object[0]));
							return;
						}
						// With both rights nothing more is checked. With one right, an online
						// evaluation bill of that type must exist.
						if(!havePermisionAnd) {
							// 根据现有权限，判断是否有对应的类型业务
							if(haveCommCan) {
								QFilter typeFilter = new QFilter("evaltype", "=", "BUSSINESS");
								boolean existCommCan = QueryServiceHelper.exists(evalFormId, new QFilter[] {bidFilter,typeFilter});
								if(!existCommCan) {
									// 不存在商务标业务
									addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务标在线评标业务，不允许操作。", "BidCenterOP_4", SCMC_BID_OPPLUGIN, new Object[0]));
									return;
								}
							}
							if(haveTechCan) {
								QFilter typeFilter = new QFilter("evaltype", "=", "TECHNICAL");
								boolean existTechCan = QueryServiceHelper.exists(evalFormId, new QFilter[] {bidFilter,typeFilter});
								if(!existTechCan) {
									// 不存在技术标业务
									addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生技术标在线评标业务，不允许操作。", "BidCenterOP_5", SCMC_BID_OPPLUGIN, new Object[0]));
									return;
								}
							}
						}
					} else {
						// 先从评标里查询当前用户
						DynamicObject permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, RespBusiness.BidEvaluation.getVal());
						if(permissionMember == null ) {
							// 从开标专家里头查找
							Boolean isProficient = Boolean.FALSE;
							// 查询开标专家
							String openFormId = FormTypeConstants.getFormConstant("bidopen",appClass);
							String selectpro= "id,billstatus,isonlineeval,bidopen_proficient,bidopen_proficient.proficient";
							// 需要加上过滤条件，商务关闭的在技术标没有关闭的情况下不应该被查询出来
							QFilter invalidFilter = new QFilter("billstatus", "!=", "XX");
							DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro, new QFilter[]{bidFilter,invalidFilter});
							DynamicObjectCollection proficientRecos = openData.getDynamicObjectCollection("bidopen_proficient");
							for(DynamicObject proficientReco:proficientRecos){
								
								DynamicObject proficient  = proficientReco.getDynamicObject("proficient");
								DynamicObject proficientname = proficient.getDynamicObject("proficientname");
								if(proficientname == null) {
									continue;
								}
								String pkValue = proficientname.getPkValue().toString();
								if(StringUtils.equals(pkValue, userId)){
									isProficient = Boolean.TRUE;
									break;
								}
							}
							
							// 如果未找到专家
							if(!isProficient){
								addErrorMessage(de, ResManager.loadKDString("您不是当前立项的评标专家，无法查看。", "BidCenterOP_3", SCMC_BID_OPPLUGIN, new Object[0]));
								return;
							}
						}
					}
					// Non-admins who passed the role or expert tests still need operation
					// permission on the online evaluation form.
					String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
					boolean hasPermission = checkOpPermission(permisionCode, entity, FormTypeConstants.getFormConstant("onlinebideval", appClass));
					if (!hasPermission) {
						String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
						addErrorMessage(de, tip);
						return;
					}
				}
			}
			
			// Decision: a decision bill that is not invalidated must exist, for admins too.
			// Because biddecision also maps to a step, the generic check below runs afterwards.
			if (StringUtils.equals(key, "biddecision")) {
				String decisionFormId = FormTypeConstants.getFormConstant("decision", appClass);
				// 验证是否存在对应业务
				QFilter bidStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
				boolean haveDecisionData = QueryServiceHelper.exists(decisionFormId, new QFilter[] {bidFilter,bidStatusFilter});
				if (!haveDecisionData) {
					addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生定标业务，不允许操作。", "BidCenterOP_6", SCMC_BID_OPPLUGIN, new Object[0]));
					return;
				}
			}
			
			// 标底编制的判断
			if (StringUtils.equals(key, "bidbottommake")) {
				// Bottom make: admins skip both the membership and the data check here. Non-admins
				// need code "19" (bid_bottom_make in getRespBusinessNo) and an existing bottom
				// make bill. The generic step check still follows.
				Set<String> bottomMakeRoles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
				boolean isBottomMakeAdmin = bottomMakeRoles.contains(getBidAdminRoleID());
				if(!isBottomMakeAdmin){
					DynamicObject bottomMakePermissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, "19");
					if(bottomMakePermissionMember == null) {
						addErrorMessage(de, ResManager.loadKDString("当前用户没有标底编制的业务经办权限，不允许查看。", "BidCenterOP_22", SCMC_BID_OPPLUGIN, new Object[0]));
						return;
					}
					String bidbottommake = FormTypeConstants.getFormConstant("bottom_make", appClass);
					boolean haveBottomMakeData = QueryServiceHelper.exists(bidbottommake, new QFilter[] {bidFilter});
					if (!haveBottomMakeData) {
						addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生标底编制业务，不允许操作。", "BidCenterOP_7", SCMC_BID_OPPLUGIN, new Object[0]));
						return;
					}
				}
			}
			
			// 如果是立项 则不需要
			BidStepEnum checkStep = getCheckStepByOpKey(key);
			if (checkStep != null) {
				// The project's configured steps must include this one; its alias fills the
				// messages below.
				boolean haveStep = bidCenterService.checkContainStep(bidProjectId, checkStep);
				
				String stepName = checkStep.getAlias();
				if (!haveStep) {
					addErrorMessage(de, String.format(ResManager.loadKDString("当前选中的招标无%s环节，不允许操作。", "BidCenterOP_8", SCMC_BID_OPPLUGIN, new Object[0]), stepName));
					return;
				}

				// 校验存不存在对应表单数据，不存在不让操作
				if(BidCenterConstant.checkOPKeyHaveFormId(key)){
					String formId = BidCenterConstant.getFormIdByOPKey(key, appClass);
					
					// 答疑有 2个表单 一个单据在流程中做了变更， 其余的是业务表单生成的单据
					// 需要  分别判断  在流程中的单据状态 或者 如果已经变更为普通单据 查看是否存在数据
					boolean isAnswer = StringUtils.equals("bidanswerquestion", key);
					// Answer question and business talk need special data rules; every other form
					// only needs one bill for the project.
					boolean isBustalk = StringUtils.equals("bidbustalk", key);
					if(isAnswer){
						String answerQuestionFormId = FormTypeConstants.getFormConstant("answerquestion", appClass);
						boolean haveAnswerData = QueryServiceHelper.exists(answerQuestionFormId,new QFilter[]{bidFilter});
						if (!haveAnswerData) {
							BizLog.log("dayi====8");
							addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生答疑业务，不允许操作。", "BidCenterOP_11", SCMC_BID_OPPLUGIN, new Object[0]));
							return;
						}
						// Loads one answer bill for the project. Status "Q" is accepted as is; any
						// other status also requires a record in the answer question reco form.
						DynamicObject answerData = BusinessDataServiceHelper.loadSingle(answerQuestionFormId, "billstatus",new QFilter[]{bidFilter});
						String billstatus = answerData.getString("billstatus");
						if(!"Q".equals(billstatus)){
							String answerquestRecoformId = FormTypeConstants.getFormConstant("answerquestion_reco", appClass);
							boolean haveAnswerDataReco = QueryServiceHelper.exists(answerquestRecoformId,new QFilter[]{bidFilter});
							if (!haveAnswerDataReco) {
								addErrorMessage(de, ResManager.loadKDString("当前环节不存在业务数据，无法查看。", "BidCenterOP_10", SCMC_BID_OPPLUGIN, new Object[0]));
								return;
							}
						}
					} else if(isBustalk){
						String bustalkFormId = FormTypeConstants.getFormConstant("bustalk", appClass);
						boolean haveBustalkData = QueryServiceHelper.exists(bustalkFormId,new QFilter[]{bidFilter});
						if (!haveBustalkData) {
							addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务谈判业务，不允许操作。", "BidCenterOP_12", SCMC_BID_OPPLUGIN, new Object[0]));
							return;
						}
						
						// With exactly one business talk bill in status "F", at least one of its
						// sections must list a supplier. With several bills, or any other status,
						// the existence check above is enough.
						DynamicObject[] bustalkDatas = BusinessDataServiceHelper.load(bustalkFormId, "billstatus,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier",new QFilter[]{bidFilter});
						if(bustalkDatas.length == 1){
							boolean haveData = false;
							DynamicObject bustalkOne = bustalkDatas[0];
							String billstatus = bustalkOne.getString("billstatus");
							if("F".equals(billstatus)){
								DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
								for(DynamicObject bidsection:bidsections){
									DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
									if(supplierentry.size()>0){
										haveData = true;
									}
								}
								if(!haveData){
									addErrorMessage(de, ResManager.loadKDString("当前环节不存在业务数据，无法查看。", "BidCenterOP_10", SCMC_BID_OPPLUGIN, new Object[0]));
									return;
								}
							}
						}
						
					} else {
						// Generic rule: at least one bill of the step's form must reference the
						// project.
						boolean haveData = QueryServiceHelper.exists(formId,new QFilter[]{bidFilter});
						if (!haveData) {
							addErrorMessage(de, String.format(ResManager.loadKDString("当前招标项尚未发生%s业务，不允许操作。", "BidCenterOP_13", SCMC_BID_OPPLUGIN, new Object[0]),stepName));
							return;
						}
					}
					
					// 校验权限 
					// 查询是否具备业务主管角色
					Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(userId));
					DynamicObject permissionMember = null;
					boolean isAdmin = roles.contains(getBidAdminRoleID());
					if(!isAdmin) {
						// Responsibility code comes from the form id; an unmapped form id yields
						// the literal "null" code.
						permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, getRespBusinessNo(formId));
						if(permissionMember == null) {
							// 验证权限
							addErrorMessage(de, String.format(ResManager.loadKDString("当前用户没有%s的业务经办权限，不允许查看。", "BidCenterOP_21", SCMC_BID_OPPLUGIN, new Object[0]),stepName));
							return;
						} else {
							// 评标针对2，3阶段规则处理
							// 判断2阶段 or union 
							if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
								// 查询是否评标负责人
								boolean isdirector = permissionMember.getBoolean("isdirector");
								if(!isdirector){
									// 查询业务职责内容
									String respbusiness = permissionMember.getString("respbusiness");
									// 开标单独处理规则
									boolean isOpen = StringUtils.equals("bidopen", key);
									// 如果有任意一个权限缺失把对应下来规则展示
									if(isOpen && (!(respbusiness.contains(RespBusiness.TechnicalOpen.getVal()))||!(respbusiness.contains(RespBusiness.BusinessOpen.getVal())))) {
										// 判断技术标
										if(respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
										// -- 技术标 监控商务标 -- 商务标开标后才允许查看
											if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)) {
												// bidFilter is reassigned with the opentype
												// condition, so the lookup returns only the
												// business-stage open bill.
												bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
												DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", appClass), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[]{bidFilter});
												if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
													addErrorMessage(de, ResManager.loadKDString("商务标开标尚未开标，不允许编辑技术标。", "BidCenterOP_17", SCMC_BID_OPPLUGIN, new Object[0]));
													return;
												}
											}
										} else {
											// 商务标 监控技术标 -- 技术标开标后才允许查看
											if(respbusiness.contains(RespBusiness.BusinessOpen.getVal()) && StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)) {
												bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
												DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", appClass), "opentype,billstatus,bidproject.id,bidproject.bidopentype", new QFilter[]{bidFilter});
												if (bidOpenCheck != null && !StringUtils.equals(BillStatusEnum.OPEN.getVal(), bidOpenCheck.getString("billstatus")) && !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))) {
													addErrorMessage(de, ResManager.loadKDString("技术标开标尚未开标，不允许编辑商务标。", "BidCenterOP_18", SCMC_BID_OPPLUGIN, new Object[0]));
													return;
												}
											}
										}
									}
									// 评标单独处理规则
									boolean isEval = StringUtils.equals("bidevaluation", key);
									// 如果有任意一个权限缺失把对应下来规则展示
									if(isEval && (!(respbusiness.contains(RespBusiness.BusinessEval.getVal()))||!(respbusiness.contains(RespBusiness.TechnicalEval.getVal())))) {
										if(respbusiness.contains(RespBusiness.TechnicalEval.getVal())) {
											if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidopentype)) {
												// 查询技术标评标数据
												DynamicObject techEvalData = bidCenterService.getTechEvalDataByBidId(bidProjectId, null);
												if(techEvalData == null ) {
													addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生技术标评标业务，不允许操作。", "BidCenterOP_19", SCMC_BID_OPPLUGIN, new Object[0]));
													return;	
												}
											} 
										} else {
											if(respbusiness.contains(RespBusiness.BusinessEval.getVal()) && StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidopentype)) {
												// 查询商务标评标数据
												DynamicObject commEvalData = bidCenterService.getCommEvalDataByBidId(bidProjectId, null);
												if(commEvalData == null ) {
													addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务标评标业务，不允许操作。", "BidCenterOP_20", SCMC_BID_OPPLUGIN, new Object[0]));
													return;	
												}
											}
										}
									}
								}
							}
						}
						// Final gate: operation permission on the step's own form, checked with
						// the code and tip mapped to the key.
						String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
						boolean hasPermission = checkOpPermission(permisionCode, entity, formId);
						if (!hasPermission) {
							String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
							addErrorMessage(de, tip);
							return;
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Grants when either the project org or, if set, the entrusting org holds the permission, so
	 * the org field must be filled. In the "rebm" app, a form id not starting with "rebm" is
	 * mapped first: for example, "bid_bidopen" becomes "rebm_bidopen", and an id not listed in
	 * replaceBeforeTip becomes null.
	 */
	private boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId) {
		String appId = this.billEntityType.getAppId();
		if("rebm".equals(appId)&&!formId.startsWith("rebm")) {
			formId = replaceBeforeTip(formId);
		}
		long orgId = (Long) entity.getDynamicObject("org").getPkValue();
		boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
		DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
		if (entrustmentorgunit == null) {
			return orgHasPermission;
		}
		Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
		boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode, entrustmentorgunitId, appId,formId);
		return orgHasPermission || entrustmentorgHasPermission;
	}
	
	/**
	 * Maps an operation key to the project step it needs. Keys not listed, such as "bidproject"
	 * and "onlineevaluation", return null and skip the generic step check.
	 */
	private BidStepEnum getCheckStepByOpKey(String opKey){
		BidStepEnum checkStep = null;
		switch (opKey) {
		case "biddocument":
			checkStep = BidStepEnum.BidDocument;
			break;
		case "supplierinvitation":
			checkStep = BidStepEnum.SupplierInvitation;
			break;
		case "bidpublish":
			checkStep = BidStepEnum.BidPublish;
			break;
		case "bidanswerquestion":
			checkStep = BidStepEnum.BidAnswerQuestion;
			break;
		case "bidopen":
			checkStep = BidStepEnum.BidOpen;
			break;
		case "bidevaluation":
			checkStep = BidStepEnum.BidEvaluation;
			break;
		case "bidbustalk":
			checkStep = BidStepEnum.BidBustalk;
			break;
		case "biddecision":
			checkStep = BidStepEnum.BidDecision;
			break;
		case "bidclarificaiton":
			checkStep = BidStepEnum.Clarificaiton;
			break;
		case "bidbottommake":
			checkStep = BidStepEnum.BidBottomMake;
			break;
		default:
			break;
		}
		return checkStep;
	}
	
	// 需要管理员角色的判断 招标中心查看单据使用
	public String getBidAdminRoleID() {
		// Role id compared against the roles returned for the user; holding it bypasses the
		// membership and form-permission checks in the branches that test it.
		return "/FFXFSRKI73+";
	}
	
	// 表单对于项目单的环节编码
	public String getRespBusinessNo(String formId){
		// Maps a step form id to the two-digit responsibility code stored on project members. Both
		// answer question forms share "10", and unknown ids give the string "null", not a null
		// reference.
		String noStep = "";
		switch (formId) {
		case "bid_project":
			noStep = "01";
			break;
		case "bid_supplierinvitation":
			noStep = "02";
			break;
		case "bid_biddocument_edit":
			noStep = "09";
			break;
		case "bid_bidpublish":
			noStep = "05";
			break;
		case "bid_answerquestion_reco":
		case "bid_answerquestion":
			noStep = "10";
			break;
		case "bid_bidopen":
			noStep = "06";
			break;
		case "bid_bidevaluation":
			noStep = "07";
			break;
		case "bid_decision":
			noStep = "08";
			break;
		case "bid_bustalk":
			noStep = "15";
			break;
		case "bid_clarificaiton":
			noStep = "18";
			break;
		case "bid_bottom_make":
			noStep = "19";
			break;
		default:
			noStep = "null";
		}
		return noStep;
	}
	
	/**
	 * Maps a bid_ form id to its rebm_ form id for permission checks in the rebm app. Ids not
	 * listed return null.
	 */
	public String replaceBeforeTip(String step){
		String  name = null;
		if("bid_project".equals(step)){
			name = "rebm_project";
		}
		else if("bid_supplierinvitation".equals(step)){
			name = "rebm_supplierinvitation";
		}
		else if("bid_biddocument_edit".equals(step)){
			name = "rebm_biddocument_edit";
		}
		else if("bid_bidpublish".equals(step)){
			name = "rebm_bidpublish";
		}
		else if("bid_answerquestion_reco".equals(step)){
			name = "rebm_answerquestion_reco";
		}
		else if("bid_bidopen".equals(step)){
			name = "rebm_bidopen";
		}
		else if("bid_bidevaluation".equals(step)){
			name = "rebm_bidevaluation";
		}
		else if("bid_bustalk".equals(step)){
			name ="rebm_bustalk";
		}
		else if("bid_decision".equals(step)){
			name ="rebm_decision";
		}
		else if("bid_bidcenter".equals(step)){
			name ="rebm_bidcenter";
		}
		else if("bid_bottom_make".equals(step)){
			name ="rebm_bottom_make";
		}
		else if("bid_clarificaiton".equals(step)){
			name ="rebm_clarificaiton";
		}
		return name;
	}
	
	/**
	 * Returns the runtime class of this plugin, which FormTypeConstants uses to resolve form ids.
	 */
	public Class getClassFromApp(){
		return this.getClass();
	}

}
