/*
 * Enumerates the two kinds of subject resource: dashboard and widget.
 */
package com.solberix.plugin.chat.dashboard.meta;

public enum SubjectResourceType {
    DASHBOARD,
    WIDGET;
}
