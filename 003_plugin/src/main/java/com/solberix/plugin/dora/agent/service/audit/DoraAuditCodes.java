/*
 * Holds the string codes shared by Dora audit commands, grouped into nested holder classes for
 * module, object type, action and result. Each nested class has a private constructor, so only its
 * constants are used.
 */
package com.solberix.plugin.dora.agent.service.audit;

/**
 * Dora 审计中心统一使用的模块、对象类型、动作和结果编码。
 */
public class DoraAuditCodes {
    private DoraAuditCodes() {
    }

    /**
     * Module codes; the data center helpers in this package pass DATA.
     */
    public static class Module {
        public static final String AGENT = "AGENT";
        public static final String DATA = "DATA";
        public static final String MODEL = "MODEL";
        public static final String INTEGRATION = "INTEGRATION";

        private Module() {
        }
    }

    /**
     * Object type codes. DataCenterAuditHelper.toAuditObjectType maps node types to the four
     * DATA_* values, using DATA_SOURCE as the fallback.
     */
    public static class ObjectType {
        public static final String AGENT = "AGENT";
        public static final String DATA_DIRECTORY = "DATA_DIRECTORY";
        public static final String DATA_SUBJECT = "DATA_SUBJECT";
        public static final String DATA_DASHBOARD = "DATA_DASHBOARD";
        public static final String DATA_SOURCE = "DATA_SOURCE";
        public static final String LLM_CONFIG = "LLM_CONFIG";
        public static final String MCP_CONFIG = "MCP_CONFIG";
        public static final String SOLBERIX_ADDRESS = "SOLBERIX_ADDRESS";
        public static final String OPENCLAW_KEY = "OPENCLAW_KEY";
        public static final String OPENCLAW_CONNECTION = "OPENCLAW_CONNECTION";

        private ObjectType() {
        }
    }

    /**
     * Action codes; the data center helpers emit CREATE.
     */
    public static class Action {
        public static final String CREATE = "CREATE";
        public static final String UPDATE = "UPDATE";
        public static final String DELETE = "DELETE";
        public static final String TEST = "TEST";
        public static final String PUBLISH = "PUBLISH";
        public static final String UNPUBLISH = "UNPUBLISH";

        private Action() {
        }
    }

    /**
     * Outcome codes, with one value for success and one for failure.
     */
    public static class Result {
        public static final String SUCCESS = "SUCCESS";
        public static final String FAILURE = "FAILURE";

        private Result() {
        }
    }
}
