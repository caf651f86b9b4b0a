package com.solberix.plugin.ai.base.agent.tool;

/**
 * @description 工具定义信息
 */
public interface ToolDefine {

}
