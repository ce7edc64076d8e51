package kd.scm.bid.common.constant;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单标识：同一业务在各应用中的表单，如招标（bid）与采购（rebm）
 */
public class FormTypeConstants {

    /**
     * @param key   表单的业务标识，如 project、bidopen
     * @param clazz 调用方的类，rebm 包中的类取 rebm 应用的表单，其余取 bid 应用的表单
     * @return 调用方应用中的表单标识，如 bid_project
     */
    public static String getFormConstant(String key, Class clazz) {
        String appId = clazz.getName().contains(".rebm.") ? "rebm" : "bid";
        return appId + "_" + key;
    }

    /**
     * @param key       表单的业务标识，如 project、bidevaluation
     * @param projectId 项目 id：bid 与 rebm 应用的项目共用一个 id 空间，项目所在的应用决定表单
     * @return 项目所在应用中的表单标识，如 rebm_bidevaluation
     */
    public static String getFormConstantByProject(String key, Object projectId) {
        boolean rebm = QueryServiceHelper.exists("rebm_project", new QFilter[] {new QFilter("id", "=", projectId)});
        return (rebm ? "rebm" : "bid") + "_" + key;
    }
}
