/*
 * Registry enum that creates one persistence instance per stored object kind when the enum is
 * first initialized. The index persistence looks up context beans in its constructor, so those
 * beans must exist by then.
 */
package com.solberix.plugin.conversation.persist;

/**
 * @project: BI
 * @description: 持久化管理类
 */
public enum ConversationPersistenceManager {
    /**
     * schema
     */
    SCHEMA(new SchemaPersistence()),
    /**
     * index
     */
    INDEX(new WordIndexPersistence()),
    /**
     * image
     */
    IMAGE(new ImagePersistence()),
    /**
     * corporate style
     */
    CORPORATE_STYLE(new CorporateStyleIconPersistence());

    private final ConversationObjectPersistence<?> persistence;

    ConversationPersistenceManager(ConversationObjectPersistence<?> persistence) {
        this.persistence = persistence;
    }

    /**
     * Unchecked cast: the caller's target type must match the stored class, or a
     * ClassCastException surfaces at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConversationObjectPersistence<?>> T getPersistence() {
        return (T) persistence;
    }
}
