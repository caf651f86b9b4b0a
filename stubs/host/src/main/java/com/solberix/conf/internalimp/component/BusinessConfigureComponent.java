package com.solberix.conf.internalimp.component;

/**
 * Host stand-in: the BI platform's BusinessConfigureComponent, with only the members the plug-in calls.
 */
public class BusinessConfigureComponent {
}
