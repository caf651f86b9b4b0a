/*
 * Builds the runtime soul text sent to Agent Core from the agent's trimmed system prompt followed
 * by tagged policy blocks. These cover the agent's visible name, the current BI user name, and how
 * ask_clarification should pass options. The name and user blocks are left out when their value is
 * null or blank. The clarification block is always appended last.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.bean.AgentBean;

/**
 * Agent Core bridge 下发提示词策略构建器。
 * <p>
 * 这里维护身份策略和澄清工具使用约束。
 */
public final class AgentCoreBridgePromptBuilder {
    /**
     * 澄清工具 options 参数的使用策略。
     */
    private static final String CLARIFICATION_OPTIONS_POLICY =
            "\n\n<clarification_options_policy>\n"
                    + "调用 ask_clarification 时，如果可以合理归纳出有限候选项，应优先通过 options 参数传递候选项，不要只把候选项写在 question 或 context 文本里。\n"
                    + "question 只写用户需要回答的问题；context 写背景说明；options 写可选项数组。\n"
                    + "如果候选项不确定，可以给出 2-6 个常见选项，并保留补充说明入口。\n"
                    + "只有确实无法枚举候选时，才不传 options，让用户自由补充。\n"
                    + "</clarification_options_policy>";

    /**
     * 工具方法类不需要实例。
     */
    private AgentCoreBridgePromptBuilder() {
    }

    /**
     * 构建下发到 Agent Core 的最终 Soul 提示词。
     * <p>
     * 在系统提示词后追加身份策略和 clarification 策略说明。
     * </p>
     */
    public static String buildRuntimeSoul(AgentBean agentBean) {
        // A null user name leaves out the current-user block.
        return buildRuntimeSoul(agentBean, null);
    }

    /**
     * 构建包含当前 BI 用户身份策略的 Agent Core 运行 Soul。
     */
    public static String buildRuntimeSoul(AgentBean agentBean, String fineUserName) {
        // A null system prompt becomes empty, so the result then starts with the blank-line
        // separator of the first block. For example, prompt " Hi " with name "Bot" and no user
        // gives "Hi", then the identity block, then the clarification block.
        String basePrompt = agentBean.getSystemPrompt() == null ? "" : agentBean.getSystemPrompt().trim();
        return basePrompt + buildIdentityPolicy(agentBean) + buildCurrentUserPolicy(fineUserName) + CLARIFICATION_OPTIONS_POLICY;
    }

    private static String buildIdentityPolicy(AgentBean agentBean) {
        // The agent name is trimmed but not escaped, unlike the user name.
        String name = trimToNull(agentBean.getName());
        if (name == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\n\n<agent_identity_policy>\n");
        builder.append("你的用户可见名称是“").append(name).append("”。\n");
        builder.append("当用户询问你的身份或名称时，使用该名称回答。\n");
        builder.append("</agent_identity_policy>");
        return builder.toString();
    }

    private static String buildCurrentUserPolicy(String fineUserName) {
        String userName = trimToNull(fineUserName);
        if (userName == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\n\n<current_user_identity_policy>\n");
        // The user name is escaped so that backslashes, the Chinese quote marks and line breaks
        // cannot end the quoted value early or split the line. A newline in a name appears as the
        // two characters \n.
        builder.append("当前 BI 用户名是“").append(escapePolicyValue(userName)).append("”。\n");
        builder.append("当用户询问当前用户、登录用户、用户名或“我是谁”时，必须逐字使用该用户名回答。\n");
        builder.append("不要推测、补全、纠正或改写该用户名。\n");
        builder.append("</current_user_identity_policy>");
        return builder.toString();
    }

    private static String escapePolicyValue(String value) {
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not doubled again.
        return value
                .replace("\\", "\\\\")
                .replace("“", "\\“")
                .replace("”", "\\”")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Returns the trimmed value, or null when the input is null or only whitespace.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
