/*
 * Gates plugin features on the product license. The check methods throw, while the support methods
 * return a boolean. Every check first rejects an expired license with LicenseExpiredException. It
 * then tests VT4QA function points and throws AIFunctionNotSupportException carrying the locale
 * keys of the points that are not licensed. All methods are static and keep no state.
 */
package com.solberix.plugin.conversation.lic;

import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.LicenseExpiredException;
import com.fr.regist.FunctionPoint;

import java.util.ArrayList;
import java.util.List;

public class LicenseCheckHelper {

    /**
     * Chat needs both the query-data and rule-model points. If both are missing, the exception
     * lists both keys, comma-joined.
     */
    public static void checkChatFunction() {
        checkFunctionPoints(VT4QA.QA_QUERY_DATA, VT4QA.QA_RULE_MODEL);
    }

    /**
     * A non-throwing variant. It is false when the license is expired or the point is unsupported.
     * An unregistered, trial status is not treated as expired.
     */
    public static boolean supportMultiRoundChatFunction() {
        return VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED &&
               VT4QA.QA_MULTI_ROUND_QUERY.isSupport();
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
        return VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED &&
               VT4QA.QA_THIRD_PARTY_LLM.isSupport();
    }

    public static void checkAIAssistantFunction() {
        checkFunctionPoint(VT4QA.QA_AI_ASSISTANT);
    }

    public static void checkDashboardSearchFunction() {
        checkFunctionPoint(VT4QA.QA_DASHBOARD_SEARCH);
    }

    public static void checkIntelligentReportFunction() {
        checkFunctionPoint(VT4QA.QA_INTELLIGENT_REPORT);
    }

    private static void checkLicenseExpired() {
        if (VT4QA.getLicenseStatus() == LicenseStatus.EXPIRED) {
            throw new LicenseExpiredException();
        }
    }

    /**
     * Expiry is tested before support, so an expired license always raises
     * LicenseExpiredException, even for points that would be supported.
     */
    private static void checkFunctionPoint(FunctionPoint functionPoint) {
        checkLicenseExpired();
        if (!functionPoint.isSupport()) {
            throw new AIFunctionNotSupportException(functionPoint.getLocaleKey());
        }
    }

    /**
     * Collects every unsupported key instead of stopping at the first. For example, with
     * QA_QUERY_DATA unsupported and QA_RULE_MODEL supported, the message is just
     * "Fine-Plugin-ChatBI_QA_Query_Data". Called with no points, it only checks expiry.
     */
    private static void checkFunctionPoints(FunctionPoint... functionPoints) {
        checkLicenseExpired();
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
