package com.fr.web.struct.category;

/**
 * Host stand-in: the BI platform's ScriptPath, with only the members the plug-in calls.
 */
public class ScriptPath {
}
