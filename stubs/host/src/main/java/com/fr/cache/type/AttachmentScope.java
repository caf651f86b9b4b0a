package com.fr.cache.type;

/**
 * Host stand-in: the BI platform's AttachmentScope, with only the members the plug-in calls.
 */
public class AttachmentScope {
}
