/*
 * Shared constants for the conversation plugin: config and entity identifiers, size limits,
 * network checks, and nested groups for Excel labels, modules, confirmable word types,
 * conversation modes and chat result paging and formatting. Most values are compile-time literals.
 * Only the Excel group resolves localized text at runtime.
 */
package com.solberix.plugin.conversation.constants;

import com.solberix.common.api.provider.ProviderFactory;

public class ConversationConstants {
    public static final String QA_CONFIG_ID = "plugin-bi-intelligent-qa-config";
    public static final String QA_CONFIG_MONITOR_ID = "plugin-bi-intelligent-qa-config-monitor";
    public static final String QA_CONFIG_PRELOAD_ID = "plugin-bi-intelligent-qa-config-preload";
    public static final String QA_CONFIG_TAG_ID = "plugin-bi-intelligent-qa-config-tag";
    public static final String QA_CONFIG_ALIAS_ID = "plugin-bi-intelligent-qa-config-alias";
    public static final String QA_CONFIG_RECOMMEND_ID = "plugin-bi-intelligent-qa-config-recommend";
    public static final String QA_CONFIG_DOMAIN_QUESTION_ID = "plugin-bi-intelligent-qa-config-domain-question";
    public static final String QA_CONFIG_OTHER_ID = "plugin-bi-intelligent-qa-config-other";
    public static final String QA_CONFIG_HOME_PAGE_CUSTOM_ID = "plugin-bi-intelligent-qa-config-home-page";
    public static final String QA_CONFIG_ANALYSIS_PLAN_ID = "plugin-bi-intelligent-qa-config-analysis-plan";
    public static final String AI_ASSISTANT_CONFIG_ID = "plugin-bi-ai-assistant-config";

    public static final String QA_ID = "plugin-bi-intelligent-qa";

    public static final String CHAT_SESSION_ID = "chatSessionId";
    public static final int DIMENSION_ENUM_LENGTH = 255;

    public static final String PUBLIC_FIELDS = "public_fields";
    public static final String COUNT_ALL_FIELD_NAME = "1";

    //ai websocket
    public static final String WEBSOCKET_INPUT_MESSAGE_TYPE = "plugin-ai-conversation-input";

    public static final String CONVERSATION_AUTHORITY_KEY = "conversation-authority";
    public static final int CONVERSATION_AUTH_ENTITY_TYPE = 280;
    public static final int CONVERSATION_CHAT_AUTH_TYPE = 281;

    /**
     * The long literal makes the multiplication itself long, so 300 * 1000L evaluates to 300000.
     */
    public static final long HTTP_PROXY_TIMEOUT = 300 * 1000L;

    public static final int DEFAULT_RECORD_NUMBER = 10000;
    public static final int LIMIT_DIMENSION_ENUM_COUNT = 10000;
    public static final int ALL_DIMENSION_ENUM_COUNT = 100000;
    public static final int DEFAULT_DIMENSION_ENUM_DATA_LENGTH_LIMIT = 20;

    public static final String DAILY_LONG_TABLE_CLEAN_JOB = "AI_DailyLongTableCleanJob";

    /**
     * MIN_PORT and MAX_PORT bound the valid port range at 1 to 65535 inclusive, so port 0 falls
     * outside it.
     */
    public static final int MIN_PORT = 1;
    public static final int BI_FORMAT_NUM_LEVEL_AUTO = 0;
    public static final int MAX_PORT = 65535;
    /**
     * LOCALHOST contains no dot, so DOMAIN_REGEX on its own would reject it.
     */
    public static final String LOCALHOST = "localhost";
    public static final String HTTP_PREFIX = "http://";

    public static class RegexConstants {
        public static final String IPV4_REGEX = "^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}$";
        /**
         * Requires one or more labels, each followed by a dot. A label has 1 to 63 letters, digits
         * or hyphens and does not start or end with a hyphen. An alphabetic top-level part of at
         * least two letters must come last. So a.bc matches, while -a.bc and a.b1 do not.
         */
        public static final String DOMAIN_REGEX = "^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$";
    }

    public static class Excel {
        /**
         * Each label is fetched once through the international provider when Excel is first
         * initialized. Because it is static final, it is never re-read afterwards.
         */
        public static final String FIELD = ProviderFactory
                .INSTANCE
                .getInternationalProvider()
                .getLocalText("Fine-Plugin-ChatBI_Field");

        public static final String DIMENSION_ENUM = ProviderFactory
                .INSTANCE
                .getInternationalProvider()
                .getLocalText("Fine-Plugin-ChatBI_Dimension_Enum");

        public static final String TABLE = ProviderFactory
                .INSTANCE
                .getInternationalProvider()
                .getLocalText("Fine-Plugin-ChatBI_Table");

        public static final String CUSTOM_WORDS = ProviderFactory
                .INSTANCE
                .getInternationalProvider()
                .getLocalText("Fine-Plugin-ChatBI_Custom_Words");

        public static final String CROSS_TABLE_FIELD = ProviderFactory
                .INSTANCE
                .getInternationalProvider()
                .getLocalText("Fine-Plugin-ChatBI_Cross_Table_Field");
    }

    public static class Module {
        public static final String SUBJECT_MODULE = "Subject";
        public static final String DATA_CENTER_MODULE = "DataCenter";
    }

    public static class ConfirmableWordType {
        public static final String DISAMBIGUATION = "Disambiguation";
        public static final String MISSING = "Missing";
    }

    public static class ConversationMode {
        public static final String SPEED = "speed";
        public static final String SMART = "smart";
    }

    /**
     * ChatResultDTO 处理用到的常量
     */
    public static class ChatResultDTOProcessConstants {
        // id
        public static final String PREVIEW_FIELD_ID_FORMAT = "%s_%s";

        // page
        public static final int PAGE_BEGIN = 1;
        public static final int PAGE_LIMIT_LEFT = 0;
        public static final String PAGE_NEXT = "NEXT";
        public static final String PAGE_PREV = "PREV";

        // actionType
        public static final int GROUP_TABLE_PAGE_NEXT = 4;
        public static final int GROUP_TABLE_PAGE_PREV = 3;

        // format
        public static final int ASCII_MAX = 127;
        /**
         * 127 is the largest seven-bit code point, and 16 is the radix used to read back the hex
         * digits.
         */
        public static final int RADIX_HEX = 16;
        /**
         * String.format("[%04x]", 20013) yields [4e2d]. Small values are zero-padded, so 10 gives
         * [000a].
         */
        public static final String UNICODE_FORMAT = "[%04x]";
        /**
         * Matches exactly four hex digits in brackets, in either case, and captures them as group
         * 1. Parsing that group with RADIX_HEX turns [4e2d] back into 20013. This reverses
         * UNICODE_FORMAT only for values up to 0xffff, because larger values format to more than
         * four digits.
         */
        public static final String UNICODE_UNIT_REGEX = "\\[([0-9a-fA-F]{4})\\]";
    }
}
