package com.fr.stable.web;

/**
 * Host stand-in: the BI platform's Device, with only the members the plug-in calls.
 */
public class Device {
}
