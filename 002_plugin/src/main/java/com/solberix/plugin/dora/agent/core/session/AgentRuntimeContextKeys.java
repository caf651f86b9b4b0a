package com.solberix.plugin.dora.agent.core.session;

/**
 * Agent 运行上下文 contextVars 使用的 key 常量集合。
 */
public class AgentRuntimeContextKeys {

    /**
     * Agent 运行场景标签。
     */
    public static final String AGENT_RUN_SCENE_CONTEXT_KEY = "agentRunScene";

    /**
     * Bridge SSE Emitter。
     */
    public static final String BRIDGE_SSE_EMITTER = "bridgeSseEmitter";

    /**
     * Bridge 监控详情。
     */
    public static final String BRIDGE_MONITOR_DETAIL = "bridgeMonitorDetail";

    /**
     * 结果 ID。
     */
    public static final String RESULT_ID = "resultId";

    /**
     * 当前正在执行的任务。
     */
    public static final String RUNNING_TASK = "runningTask";

    /**
     * 查询 ID。
     */
    public static final String QUERY_ID = "queryId";

    /** Agent run ID。 */
    public static final String AGENT_CORE_BRIDGE_RUN_ID = "agentCoreBridgeRunId";

    /** 上次处理的事件 ID。 */
    public static final String AGENT_CORE_BRIDGE_LAST_EVENT_ID = "agentCoreBridgeLastEventId";

    /** 思考模式开关。 */
    public static final String THINKING_ENABLED = "thinkingEnabled";

    /** Plan 模式开关。 */
    public static final String PLAN_MODE = "planMode";

    /**
     * Not instantiable and holds only constants. Each value is the literal contextVars key, so
     * whoever stores and whoever reads an entry must use the same constant.
     */
    private AgentRuntimeContextKeys() {
        // 工具类,禁止实例化
    }
}
