package com.solberix.conf.internalimp.component;

/**
 * Host stand-in: the BI platform's SubjectPageComponent, with only the members the plug-in calls.
 */
public class SubjectPageComponent {
}
