package com.fr.decision.webservice.impl.user.type;

/**
 * Host stand-in: the BI platform's AbstractBIUserProductType, with only the members the plug-in calls.
 */
public class AbstractBIUserProductType extends UserProductType {
}
