package com.fr.web.struct;

/**
 * Host stand-in: the BI platform's Component, with only the members the plug-in calls.
 */
public class Component {
}
