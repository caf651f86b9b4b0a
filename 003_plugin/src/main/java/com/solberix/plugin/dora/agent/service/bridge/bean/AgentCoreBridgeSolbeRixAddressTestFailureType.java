package com.solberix.plugin.dora.agent.service.bridge.bean;

/**
 * SolbeRix 地址测试失败分类
 */
public enum AgentCoreBridgeSolbeRixAddressTestFailureType {
    /**
     * SolbeRix 与 FineAI 版本不匹配
     */
    VERSION_MISMATCH,
    /**
     * SolbeRix 无法连接到 FineAI
     */
    BI_WEB_TO_FINEAI_CONNECTION_FAILED,
    /**
     * FineAI 无法反向连接 SolbeRix
     */
    FINEAI_TO_BI_WEB_CONNECTION_FAILED
}
