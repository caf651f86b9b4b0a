package com.fr.stable.query.restriction.impl;

/**
 * Host stand-in: the BI platform's LteRestriction, with only the members the plug-in calls.
 */
public class LteRestriction {
}
