package com.solberix.plugin.conversation.session.agent.response;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库检索返回的一条案例：来源id、名称、链接、正文与关键词索引；字段名即返回的 JSON 名
 */
@Data
@NoArgsConstructor
public class KnowHowResponse {
    private String source_id;
    private String source_name;
    private String source_link;
    private String content;
    private List<Index> indexes;

    /**
     * A keyword of the case: its title (such as 客户) and its content.
     */
    @Data
    @NoArgsConstructor
    public static class Index {
        private String title;
        private String content;
    }
}
