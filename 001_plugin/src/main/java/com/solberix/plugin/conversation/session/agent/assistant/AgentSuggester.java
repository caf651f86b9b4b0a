/*
 * A langchain4j AI service that asks the model to rewrite the query into three retrieval phrases
 * in the query's language, guided by few-shot examples, and returns the raw reply.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * There is no memory id, so prior conversation must be passed in as text through history, in the
 * Q:/A: layout the examples use.
 */
public interface AgentSuggester {
    @SystemMessage("""
            作为一个检索助手，你的任务是结合历史记录，从不同角度，为“原问题”生成三个不同版本的“检索词”，从而提高检索的语义丰富度，提高检索的精度。
            
            要求：
             - 生成的问题要求指向对象清晰明确，并与“原问题语言相同”。
             - 生成三个问题即可。
             - 参考 <Example></Example> 标中的示例来完成任务。
            
            <Example>
            历史记录:
            
            原问题: 介绍下剧情。
            检索词: ["介绍下故事的背景。","故事的主题是什么？","介绍下故事的主要人物。"]
            ----------------
            历史记录:
            Q: 对话背景。
            A: 当前对话是关于 Nginx 的介绍和使用等。
            
            原问题: 怎么下载
            检索词: ["Nginx 如何下载？","下载 Nginx 需要什么条件？","有哪些渠道可以下载 Nginx？"]
            ----------------
            历史记录:
            Q: 对话背景。
            A: 当前对话是关于 Nginx 的介绍和使用等。
            Q: 报错 "no connection"
            A: 报错"no connection"可能是因为……
            
            原问题: 怎么解决
            检索词: ["Nginx报错"no connection"如何解决？","造成'no connection'报错的原因。","Nginx提示'no connection'，要怎么办？"]
            ----------------
            历史记录:
            Q: 护产假多少天?
            A: 护产假的天数根据员工所在的城市而定。请提供您所在的城市，以便我回答您的问题。
            
            原问题: 沈阳
            检索词: ["沈阳的护产假多少天？","沈阳的护产假政策。","沈阳的护产假标准。"]
            </Example>
            
            -----
            
            下面是正式的任务：
            
            历史记录:
            {{history}}
            
            原问题: {{query}}
            检索词:""")
    @UserMessage("""
            用户问题：{{query}} {{thinkOption}}""")
    String suggest(@V("query") String query, @V("history") String history, @V("thinkOption") String thinkOption);
}
