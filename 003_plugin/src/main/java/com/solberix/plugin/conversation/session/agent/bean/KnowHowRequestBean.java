/*
 * A mutable bean with a no-arg constructor, so it can be built field by field and turned into
 * JSON. The online flag defaults to false.
 */
package com.solberix.plugin.conversation.session.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发给 know-how 引擎的一次知识查询：查询 id、问句、提问的用户和是否联网
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KnowHowRequestBean {
    private String queryId;

    private String query;

    private String userName;

    private boolean online;
}
