package com.fr.decision.webservice.impl.privilege;

/**
 * Host stand-in: the BI platform's RoleTypePrivilegeProcessFactory, with only the members the plug-in calls.
 */
public class RoleTypePrivilegeProcessFactory {
}
