/*
 * Holds ids, keys, limits and text patterns shared across the conversation plugin. Nested classes
 * group the regexes, Excel labels, module names, confirmable word types, conversation modes and
 * result-processing formats. Most values are literals, but CONCLUSION_TITLE and the Excel labels
 * are fetched from the international provider during class initialization. Touching this class for
 * the first time therefore needs ProviderFactory to be ready, and those texts stay as they were
 * resolved at that moment.
 */
package com.solberix.plugin.conversation.constants;

import com.solberix.common.api.provider.ProviderFactory;

public class ConversationConstants {

    /**
     * The QA_CONFIG_* ids below extend this id with a suffix such as "-tag" or "-alias";
     * AI_ASSISTANT_CONFIG_ID does not share this prefix.
     */
    public static final String QA_CONFIG_ID             = "plugin-bi-intelligent-qa-config";
    
    /**
     * 端口监听配置
     */
    public static final String QA_CONFIG_MONITOR_ID = "plugin-bi-intelligent-qa-config-monitor";

    /**
     * 智能问答预加载配置
     */
    public static final String QA_CONFIG_PRELOAD_ID = "plugin-bi-intelligent-qa-config-preload";


    /**
     * 语义关联标签配置
     */
    public static final String QA_CONFIG_TAG_ID = "plugin-bi-intelligent-qa-config-tag";

    /**
     * 语义关联别名配置
     */
    public static final String QA_CONFIG_ALIAS_ID = "plugin-bi-intelligent-qa-config-alias";

    /**
     * 智能部件推荐
     */
    public static final String QA_CONFIG_RECOMMEND_ID = "plugin-bi-intelligent-qa-config-recommend";

    /**
     * 领域问题
     */
    public static final String QA_CONFIG_DOMAIN_QUESTION_ID = "plugin-bi-intelligent-qa-config-domain-question";

    /**
     * 用户偏好
     */
    public static final String QA_CONFIG_USER_PREFERENCE_ID = "plugin-bi-intelligent-qa-config-user-preference";

    /**
     * 报告内容
     */
    public static final String QA_CONFIG_REPORT_TEMPLATE_ID = "plugin-bi-intelligent-qa-config-report-template";

    /**
     * 其他配置
     */
    public static final String QA_CONFIG_OTHER_ID = "plugin-bi-intelligent-qa-config-other";

    /**
     * 首页自定义
     */
    public static final String QA_CONFIG_HOME_PAGE_CUSTOM_ID = "plugin-bi-intelligent-qa-config-home-page";

    /**
     * 分析方案
     */
    public static final String QA_CONFIG_ANALYSIS_PLAN_ID = "plugin-bi-intelligent-qa-config-analysis-plan";

    /**
     * AI 助手配置
     */
    public static final String AI_ASSISTANT_CONFIG_ID = "plugin-bi-ai-assistant-config";

    /**
     * Agent 集成配置
     */
    public static final String AGENT_INTEGRATION_CONFIG_ID = "plugin-bi-intelligent-qa-config-agent-integration";

    /**
     * IM 机器人配置
     */
    public static final String IM_ROBOT_CONFIG_ID = "plugin-bi-intelligent-qa-config-im-robot";

    public static final String QA_ID = "plugin-bi-intelligent-qa";

    public static final String DATA_QA_ID = "plugin-bi-intelligent-data-qa";

    public static final String DASHBOARD_QA_ID = "plugin-bi-intelligent-dashboard-qa";

    public static final String CHAT_SESSION_ID = "chatSessionId";

    public static final int DIMENSION_ENUM_LENGTH = 255;

    public static final String PUBLIC_FIELDS = "public_fields";

    public static final String GLOBAL_ALIASE_SUBJECT_ID = "GLOBAL_ALIASE_SUBJECT_ID";

    public static final String COUNT_ALL_FIELD_NAME = "1";

    public static final String WEBSOCKET_INPUT_MESSAGE_TYPE = "plugin-ai-conversation-input";

    public static final String CONVERSATION_AUTHORITY_KEY = "conversation-authority";

    public static final int CONVERSATION_AUTH_ENTITY_TYPE = 280;

