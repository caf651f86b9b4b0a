package com.solberix.provider.api;

/**
 * Host stand-in: the BI platform's FinePNGBufferImageProvider, with only the members the plug-in calls.
 */
public class FinePNGBufferImageProvider {
}
