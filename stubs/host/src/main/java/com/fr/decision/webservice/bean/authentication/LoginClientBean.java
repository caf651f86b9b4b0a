package com.fr.decision.webservice.bean.authentication;

/**
 * Host stand-in: the BI platform's LoginClientBean, with only the members the plug-in calls.
 */
public class LoginClientBean {
}
