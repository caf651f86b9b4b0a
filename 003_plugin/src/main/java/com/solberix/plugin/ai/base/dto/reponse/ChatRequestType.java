/*
 * Enumerates the kinds of chat request, each a plain constant without extra data.
 */
package com.solberix.plugin.ai.base.dto.reponse;

public enum ChatRequestType {
    QUERY, ANALYSIS_BREAK, DASHBOARD_REPORT,WIDGET_TRANSCRIBED,DASHBOARD_SEARCH
}
