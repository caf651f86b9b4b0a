package com.fr.decision.webservice.impl.user.type;

/**
 * Host stand-in: the BI platform's UserProductType, with only the members the plug-in calls.
 */
public class UserProductType {
}
