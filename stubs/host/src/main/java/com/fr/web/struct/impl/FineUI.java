package com.fr.web.struct.impl;

/**
 * Host stand-in: the BI platform's FineUI, with only the members the plug-in calls.
 */
public class FineUI {
}
