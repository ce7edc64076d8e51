/*
 * Validates a report template on save. Each row of its entry map must name an entry that exists in
 * the bid-evaluation form's metadata, or the score-detail entry. Each row must also carry at least
 * one field mapping. Problems are collected as error messages, so one save can report several
 * rows.
 */
package kd.scm.bid.opplugin.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * @Descrption   保存校验类，本质是一个校验操作
 */
class SaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity billData : dataEntities) {
			// 校验字段映射配置是否有效
			checkFieldMap(this,billData);
		}
	}

	
	/**
	 * @Desc 校验报表模板中字段映射数据配置是否有效
	 * @param SaveValidator validator   校验规则对象
	 * @param ExtendedDataEntity  data	 当前数据包
	 */
	protected void checkFieldMap(SaveValidator validator, ExtendedDataEntity data) {
		DynamicObject dataEntity = data.getDataEntity();

		// 获取评标基础信息实例
		// 这里先获取到该表单实例的全名称
		String bidevaluationEntityName = FormTypeConstants.getFormConstant("bidevaluation", getClass());
		// 通过实体的全名称来获取到实体的元数据，这里要获取相关数据不一定非要获取到实体元数据，但是如果有需要进一步校验是否有相关字段的话，就需要了
		MainEntityType bidevaluationEntityMetadata = EntityMetadataCache.getDataEntityType(bidevaluationEntityName);
		// The entities are keyed by their entity key, which is matched against each row's
		// entrykey.
		Map<String, EntityType> bidevaluationEntrys = bidevaluationEntityMetadata.getAllEntities();
		DynamicObjectCollection entryMapCol = dataEntity.getDynamicObjectCollection("entrymap");

		// 循环所有字段分录，判断分录是否有效
		for (DynamicObject entryMap : entryMapCol) {
			String entryKey = entryMap.getString("entrykey");
			// 如果该分录不在评标基础信息分录中，那么提示并跳过
			if (!bidevaluationEntrys.containsKey(entryKey) && !entryKey.equals("bidevalscoredetail")) {
				String msg = String.format(ResManager.loadKDString("评标中已不存在分录标识：%s", "BidEvalRptTmplSavePlugin_1", "scm-bid-opplugin", new Object[0]), entryKey);
				validator.addErrorMessage(data, msg);
				continue;
			}
			// 如果是评分明细分录，那么获取到评分明细分录实例
			if (entryKey.equals("bidevalscoredetail")) {
				// 这里先获取到该表单实例的全名称
				String bidevalscoredetailEntityKey = FormTypeConstants.getFormConstant("bidevalscoredetail", getClass());
				// 通过实体的全名称来获取到实体的元数据，这里要获取相关数据不一定非要获取到实体元数据，但是如果有需要进一步校验是否有相关字段的话，就需要了
				MainEntityType scoreDetailEntityMetadata = EntityMetadataCache.getDataEntityType(bidevalscoredetailEntityKey);
				scoreDetailEntityMetadata.getFields();
			} else {
				// 否则就是其他分录，
				EntityType entityType = bidevaluationEntrys.get(entryKey);
				entityType.getFields();
			}
			// 此时如果字段映射配置分录为空或没有配置，那么提示必须重新修改并配置字段分录，否则不让用！
			DynamicObjectCollection fieldMapCol = entryMap.getDynamicObjectCollection("fieldmapentry");
			// Both a missing collection and an empty one count as unmapped. The message is added
			// without stopping the loop.
			if (fieldMapCol == null || fieldMapCol.size() == 0) {
				String msg = String.format(ResManager.loadKDString("分录'%s'未添加字段映射,请选择字段", "BidEvalRptTmplSavePlugin_4", "scm-bid-opplugin", new Object[0]), entryKey);
				validator.addErrorMessage(data, msg);
			}
		}
	}
}
