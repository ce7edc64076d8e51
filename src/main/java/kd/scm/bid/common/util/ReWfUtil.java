/*
 * Tells whether any enabled wf_model is bound to a form by exact entitynumber, so bid_ and rebm_
 * forms are checked separately.
 */
package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作流工具
 */
public class ReWfUtil {

    /**
     * @return 是否有已启用的工作流流程绑定到该表单（流程定义 wf_model 的 entitynumber、enable）
     */
    public static boolean hasEableProcess(String formId) {
        return QueryServiceHelper.exists("wf_model",
                new QFilter[] {new QFilter("entitynumber", "=", formId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
