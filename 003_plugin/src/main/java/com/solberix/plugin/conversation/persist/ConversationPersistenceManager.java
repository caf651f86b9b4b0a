/*
 * Registry enum that holds one shared persistence instance for each kind of stored conversation
 * object. Each instance is built when the enum class initializes and is reached through
 * getPersistence.
 */
package com.solberix.plugin.conversation.persist;

/**
 * 持久化管理
 *
 */
public enum ConversationPersistenceManager {
    /**
     * 持久化SubjectSchemaBean，包括骨骼图和关联列
     */
    SCHEMA(new SchemaPersistence()),

    /**
     * 持久化词索引
     */
    INDEX(new WordIndexPersistence()),

    /**
     * 持久化图片
     */
    IMAGE(new ImagePersistence()),


    /**
     * 持久化大模型配置的企业风格图标
     */
    CORPORATE_STYLE(new CorporateStyleIconPersistence()),

    /**
     * 持久化智能体头像
     */
    AGENT_AVATAR(new AgentAvatarPersistence()),

    /**
     * 持久化知识库图标
     */
    KNOWLEDGE_BASE_ICON(new KnowledgeBaseIconPersistence()),

    /**
     * 持久化字段推荐关联关系总JSON
     */
    FIELD_RELATION(new FieldRelationPersistence()),

    /**
     * 持久化历史对话BIResult
     */
    HISTORY_BI_RESULT(new HistoryBIResultPersistence());

    private final ConversationObjectPersistence<?> persistence;

    ConversationPersistenceManager(ConversationObjectPersistence<?> persistence) {
        this.persistence = persistence;
    }

    /**
     * This is an unchecked cast to whatever type the caller assigns the result to. For example,
     * asking SCHEMA for a WordIndexPersistence compiles but throws ClassCastException at the call
     * site.
     */
    public <T extends ConversationObjectPersistence<?>> T getPersistence() {
        return (T) persistence;
    }
}
