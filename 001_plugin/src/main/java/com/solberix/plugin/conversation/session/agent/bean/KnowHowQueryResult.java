/*
 * Camel-case counterpart of KnowHowResponse, holding the case name, link and content plus
 * keywords, each a title and content pair in the nested KeyWord bean; Lombok supplies the
 * accessors and a no-args constructor.
 */
package com.solberix.plugin.conversation.session.agent.bean;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库查询结果中的一个客户案例：名称、链接、内容与关键词
 */
@Data
@NoArgsConstructor
public class KnowHowQueryResult {
    private String customerCaseName;
    private String customerCaseLink;
    private String customerCaseContent;
    private List<KeyWord> keyWords;

    /**
     * A keyword of the case, as title and content.
     */
    @Data
    @NoArgsConstructor
    public static class KeyWord {
        private String title;
        private String content;
    }
}
