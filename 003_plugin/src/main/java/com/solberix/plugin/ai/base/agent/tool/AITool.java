package com.solberix.plugin.ai.base.agent.tool;

/**
 * @description AI调用工具接口定义
 */
public interface AITool {

    /**
     * 工具定义
     *
     * @return 返回工具定义的数据
     */
    ToolDefine getToolDefine();
}
