/*
 * Maps each kind of conversation object to one persistence instance, created once with its enum
 * constant, so every caller of that constant shares the same instance through getPersistence.
 */
package com.solberix.plugin.conversation.persist;

public enum ConversationPersistenceManager {

    SCHEMA(new SchemaPersistence()),
    INDEX(new WordIndexPersistence()),
    IMAGE(new ImagePersistence()),
    CORPORATE_STYLE(new CorporateStyleIconPersistence()),
    FIELD_RELATION(new FieldRelationPersistence());

    private final ConversationObjectPersistence<?> persistence;

    ConversationPersistenceManager(ConversationObjectPersistence<?> persistence) {
        this.persistence = persistence;
    }

    /**
     * The return type is whatever the caller assigns to, through an unchecked cast, so a
     * mismatched target type fails with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConversationObjectPersistence<?>> T getPersistence() {
        return (T) persistence;
    }
}
