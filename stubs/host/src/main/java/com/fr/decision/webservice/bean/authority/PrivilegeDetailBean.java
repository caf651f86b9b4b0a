package com.fr.decision.webservice.bean.authority;

/**
 * Host stand-in: the BI platform's PrivilegeDetailBean, with only the members the plug-in calls.
 */
public class PrivilegeDetailBean {
}
