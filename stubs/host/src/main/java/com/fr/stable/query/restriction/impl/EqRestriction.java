package com.fr.stable.query.restriction.impl;

/**
 * Host stand-in: the BI platform's EqRestriction, with only the members the plug-in calls.
 */
public class EqRestriction {
}
