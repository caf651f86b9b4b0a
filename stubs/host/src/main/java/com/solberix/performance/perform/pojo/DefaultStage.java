package com.solberix.performance.perform.pojo;

/**
 * Host stand-in: the BI platform's DefaultStage, with only the members the plug-in calls.
 */
public class DefaultStage {
}
