package com.fr.decision.web;

/**
 * Host stand-in: the BI platform's UserComponent, with only the members the plug-in calls.
 */
public class UserComponent {
}
