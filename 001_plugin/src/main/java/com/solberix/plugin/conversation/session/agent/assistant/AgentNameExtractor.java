/*
 * A langchain4j AI service whose prompt asks the model to pull full company names out of the query
 * as an array, or [] when none is found; extract returns the model's raw text, which callers must
 * parse.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

public interface AgentNameExtractor {
    @SystemMessage("""
            你的任务是从用户输入中提取出完整的公司名称。
            以下是用户输入：
            <user_input>
            {{query}}
            </user_input>
            公司名称通常具有一些特征，如包含“有限公司”“股份公司”“集团”“合伙企业”等常见的公司类型标识词汇。
            输出要求：
            -["XX公司", "XX公司", ... "XX公司"]。
            -如果没有有效的公司名称输出[]。
            务必严格按照输出要求输出，严禁生成多余内容。""")
    @UserMessage("""
            用户问题：{{query}} {{thinkOption}}""")
    String extract(@V("query") String query, @V("thinkOption") String thinkOption);
}
