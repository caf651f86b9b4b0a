/*
 * Holds one process-wide schema cache and one word-index cache as enum constants; getCache casts
 * unchecked, so a wrong expected type fails with ClassCastException at the caller.
 */
package com.solberix.plugin.conversation.session.cache;

public enum ConversationSessionCacheManager {

    SCHEMA(new SessionSubjectSchemaCache()),
    INDEX(new SessionWordIndexCache());

    private final SessionSubjectCache<?> cache;

    ConversationSessionCacheManager(SessionSubjectCache<?> cache) {
        this.cache = cache;
    }

    @SuppressWarnings("unchecked")
    public <T extends SessionSubjectCache<?>> T getCache() {
        return (T) cache;
    }

}
