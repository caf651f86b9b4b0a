package com.fr.decision.webservice.login;

/**
 * Host stand-in: the BI platform's LogInOutResultInfo, with only the members the plug-in calls.
 */
public class LogInOutResultInfo {
}
