package com.fr.decision.webservice.bean.user;

/**
 * Host stand-in: the BI platform's UserBean, with only the members the plug-in calls.
 */
public class UserBean {
}
