package com.solberix.base.concurrent.redirect.manager;

/**
 * Host stand-in: the BI platform's SubjectEditCacheManager, with only the members the plug-in calls.
 */
public class SubjectEditCacheManager {
}
