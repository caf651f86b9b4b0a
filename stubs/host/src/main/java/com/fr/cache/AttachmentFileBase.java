package com.fr.cache;

/**
 * Host stand-in: the BI platform's AttachmentFileBase, with only the members the plug-in calls.
 */
public class AttachmentFileBase {
}
