package com.solberix.conf.internalimp.component;

/**
 * Host stand-in: the BI platform's SubjectPubLinkPageComponent, with only the members the plug-in calls.
 */
public class SubjectPubLinkPageComponent {
}
