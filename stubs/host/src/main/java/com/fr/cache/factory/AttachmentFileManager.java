package com.fr.cache.factory;

/**
 * Host stand-in: the BI platform's AttachmentFileManager, with only the members the plug-in calls.
 */
public class AttachmentFileManager {
}
