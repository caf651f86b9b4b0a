package com.fr.decision.webservice.impl.user;

/**
 * Host stand-in: the BI platform's UserPageQueryBasicParam, with only the members the plug-in calls.
 */
public class UserPageQueryBasicParam {
}
