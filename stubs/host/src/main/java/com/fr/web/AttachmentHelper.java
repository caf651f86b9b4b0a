package com.fr.web;

/**
 * Host stand-in: the BI platform's AttachmentHelper, with only the members the plug-in calls.
 */
public class AttachmentHelper {
}
