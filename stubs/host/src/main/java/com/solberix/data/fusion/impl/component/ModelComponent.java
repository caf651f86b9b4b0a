package com.solberix.data.fusion.impl.component;

/**
 * Host stand-in: the BI platform's ModelComponent, with only the members the plug-in calls.
 */
public class ModelComponent {
}
