package com.fr.decision.web;

/**
 * Host stand-in: the BI platform's DirectoryComponent, with only the members the plug-in calls.
 */
public class DirectoryComponent {
}