    public static final int CONVERSATION_CHAT_AUTH_TYPE = 281;

    /**
     * 5 * 60 * 1000 = 300,000 milliseconds, which is five minutes; the L suffix keeps the product
     * in long arithmetic.
     */
    public static final long HTTP_PROXY_TIMEOUT = 5 * 60 * 1000L;

    public static final int DEFAULT_RECORD_NUMBER = 10000;

    public static final int LIMIT_DIMENSION_ENUM_COUNT = 10000;

    public static final int ALL_DIMENSION_ENUM_COUNT = 100000;

    public static final int DEFAULT_DIMENSION_ENUM_DATA_LENGTH_LIMIT = 20;

    public static final String DAILY_LONG_TABLE_CLEAN_JOB = "AI_DailyLongTableCleanJob";

    /**
     * Together with MAX_PORT this gives the inclusive range 1 to 65535, which leaves out port 0.
     */
    public static final int MIN_PORT = 1;

    public static final int BI_FORMAT_NUM_LEVEL_AUTO = 0;

    public static final int MAX_PORT = 65535;

    public static final String LOCALHOST = "localhost";

    public static final String HTTP_PREFIX = "http://";

    /**
     * A fixed run of middle-dot characters (U+00B7).
     */
    public static final String API_KEY_MASK = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7";

    public static final String METRIC = "METRIC";

    public static final String DIMENSION = "DIMENSION";

    public static final String DIMENSION_ENUM = "DIMENSION_ENUM";

    public static final String DATE = "DATE";

    public static final String DATE_DIMENSION = "日期字段";

    /**
     * Two newlines, so the parts joined with it are separated by one blank line.
     */
    public static final String LOGIC_CHAIN_THINKING_SEPERATOR = "\n\n";

    public static final String CACHED_HTTP_REQUEST_BODY_KEY = "cachedHttpRequestBody";

    public static final String INTELLIGENT_DISAMBIGUATION = "__INTELLIGENT__";

    /**
     * Resolved once through the international provider when this class initializes, not per
     * request.
     */
    public static final String CONCLUSION_TITLE = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_QUERY_Conclusion_Title");

    public static class RegexConstants {

        public static final String IPV4_REGEX = "^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}$";

        /**
         * At least one dot is needed. Each label is 1 to 63 characters, starts and ends with a
         * letter or digit, and has hyphens only inside; the last part is two or more letters. So
         * "example.com" matches, but "localhost" and "-a.com" do not.
         */
        public static final String DOMAIN_REGEX = "^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}$";

    }

    public static class Excel {
        /**
         * Like CONCLUSION_TITLE, these labels are looked up once, when Excel itself first
         * initializes.
         */
        public static final String FIELD = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Field");

        public static final String DIMENSION_ENUM = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Dimension_Enum");

        public static final String TABLE = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Table");

        public static final String CUSTOM_WORDS = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Custom_Words");

        public static final String CROSS_TABLE_FIELD = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Cross_Table_Field");

        public static final String PARAMETER = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_AliasesData_Parameter");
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

    public static class ChatResultDTOProcessConstants {
        /**
         * Joins two parts with an underscore; for example, String.format with "a" and "b" gives
         * "a_b".
         */
        public static final String PREVIEW_FIELD_ID_FORMAT = "%s_%s";
        public static final int PAGE_BEGIN = 1;
        public static final int PAGE_LIMIT_LEFT = 0;
        public static final String PAGE_NEXT = "NEXT";
        public static final String PAGE_PREV = "PREV";
        public static final int GROUP_TABLE_PAGE_NEXT = 4;
        public static final int GROUP_TABLE_PAGE_PREV = 3;
        public static final int ASCII_MAX = 127;
        public static final int RADIX_HEX = 16;
        /**
         * For the value 233, which is above ASCII_MAX, "[%04x]" gives "[00e9]". UNICODE_UNIT_REGEX
         * captures "00e9" back, accepting upper- or lowercase hex, and parsing it with RADIX_HEX
         * 16 returns 233.
         */
        public static final String UNICODE_FORMAT = "[%04x]";
        public static final String UNICODE_UNIT_REGEX = "\\[([0-9a-fA-F]{4})\\]";
    }

}
