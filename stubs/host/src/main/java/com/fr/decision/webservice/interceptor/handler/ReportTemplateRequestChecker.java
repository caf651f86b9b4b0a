package com.fr.decision.webservice.interceptor.handler;

/**
 * Host stand-in: the BI platform's ReportTemplateRequestChecker, with only the members the plug-in calls.
 */
public class ReportTemplateRequestChecker {
}
