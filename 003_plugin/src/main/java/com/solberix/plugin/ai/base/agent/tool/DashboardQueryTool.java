/*
 * Dashboard query tool under the AI tool interface; its definition getter returns null.
 */
package com.solberix.plugin.ai.base.agent.tool;

/**
 * @description 报表数据查询工具
 */
public class DashboardQueryTool implements AITool {

    @Override
    public ToolDefine getToolDefine() {
        return null;
    }
}
