/*
 * Lists licensable feature points of the question-answering plugin. Each constant wraps a
 * BaseFunctionPoint built from its numeric marker and locale key, and forwards all FunctionPoint
 * calls to it. A static helper derives an overall license status from the core license in
 * FRCoreContext. LicenseCheckHelper builds on these answers.
 */
package com.solberix.plugin.conversation.lic;

import com.fr.license.exception.RegistEditionException;
import com.fr.license.function.BaseFunctionPoint;
import com.fr.regist.FRCoreContext;
import com.fr.regist.FunctionPoint;

@Deprecated
public enum VT4QA implements FunctionPoint {
    //VT4_QA
    QA_QUERY_DATA(210, "Fine-Plugin-ChatBI_QA_Query_Data"),//智能问数
    QA_MULTI_ROUND_QUERY(211, "Fine-Plugin-ChatBI_QA_Multi_Round_Query"),//多轮追问
    QA_GENERATE_DASHBOARD(212, "Fine-Plugin-ChatBI_QA_Generate_Dashboard"),//智能生成仪表盘
    QA_RULE_MODEL(213, "Fine-Plugin-ChatBI_QA_Rule_Model"),//语义模型
    QA_H5_INTEGRATE(214, "Fine-Plugin-ChatBI_QA_H5_Integrate"),//智能问答集成
    QA_THIRD_PARTY_LLM(215, "Fine-Plugin-ChatBI_QA_Third_Party_LLM"),//接入第三方大模型
    QA_SCENE_LLM(216, "Fine-Plugin-ChatBI_QA_Scene_LLM"),//设置大模型场景
    QA_ABNORMAL_DETECTION(217, "Fine-Plugin-ChatBI_QA_Abnormal_Detection"),//异常检测
    QA_ATTRIBUTION_ANALYSIS(218, "Fine-Plugin-ChatBI_QA_Attribution_Analysis"),//归因分析
    QA_ANALYSIS_SUMMARY(219, "Fine-Plugin-ChatBI_QA_Analysis_Summary"),//统计总结
    QA_TREND_FORECAST(220, "Fine-Plugin-ChatBI_QA_Trend_Forecast"),//趋势预测
    QA_AI_ASSISTANT(223, "Fine-Plugin-ChatBI_QA_AI_Assistant"),//AI分析师
    QA_DASHBOARD_SEARCH(224, "Fine-Plugin-ChatBI_QA_Dashboard_Search"),//仪表盘检索
    QA_INTELLIGENT_REPORT(225, "Fine-Plugin-ChatBI_QA_Intelligent_Report"),//智能报表
    DATA_AGENT(226, "Data Agent"),
    ;
    /**
     * Every interface method delegates here. Whether a constant counts as supported therefore
     * depends entirely on how BaseFunctionPoint evaluates its marker against the license.
     */
    private final FunctionPoint functionPoint;

    /**
     * The marker identifies the point in the license, and the key names it in messages such as
     * those from LicenseCheckHelper.
     */
    VT4QA(int marker, String localKey) {
        this.functionPoint = new BaseFunctionPoint(marker, localKey);
    }

    @Override
    public int getMarker() {
        return functionPoint.getMarker();
    }


    @Override
    public String getLocaleKey() {
        return functionPoint.getLocaleKey();
    }


    /**
     * 是否授权
     *
     * @return 授权返回true，否则返回false
     */
    @Override
    public boolean isSupport() {
        return functionPoint.isSupport();
    }

    /**
     * 检查功能是否可用，不可用抛出异常
     *
     * @throws RegistEditionException 不可用抛出异常
     */
    @Override
    public void checkSupport() throws RegistEditionException {
        functionPoint.checkSupport();
    }

    /**
     * Trial is tested first, so a trial license reports UNREGISTERED even when it is overtime.
     * Only a non-trial, overtime license is EXPIRED, which is the sole status that the license
     * checks reject.
     */
    public static LicenseStatus getLicenseStatus() {
        if (FRCoreContext.getLicense().isOnTrial()) {
            return LicenseStatus.UNREGISTERED;
        }
        return FRCoreContext.getLicense().isOvertime() ? LicenseStatus.EXPIRED : LicenseStatus.REGISTERED;
    }
}
