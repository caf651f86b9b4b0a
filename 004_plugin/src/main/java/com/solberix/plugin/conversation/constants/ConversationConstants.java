/*
 * Shared constants for the conversation plugin: plugin and config ids, the chat session id key, a
 * websocket input message type and a numeric length of 255. Nested holders group Excel labels,
 * module names, confirmable word types and conversation modes.
 */
package com.solberix.plugin.conversation.constants;

public class ConversationConstants {

    public static final String QA_CONFIG_ID = "plugin-bi-intelligent-qa-config";

    public static final String QA_ID = "plugin-bi-intelligent-qa";

    public static final String CHAT_SESSION_ID = "chatSessionId";

    public static final int DIMENSION_ENUM_LENGTH = 255;

    public static final String PUBLIC_FIELDS = "public_fields";

    /**
     * PUBLIC_FIELD_CN and Excel.PUBLIC_FIELD hold the same text, so an edit to one should be
     * matched in the other.
     */
    public static final String PUBLIC_FIELD_CN = "跨表字段";

    public static final String WEBSOCKET_INPUT_MESSAGE_TYPE = "plugin-ai-conversation-input";

    /**
     * These labels are Chinese text, unlike the English-valued constants in the other groups.
     */
    public static class Excel {

        public static final String FIELD = "字段";

        public static final String DIMENSION_ENUM = "维度枚举值";

        public static final String TABLE = "表";

        public static final String CUSTOM_WORDS = "自定义词";

        public static final String PUBLIC_FIELD = "跨表字段";
    }

    public static class Module {

        public static final String SUBJECT_MODULE = "Subject";

        public static final String DATA_CENTER_MODULE = "DataCenter";
    }

    public static class ConfirmableWordType {

        public static final String DISAMBIGUATION = "Disambiguation";

        public static final String MISSING ="Missing";
    }

    public static class ConversationMode {

        public static final String SPEED = "speed";

        public static final String SMART = "smart";
    }
}
