package com.fr.decision.webservice.interceptor.handler;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's ReportTemplateRequestChecker, with only the members the plug-in calls.
 */
public class ReportTemplateRequestChecker {

    public static final ReportTemplateRequestChecker KEY = new ReportTemplateRequestChecker();

    private ReportTemplateRequestChecker() {
    }

    /**
     * Whether opening the named report template needs a login. The stand-in serves no report
     * templates, so none needs one.
     */
    public boolean detectTemplateNeedAuthenticate(HttpServletRequest request, String templatePath) {
        return false;
    }
}
