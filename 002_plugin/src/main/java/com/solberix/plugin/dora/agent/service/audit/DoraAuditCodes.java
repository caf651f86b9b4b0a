/*
 * Holds the string codes for module, object type, action and result that audit commands carry,
 * grouped in nested constant classes. Each code's value equals its constant name. The same text
 * can occur in two groups: Module.AGENT and ObjectType.AGENT are both "AGENT", so a code means
 * something only together with the command field it is placed in.
 */
package com.solberix.plugin.dora.agent.service.audit;

/**
 * 定义 Dora 接入审计平台时使用的模块、对象类型、动作和结果编码。
 */
public class DoraAuditCodes {
    /**
     * The private constructors here and in each nested class leave the codes reachable only as
     * static fields.
     */
    private DoraAuditCodes() {
    }

    /**
     * 审计模块编码。
     */
    public static class Module {
        /**
         * Agent 管理审计模块。
         */
        public static final String AGENT = "AGENT";
        /**
         * 数据中心审计模块。
         */
        public static final String DATA = "DATA";
        /**
         * 模型接入审计模块。
         */
        public static final String MODEL = "MODEL";
        /**
         * MCP/OpenClaw 集成审计模块。
         */
        public static final String INTEGRATION = "INTEGRATION";

        /**
         * Module codes are passed as the module argument of DoraAuditCommandFactory.of;
         * DataCenterAuditHelper uses DATA.
         */
        private Module() {
        }
    }

    /**
     * 审计对象类型编码。
     */
    public static class ObjectType {
        /**
         * Agent 对象。
         */
        public static final String AGENT = "AGENT";
        /**
         * 数据目录对象。
         */
        public static final String DATA_DIRECTORY = "DATA_DIRECTORY";
        /**
         * 数据主题对象。
         */
        public static final String DATA_SUBJECT = "DATA_SUBJECT";
        /**
         * 仪表盘对象。
         */
        public static final String DATA_DASHBOARD = "DATA_DASHBOARD";
        /**
         * 指标集对象。
         */
        public static final String DATA_METRIC_SET = "DATA_METRIC_SET";
        /**
         * 数据源对象。
         */
        public static final String DATA_SOURCE = "DATA_SOURCE";
        /**
         * LLM 配置对象。
         */
        public static final String LLM_CONFIG = "LLM_CONFIG";
        /**
         * MCP 配置对象。
         */
        public static final String MCP_CONFIG = "MCP_CONFIG";
        /**
         * SolbeRix 地址对象。
         */
        public static final String SOLBERIX_ADDRESS = "SOLBERIX_ADDRESS";
        /**
         * OpenClaw Key 对象。
         */
        public static final String OPENCLAW_KEY = "OPENCLAW_KEY";
        /**
         * OpenClaw 连接对象。
         */
        public static final String OPENCLAW_CONNECTION = "OPENCLAW_CONNECTION";

        /**
         * DataCenterAuditHelper.toAuditObjectType picks one of the five DATA_ codes, defaulting to
         * DATA_SOURCE.
         */
        private ObjectType() {
        }
    }

    /**
     * 审计动作编码。
     */
    public static class Action {
        /**
         * 创建动作。
         */
        public static final String CREATE = "CREATE";
        /**
         * 更新动作。
         */
        public static final String UPDATE = "UPDATE";
        /**
         * 删除动作。
         */
        public static final String DELETE = "DELETE";
        /**
         * 测试动作。
         */
        public static final String TEST = "TEST";
        /**
         * 发布动作。
         */
        public static final String PUBLISH = "PUBLISH";
        /**
         * 取消发布动作。
         */
        public static final String UNPUBLISH = "UNPUBLISH";

        /**
         * DataCenterAuditHelper emits only CREATE.
         */
        private Action() {
        }
    }

    /**
     * 审计结果编码。
     */
    public static class Result {
        /**
         * 成功结果。
         */
        public static final String SUCCESS = "SUCCESS";
        /**
         * 失败结果。
         */
        public static final String FAILURE = "FAILURE";

        private Result() {
        }
    }
}
