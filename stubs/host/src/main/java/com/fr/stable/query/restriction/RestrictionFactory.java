package com.fr.stable.query.restriction;

/**
 * Host stand-in: the BI platform's RestrictionFactory, with only the members the plug-in calls.
 */
public class RestrictionFactory {
}
