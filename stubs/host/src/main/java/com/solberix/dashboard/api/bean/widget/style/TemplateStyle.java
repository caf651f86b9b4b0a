package com.solberix.dashboard.api.bean.widget.style;

/**
 * Host stand-in: the BI platform's TemplateStyle, with only the members the plug-in calls.
 */
public class TemplateStyle {
}
