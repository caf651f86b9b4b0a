package com.solberix.common.impl.cell.user.session;

/**
 * Host stand-in: the BI platform's AbstractUserAuthorityHelperSupplier, with only the members the plug-in calls.
 */
public class AbstractUserAuthorityHelperSupplier {
}
