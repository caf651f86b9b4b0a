package com.fr.cache.type;

/**
 * Host stand-in: the BI platform's AttachmentScope, with only the members the plug-in calls.
 */
public enum AttachmentScope {
    /**
     * Kept until removed.
     */
    DEFAULT,
    /**
     * Kept for the holder that uploaded it.
     */
    HOLDER
}
