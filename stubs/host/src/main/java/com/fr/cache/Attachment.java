package com.fr.cache;

/**
 * Host stand-in: the BI platform's Attachment, with only the members the plug-in calls.
 */
public class Attachment {
}
