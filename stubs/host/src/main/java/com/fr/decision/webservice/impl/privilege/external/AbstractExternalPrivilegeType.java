package com.fr.decision.webservice.impl.privilege.external;

/**
 * Host stand-in: the BI platform's AbstractExternalPrivilegeType, with only the members the plug-in calls.
 */
public class AbstractExternalPrivilegeType<T> {
}
