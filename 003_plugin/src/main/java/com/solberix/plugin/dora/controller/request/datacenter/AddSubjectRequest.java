package com.solberix.plugin.dora.controller.request.datacenter;

import java.util.List;

import lombok.Data;

/**
 * 添加主题请求
 */
@Data
public class AddSubjectRequest {
    
    /**
     * 主题列表
     */
    private List<SubjectEntry> subjects;
    
    /**
     * 目标父节点ID
     */
    private String parentId;
    /**
     * A DoraResourceScope name; blank means the default scope.
     */
    private String scope;
    
    /**
     * 主题条目
     */
    @Data
    public static class SubjectEntry {
        /**
         * 主题名称
         */
        private String subjectName;
        
        /**
         * 主题ID
         */
        private String subjectId;
        
        /**
         * 分析类型
         */
        private Integer analysisType;
    }
}
