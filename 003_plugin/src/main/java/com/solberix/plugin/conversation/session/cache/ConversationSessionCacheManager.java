/*
 * Enum singleton registry that holds one schema cache instance per constant; getCache returns it
 * unchecked-cast to whatever cache type the caller asks for.
 */
package com.solberix.plugin.conversation.session.cache;

/**
 * @describe 会话上下文缓存管理器
 **/
public enum ConversationSessionCacheManager {
    SCHEMA(new SessionSubjectSchemaCache());

    private final SessionSubjectCache<?> cache;

    ConversationSessionCacheManager(final SessionSubjectCache<?> cache) {
        this.cache = cache;
    }

    public <T extends SessionSubjectCache<?>> T getCache() {
        return (T) cache;
    }
}
