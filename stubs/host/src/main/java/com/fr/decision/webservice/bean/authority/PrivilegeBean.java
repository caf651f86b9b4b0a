package com.fr.decision.webservice.bean.authority;

/**
 * Host stand-in: the BI platform's PrivilegeBean, with only the members the plug-in calls.
 */
public class PrivilegeBean {
}
