/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.solberix.plugin.conversation.task.query;

public class AnalysisScopeTask {
}
