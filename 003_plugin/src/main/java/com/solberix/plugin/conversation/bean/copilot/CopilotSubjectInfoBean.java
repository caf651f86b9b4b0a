/*
 * Plain data bean of a subject's tables and slang phrases; Lombok gives it and its nested slang
 * bean getters, setters, equality and both constructors.
 */
package com.solberix.plugin.conversation.bean.copilot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发给 AI 服务的主题信息：主题中的表和自定义的行话
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CopilotSubjectInfoBean {
    private List<TableDetailBean> tables;

    private List<SlangInfoBean> slangs;

    /**
     * 一条行话：行话问句和它的别名
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SlangInfoBean {
        private String sentence;

        private List<String> aliases;
    }
}
