package com.solberix.plugin.conversation.bean.dc.relation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * <p>
 * 对句意图RAG
 * </p>
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DCSubjectFieldRelation {
    /**
     * 主题id
     */
    private String subjectId;
    /**
     * 一个拆句，关联到的多个字段（以及他们的文本特征值）
     * 例如对句，“2022年各个门店的收入”，对应到 “2022”，“门店名”，“收入”3个字段
     * key是对句，value是关联的字段列表
     */
    private Map<String, DCFieldRelation> fieldRelations;
}
