package com.fanruan.copilot.plugin;

/**
 * Host stand-in: the BI platform's CopilotComponentRegister, with only the members the plug-in calls.
 */
public class CopilotComponentRegister {
}
