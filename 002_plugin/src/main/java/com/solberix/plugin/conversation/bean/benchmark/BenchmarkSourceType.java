/*
 * Maps benchmark question-answer pairs between the text shown for their source type, the bean
 * fields that hold a subject or tag id, and the names used in Excel rows. `fromTypeDisplay` turns
 * a type label into a constant. `fillBeanFromRow` then resolves the row's name through the map for
 * that constant and stores the id. `getSubjectDisplayName` goes the other way, from a stored id
 * back to a name. `SUBJECT` is the catch-all: it takes every label that is not exactly the tag
 * label.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.excel.data.BenchmarkQueryExcelRow;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * 基准测试问答对数据来源类型
 */
public enum BenchmarkSourceType {
    
    /**
     * 主题
     * 每条问答对对应1个主题id
     */
    SUBJECT {
        // Returns only the subject label; the metric and tag labels are ignored.
        @Override
        public String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
            return typeSubjectDisplay;
        }
        
        @Override
        public String getSubjectDisplayName(BenchmarkQueryBean benchmarkQueryBean, Map<String, String> tagIdToName) {
            // An empty subject id gives an empty name without calling `ConversationSubjectUtil`.
            if (StringUtils.isEmpty(benchmarkQueryBean.getSubjectId())) {
                return "";
            }
            return ConversationSubjectUtil.getSubjectNameBySubjectId(benchmarkQueryBean.getSubjectId());
        }
    },
    
    /**
     * 标签
     * 每条问答对对应1个标签id
     */
    TAG {
        @Override
        public String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
            return typeTagDisplay;
        }
        
        @Override
        public String getSubjectDisplayName(BenchmarkQueryBean benchmarkQueryBean, Map<String, String> tagIdToName) {
            // A null tag id and an id missing from `tagIdToName` both give an empty string, so the
            // caller cannot tell them apart.
            return benchmarkQueryBean.getTagId() != null ? tagIdToName.getOrDefault(benchmarkQueryBean.getTagId(), "") : "";
        }
    };
    
    /**
     * 获取类型显示名称
     *
     * @param typeSubjectDisplay 主题类型显示名称
     * @param typeMetricDisplay 指标类型显示名称
     * @param typeTagDisplay 标签包类型显示名称
     * @return 类型显示名称
     */
    public abstract String getTypeDisplay(String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay);
    
    /**
     * 从类型显示名称解析 BenchmarkSourceType
     *
     * @param typeDisplay 类型显示名称
     * @param typeSubjectDisplay 主题类型显示名称
     * @param typeMetricDisplay 指标类型显示名称
     * @param typeTagDisplay 标签包类型显示名称
     * @return BenchmarkSourceType 枚举值
     */
    public static BenchmarkSourceType fromTypeDisplay(String typeDisplay, String typeSubjectDisplay, String typeMetricDisplay, String typeTagDisplay) {
        // A null label is treated as empty, so the `trim` below cannot throw and the method falls
        // through to `SUBJECT`.
        if (typeDisplay == null) {
            typeDisplay = "";
        }
        typeDisplay = typeDisplay.trim();
        
        // 指标类型统一映射为 SUBJECT
        if (typeTagDisplay != null && typeTagDisplay.equals(typeDisplay)) {
            return TAG;
        }
        
        return SUBJECT;
    }
    
    /**
     * 获取主题/标签显示名称
     * 根据类型返回对应的主题名称或标签名称
     *
     * @param benchmarkQueryBean 基准测试问答数据
     * @param tagIdToName 标签ID到名称的映射
     * @return 主题/标签显示名称
     */
    public abstract String getSubjectDisplayName(BenchmarkQueryBean benchmarkQueryBean, Map<String, String> tagIdToName);
    
    /**
     * 从 Excel 行填充 BenchmarkQueryBean
     * 根据类型将 subjectName 映射到对应字段
     *
     * @param bean 目标 Bean
     * @param row Excel 行数据
     * @param subjectNameToId 主题名称到ID的映射
     * @param tagNameToId 标签名称到ID的映射
     */
    public void fillBeanFromRow(BenchmarkQueryBean bean, BenchmarkQueryExcelRow row,
                                Map<String, String> subjectNameToId, Map<String, String> tagNameToId) {
        // The source type is set before any check, so a bean whose row fails below still carries
        // this type.
        bean.setSourceType(this);
        switch (this) {
            case TAG:
                // The cell text is trimmed before lookup so padding does not miss the map key. A
                // blank name is rejected, with the row's query in the message to locate it.
                String tagName = row.getSubjectName() != null ? row.getSubjectName().trim() : "";
                if (StringUtils.isEmpty(tagName)) {
                    throw new IllegalArgumentException("Tag name is required for type TAG, query: " + row.getQuery());
                }
                // A null map is handled like a missing key: both raise the unknown-name error.
                String tagId = tagNameToId != null ? tagNameToId.get(tagName) : null;
                if (tagId == null) {
                    throw new IllegalArgumentException("Unknown tag name or no permission: " + tagName);
                }
                bean.setTagId(tagId);
                break;
            case SUBJECT:
            default:
                String subjectName = row.getSubjectName() != null ? row.getSubjectName().trim() : "";
                if (StringUtils.isEmpty(subjectName)) {
                    throw new IllegalArgumentException("Subject name is required for type SUBJECT, query: " + row.getQuery());
                }
                // The same pattern as `TAG`, but resolved through `subjectNameToId` and written to
                // the subject id field.
                String subjectId = subjectNameToId != null ? subjectNameToId.get(subjectName) : null;
                if (subjectId == null) {
                    throw new IllegalArgumentException("Unknown subject name or no permission: " + subjectName);
                }
                bean.setSubjectId(subjectId);
                break;
        }
    }
}
