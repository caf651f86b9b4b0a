package com.fr.decision.webservice.bean.user;

/**
 * Host stand-in: the BI platform's UserSearchBean, with only the members the plug-in calls.
 */
public class UserSearchBean {
}
