/*
 * Validates a quotation scoring scheme when it is saved. The field keys registered first make the
 * scheme's base-price type, range text and scoring-rule rows available to the validator. For each
 * scheme being saved, the validator first checks the range text and then checks the scoring-rule
 * rows. Format problems are added as error messages. An overlap between two price-difference
 * intervals instead throws an exception.
 */
package kd.scm.bid.opplugin.basedata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.scm.bid.common.enums.EvaluationBasePriceEnum;

/**
 * @Descrption 报价项评分规则方案保存操作插件
 */
public class QuotationScoreSchSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Listing these keys makes the platform load these properties into the data entities that
		// the validator reads.
		e.getFieldKeys().add("evaluationbaseprice");
        e.getFieldKeys().add("range");
        e.getFieldKeys().add("scoringruleentry");
        e.getFieldKeys().add("pricediffratiostart");  //价差比从（=>） FIELD,
        e.getFieldKeys().add("pricediffratioend");  //价差比至（<）
    }
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is registered here and then run by the platform over every data entity in
		// the operation.
		e.addValidator(new SaveValidator());
	}

	/**
	 * 保存校验类，本质是一个校验操作
	 */
	protected class SaveValidator extends AbstractValidator {
		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// Both checks run on each entity, range first. An overlap exception in checkPriceDiff
			// ends the loop, so later entities are not checked.
			for (ExtendedDataEntity billData : dataEntities) {
			    // 校验范围区间格式是否正确
			    checkRange(this,billData);
                // 校验评分规则分录-价差比区间是否重叠
                checkPriceDiff(this,billData);
            }
		}
		
		/**
		 * @Desc 校验评分规则分录-价差比区间是否重叠
		 * @param validator
		 * @param data
		 */
		protected void checkPriceDiff(SaveValidator validator, ExtendedDataEntity data) {
            // Keys are 1-based row numbers, used in messages. Values hold the row's start and end
            // joined by '+', for example "0+5".
            Map<Integer, String> rangeMap = new HashMap<>(16);  

			DynamicObject info = data.getDataEntity();
			DynamicObjectCollection scoringRuleDOC = info.getDynamicObjectCollection("scoringruleentry");
            for (int i = 0; i < scoringRuleDOC.size(); i++) {
                DynamicObject scoringRuleDO = scoringRuleDOC.get(i);
                BigDecimal pricediffratiostart = scoringRuleDO.getBigDecimal("pricediffratiostart"); //元素1开头
                BigDecimal pricediffratioend = scoringRuleDO.getBigDecimal("pricediffratioend");  //元素1结尾
                // A row whose start exceeds its end, for example 10 and 5, is reported. The return
                // then stops the rest of the rows and skips the overlap pass for this entity.
                if (pricediffratiostart.compareTo(pricediffratioend) > 0) {  //判断 元素1 首 < 尾
                    String msg = String.format(ResManager.loadKDString("评分规则分录第%s行价差比从（=>） 比价差比至（<）  大！", "QuotationScoreSchSave_21", "scm-bid-opplugin", new Object[0]),i+1);
					validator.addErrorMessage(data,msg);
                    return;
                } else if( pricediffratiostart.compareTo(pricediffratioend) == 0){
                    String msg = String.format(ResManager.loadKDString("评分规则分录第%s行价差比从（=>） 和价差比至（<） 相等！", "QuotationScoreSchSave_24", "scm-bid-opplugin", new Object[0]),i+1);
					validator.addErrorMessage(data,msg);
                    return;
                }
                String value = pricediffratiostart + "+" + pricediffratioend;
                rangeMap.put(i + 1, value);
            }

            // Every ordered pair of distinct rows is compared, so each pair is tested in both
            // directions against the half-open interval [start, end).
            for (Map.Entry<Integer, String> entry1 : rangeMap.entrySet()) {
                String value1 = entry1.getValue();
                BigDecimal pricediffratiostart1 = new BigDecimal(StringUtils.substringBefore(value1, "+")); //元素1开头
                BigDecimal pricediffratioend1 = new BigDecimal(StringUtils.substringAfter(value1, "+"));  //元素1结尾

                for (Map.Entry<Integer, String> entry2 : rangeMap.entrySet()) {
                    String value2 = entry2.getValue();
                    BigDecimal pricediffratiostart2 = new BigDecimal(StringUtils.substringBefore(value2, "+")); //元素2开头
                    BigDecimal pricediffratioend2 = new BigDecimal(StringUtils.substringAfter(value2, "+"));  //元素2结尾
                    if (!entry1.getKey().equals(entry2.getKey())) {  // 判断不为同一分录行
                        // Row 2 starts inside row 1. For example, [0,5) and [3,8): 3 >= 0 and 3 <
                        // 5, so they overlap. Touching rows [0,5) and [5,10) pass, because 5 < 5
                        // is false.
                        if (pricediffratiostart2.compareTo(pricediffratiostart1) >= 0 && pricediffratiostart2.compareTo(pricediffratioend1) < 0) {  //判断 元素2 首 >= 元素1 首 if=> m.start >= n.start && m.start < n.end
                        // Unlike the row messages, this throws, so validation stops at the first
                        // overlapping pair found.
                        throw new KDBizException(String.format(ResManager.loadKDString("评分规则分录第%1$s行和第%2$s行价差比区间存在重叠", "QuotationScoreSchSave_22", "scm-bid-opplugin", new Object[0]),entry1.getKey(), entry2.getKey()));
                        } else if (pricediffratioend2.compareTo(pricediffratiostart1) > 0 && pricediffratioend2.compareTo(pricediffratioend1) < 0 ) {  //判断 元素2 尾 > 元素1 首 if=> m.end > n.start &&  m.end < n.end

                            throw new KDBizException(String.format(ResManager.loadKDString("评分规则分录第%1$s行和第%2$s行价差比区间存在重叠", "QuotationScoreSchSave_22", "scm-bid-opplugin", new Object[0]),entry1.getKey(), entry2.getKey()));
                        }
                    }
                }
            }
		}

		/**
		 * @Desc 校验范围区间格式是否正确
		 * @param validator 校验规则对象
		 * @param data	 当前数据包
		 */
		protected void checkRange(SaveValidator validator, ExtendedDataEntity data) {
			// Only a range-average base price is checked. Any other base-price value leaves the
			// range unchecked.
			DynamicObject info = data.getDataEntity();

			// 评标基准价
            String evaluationbaseprice = info.getString("evaluationbaseprice"); //评标基准价 FIELD
            // 评标基准价为“范围均价”
            if (EvaluationBasePriceEnum.RANGEAVG.getValue().equals(evaluationbaseprice)) {
                String range = info.getString("range");  //范围区间 FIELD
                // Spaces are stripped before parsing, so "[ 1 , n-1 ]" becomes "[1,n-1]".
                range = range.replaceAll(" ", "");  // 去掉输入的空格
                // 只能存在一个","
                if (range.indexOf(',') <= 0 || range.indexOf(',') != range.lastIndexOf(',')) {
                    validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确！", "QuotationScoreSchSave_01", "scm-bid-opplugin", new Object[0]));
                    return;
                }
                // 首尾标点分别为'['和']'
                if (range.startsWith("[") && range.endsWith("]")) {
                    // Both brackets are removed: "[1,n-1]" becomes "1,n-1".
                    range = range.replaceFirst("\\[", "");
                    range = range.substring(0, range.length() - 1);
                    // split drops trailing empty strings, so "[1,]" becomes "1," and yields one
                    // part, which is then rejected.
                    String[] strs = range.split(",");
                    if (strs.length != 2) {
                        validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确！", "QuotationScoreSchSave_01", "scm-bid-opplugin", new Object[0]));
                        return;
                    }
                    String start = strs[0];
                    String end = strs[1];
                    if (kd.bos.util.StringUtils.isEmpty(start) || kd.bos.util.StringUtils.isEmpty(end)) { //不能为空
                        validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确！", "QuotationScoreSchSave_01", "scm-bid-opplugin", new Object[0]));
                        return;
                    }

                    // Each bound is validated on its own, so errors for both can be reported. The
                    // ordering check below runs only if both bounds parsed.
                    boolean isCheckPassed = true;
                    // 开始区间校验
                    if (start.contains("n")) {
                        // 只能存在一个n
                        if (start.indexOf('n') != start.lastIndexOf('n')) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确，开始区间不允许录入多个'n'！", "QuotationScoreSchSave_02", "scm-bid-opplugin", new Object[0]));
                        } else if(!"n".equals(start)){
                            // n-整数
                            if (!start.startsWith("n-")) {
                                isCheckPassed = false;
                                validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间不是'n-整数'！", "QuotationScoreSchSave_03", "scm-bid-opplugin", new Object[0]));
                            }else{
                                // Removing the n from "n-2" leaves "-2", which parses. "n-x"
                                // leaves "-x" and fails.
                                String str = start.replaceFirst("n", "");
                                if(!isInteger(str))    {
                                    isCheckPassed = false;
                                    validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间不是'n-整数'！", "QuotationScoreSchSave_03", "scm-bid-opplugin", new Object[0]));
                                }
                            }
                        }                        
                    } else {
                        // 是否为整数
                        if (!isInteger(start)) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间非整数！", "QuotationScoreSchSave_04", "scm-bid-opplugin", new Object[0]));
                        } 
                        // 是否为正整数
                        else if (!isPositiveInteger(start)) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间非正整数！", "QuotationScoreSchSave_05", "scm-bid-opplugin", new Object[0]));
                        }
                    }
                    
                    // 结束区间校验 结束区间允许包含n
                    if (end.contains("n")) {
                        // 只能存在一个n
                        if (end.indexOf('n') != end.lastIndexOf('n')) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确，结束区间不允许录入多个'n'！", "QuotationScoreSchSave_06", "scm-bid-opplugin", new Object[0]));
                        } else if(!"n".equals(end)){
                            // n-整数
                            if (!end.startsWith("n-")) {
                                isCheckPassed = false;
                                validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,结束区间不是'n-整数'！", "QuotationScoreSchSave_07", "scm-bid-opplugin", new Object[0]));
                            }else{
                                String str = end.replaceFirst("n", "");
                                if( !isInteger(str) ){
                                    isCheckPassed = false;
                                    validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,结束区间不是'n-整数'！", "QuotationScoreSchSave_07", "scm-bid-opplugin", new Object[0]));
                                } 
                            }
                        }    
                    } else {
                        if (!isInteger(end)) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,结束区间非整数！", "QuotationScoreSchSave_09", "scm-bid-opplugin", new Object[0]));
                        } else if (!isPositiveInteger(end)) {
                            isCheckPassed = false;
                            validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,结束区间非正整数！", "QuotationScoreSchSave_10", "scm-bid-opplugin", new Object[0]));
                        }
                    }

                    // 不允许开始区间大于结束区间的情况
                    if (isCheckPassed) {
                        if(start.contains("n") && end.contains("n")){
                            // "n" counts as 0 and "n-k" as -k. So [n-1,n-3] compares -1 > -3 and
                            // is rejected, while [n-3,n-1] passes.
                            int start_int = "n".equals(start) ? 0 : Integer.parseInt(start.replace("n", ""));
                            int end_int = "n".equals(end) ? 0 : Integer.parseInt(end.replace("n", ""));
                            if(start_int > end_int){
                                validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间不允许大于结束区间！", "QuotationScoreSchSave_20", "scm-bid-opplugin", new Object[0]));
                            }                            
                        }
                        // Two plain bounds are compared numerically: [5,2] is rejected. A mix of
                        // one n-based bound and one plain bound is not compared.
                        if(!start.contains("n") && !end.contains("n")){
                            int start_int = Integer.parseInt(start);
                            int end_int = Integer.parseInt(end); 
                            if(start_int > end_int){
                                validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确,开始区间不允许大于结束区间！", "QuotationScoreSchSave_20", "scm-bid-opplugin", new Object[0]));
                            }                           
                        }
                    }
                } else {
                    // Text that is not wrapped in "[" and "]" gets the general format error.
                    validator.addErrorMessage(data,ResManager.loadKDString("范围区间格式不正确！", "QuotationScoreSchSave_01", "scm-bid-opplugin", new Object[0]));
                }
            }
		}

	}

	/**
	 * @Desc 判断字符串是否为整数，通过异常判断
	 * @param str String
	 * @return boolean
	 */
	protected boolean isInteger(String str){
		try{
			Integer.parseInt(str);
			return true;
		}catch(NumberFormatException e){
			return false;
		}
	}

	/**
	 * @Desc 判断字符串是否为正整数，通过异常判断
	 * @param str String
	 * @return boolean
	 */
	protected boolean isPositiveInteger(String str){
		try{
			int num = Integer.parseInt(str);
			if(num > 0){
				return true;
			}else{
				return false;
			}
		}catch(NumberFormatException e){
			return false;
		}
	}
}
