/*
 * Gates AI features on the product license: check methods throw when the license is expired or a
 * feature's function point is unsupported, while support methods return false instead of throwing.
 * Expiry is always checked before any function point, so an expired license raises the expiry
 * exception even when the feature itself is licensed.
 */
package com.solberix.plugin.conversation.lic;

import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.LicenseExpiredException;
import com.fr.regist.FunctionPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 许可证功能点检查
 */
public class LicenseCheckHelper {

    /**
     * Chat needs both query-data and rule-model points; if both are missing, the single exception
     * lists both keys.
     */
    public static void checkChatFunction() {
        checkFunctionPoints(VT4QA.QA_QUERY_DATA, VT4QA.QA_RULE_MODEL);
    }

    /**
     * A trial license counts as not expired here, so only the multi-round point decides the
     * result.
     */
    public static boolean supportMultiRoundChatFunction() {
        return VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED && VT4QA.QA_MULTI_ROUND_QUERY.isSupport();
    }

    public static void checkGenerateDashboardFunction() {
        checkFunctionPoint(VT4QA.QA_GENERATE_DASHBOARD);
    }

    public static void checkH5IntegrateFunction() {
        checkFunctionPoint(VT4QA.QA_H5_INTEGRATE);
    }

    public static void checkAbnormalDetectionFunction() {
        checkFunctionPoint(VT4QA.QA_ABNORMAL_DETECTION);
    }

    public static void checkAttributionAnalysisFunction() {
        checkFunctionPoint(VT4QA.QA_ATTRIBUTION_ANALYSIS);
    }

    public static void checkAnalysisSummaryFunction() {
        checkFunctionPoint(VT4QA.QA_ANALYSIS_SUMMARY);
    }

    public static void checkTrendForecastFunction() {
        checkFunctionPoint(VT4QA.QA_TREND_FORECAST);
    }

    public static void checkThirdPartyLLMFunction() {
        checkFunctionPoint(VT4QA.QA_THIRD_PARTY_LLM);
    }

    public static boolean supportThirdPartyLLMFunction() {
        return VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED && VT4QA.QA_THIRD_PARTY_LLM.isSupport();
    }

    private static void checkLicenseExpired() {
        if (VT4QA.getLicenseStatus() == LicenseStatus.EXPIRED) {
            throw new LicenseExpiredException();
        }
    }

    private static void checkFunctionPoint(FunctionPoint functionPoint) {
        checkLicenseExpired();
        if (!functionPoint.isSupport()) {
            // The function point's locale key names the missing feature in the exception.
            throw new AIFunctionNotSupportException(functionPoint.getLocaleKey());
        }
    }

    private static void checkFunctionPoints(FunctionPoint... functionPoints) {
        checkLicenseExpired();
        // Collects every unsupported key instead of stopping at the first, so keys a and b produce
        // one exception with "a,b".
        List<String> unsupportedFunctionNames = new ArrayList<>();
        for (FunctionPoint functionPoint : functionPoints) {
            if (!functionPoint.isSupport()) {
                unsupportedFunctionNames.add(functionPoint.getLocaleKey());
            }
        }

        if (!unsupportedFunctionNames.isEmpty()) {
            throw new AIFunctionNotSupportException(String.join(",", unsupportedFunctionNames));
        }
    }
}
