/*
 * Enumerates the QA product's licensable function points, each built from a marker and locale key
 * and delegating every FunctionPoint method to a BaseFunctionPoint it wraps. It also reports the
 * current license state, which LicenseCheckHelper uses for expiry checks.
 */
package com.solberix.plugin.conversation.lic;

import com.fr.license.exception.RegistEditionException;
import com.fr.license.function.BaseFunctionPoint;
import com.fr.regist.FRCoreContext;
import com.fr.regist.FunctionPoint;

/**
 * QA产品的功能点
 */
public enum VT4QA implements FunctionPoint {
    QA_QUERY_DATA(210, "问答查数"),
    QA_MULTI_ROUND_QUERY(211, "多轮问答"),
    QA_GENERATE_DASHBOARD(212, "生成仪表板"),
    QA_RULE_MODEL(213, "规则模型"),
    QA_H5_INTEGRATE(214, "移动端"),
    QA_THIRD_PARTY_LLM(215, "第三方大模型"),
    QA_SCENE_LLM(216, "场景大模型"),
    QA_ABNORMAL_DETECTION(217,"异常检测"),
    QA_ATTRIBUTION_ANALYSIS(218,"归因分析"),
    QA_ANALYSIS_SUMMARY(219,"报告生成"),
    QA_TREND_FORECAST(220,"趋势预测")
    ;

    /**
     * Set once per constant; all four overrides forward to it.
     */
    private final FunctionPoint functionPoint;

    VT4QA(int marker, String localKey) {
        functionPoint = new BaseFunctionPoint(marker, localKey);
    }

    @Override
    public int getMarker() {
        return functionPoint.getMarker();
    }

    @Override
    public String getLocaleKey() {
        return functionPoint.getLocaleKey();
    }

    @Override
    public boolean isSupport() {
        return functionPoint.isSupport();
    }

    @Override
    public void checkSupport() throws RegistEditionException {
        functionPoint.checkSupport();
    }

    public static LicenseStatus getLicenseStatus() {
        // Trial is tested first, so a trial license reports UNREGISTERED even if it is also
        // overtime; only non-trial overtime licenses count as EXPIRED.
        if (FRCoreContext.getLicense().isOnTrial()) {
            return LicenseStatus.UNREGISTERED;
        } else {
            return FRCoreContext.getLicense().isOvertime() ? LicenseStatus.EXPIRED : LicenseStatus.REGISTERED;
        }
    }
}
