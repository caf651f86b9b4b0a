package com.solberix.plugin.dora.agent.core.session;

/**
 * Runtime-context keys used by framework code during setup and execution.
 */
public class AgentRuntimeContextKeys {

    /**
     * Current request-scoped SSE emitter.
     */
    public static final String BRIDGE_SSE_EMITTER = "bridgeSseEmitter";

    /**
     * Bridge for returning monitor details to framework callers.
     */
    public static final String BRIDGE_MONITOR_DETAIL = "bridgeMonitorDetail";

    /**
     * Current query id.
     */
    public static final String QUERY_ID = "queryId";

    /**
     * AgentCore runId for this run.
     */
    public static final String AGENT_CORE_BRIDGE_RUN_ID = "agentCoreBridgeRunId";

    /**
     * Latest AgentCore bridge event id.
     */
    public static final String AGENT_CORE_BRIDGE_LAST_EVENT_ID = "agentCoreBridgeLastEventId";

    /**
     * Whether the current request enabled thinking mode.
     */
    public static final String THINKING_ENABLED = "thinkingEnabled";

    /**
     * Run scene.
     *
     * @see AgentRunScene
     */
    public static final String AGENT_RUN_SCENE_CONTEXT_KEY = "agentRunScene";

    /**
     * These values are the actual map keys, so changing a string breaks any code that reads or
     * writes by the old literal.
     */
    public static final String RESULT_ID = "resultId";

    public static final String RUNNING_TASK = "runningTask";

    /**
     * Constants only; the private constructor blocks instances.
     */
    private AgentRuntimeContextKeys() {
    }
}
