package com.fr.web.struct;

/**
 * Host stand-in: the BI platform's AssembleComponent, with only the members the plug-in calls.
 */
public class AssembleComponent {
}
