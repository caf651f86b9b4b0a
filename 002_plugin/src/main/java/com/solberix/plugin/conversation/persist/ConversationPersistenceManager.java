/*
 * Enum registry that ties each persisted kind of conversation object to one persistence instance.
 * Each instance is created once, when the enum is first loaded. Callers pick a constant and call
 * getPersistence to reach the store for that kind.
 */
package com.solberix.plugin.conversation.persist;

public enum ConversationPersistenceManager {
    /**
     * 持久化schema
     */
    SCHEMA(new SchemaPersistence()),
    /**
     * 持久化图片
     */
    IMAGE(new ImagePersistence()),
    /**
     * 持久化企业风格图标
     */
    CORPORATE_STYLE(new CorporateStyleIconPersistence()),
    /**
     * 持久化Agent头像
     */
    AGENT_AVATAR(new AgentAvatarPersistence()),
    /**
     * 持久化知识库图标
     */
    KNOWLEDGE_BASE_ICON(new KnowledgeBaseIconPersistence()),
    /**
     * 持久化历史BI结果
     */
    HISTORY_BI_RESULT(new HistoryBIResultPersistence());

    /**
     * The store for this constant, shared by every caller that asks for it.
     */
    private final ConversationObjectPersistence<?> persistence;

    ConversationPersistenceManager(final ConversationObjectPersistence<?> persistence) {
        this.persistence = persistence;
    }

    /**
     * Unchecked cast to whatever type the caller's assignment infers, so asking a constant for the
     * wrong persistence subtype compiles and only fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConversationObjectPersistence<?>> T getPersistence() {
        return (T) persistence;
    }
}
