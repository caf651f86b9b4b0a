package com.solberix.plugin.ai.base.model;

/**
 * implementations are deserialized by type name, so they must carry @Model (or be registered with jackson)
 * example {"modelType": "unaryFilter", "column": "age", "filterType": "EQUAL"}
 *
 */
public interface ConversationModel {
}
