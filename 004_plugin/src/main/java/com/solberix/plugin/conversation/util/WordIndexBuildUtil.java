package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;
import java.util.Optional;

public class WordIndexBuildUtil {
    /**
     * Get word type for a table field: 维度, 日期, 指标, or UNK when the field type is missing
     *
     * @param fieldDataBean The table field data
     * @return The word type
     */
    public static WordType getWordType(TableFieldDataBean fieldDataBean) {
        FieldType fieldType = fieldDataBean.getFieldType();
        WordType wordType = null;
        if (fieldType == null) {
            wordType = WordType.UNK;
        } else if (fieldType.equals(FieldType.Dimension)) {
            wordType = WordType.DIMENSION;
        } else if (fieldType.equals(FieldType.Metric)) {
            wordType = WordType.METRIC;
        } else if (fieldType.equals(FieldType.Date)) {
            wordType = WordType.DATE_DIMENSION;
        }
        return wordType;
    }

    /**
     * 根据 tableId 找到对应的 TableAliasesDTO
     *
     * @param subjectAliases 主题别名集合
     * @param tableId        表的ID
     * @return Optional 包含 TableAliasesDTO
     */
    public static Optional<TableAliasesDTO> findAliasesByTableId(List<TableAliasesDTO> subjectAliases, String tableId) {
        // If several entries share the tableId, which one comes back is not fixed.
        return subjectAliases.stream()
                .filter(m -> m.getTableId().equals(tableId))
                .findAny();
    }


    /**
     * 根据 schemaBean, 通过 fieldId 找到对应的 TableFieldDataBean
     */
    public static Optional<TableFieldDataBean> findTableFieldByFieldId(TableSchemaBean schemaBean, String fieldId) {
        // Only the first field with a matching id is used; an empty Optional means the id is
        // absent from this schema.
        return schemaBean.getFields().stream().filter(m -> m.getFieldData().getField().getId().equals(fieldId)).findAny();
    }

    /**
     * 计算两个字符串的共同前缀长度
     *
     * @param a 字符串a
     * @param b 字符串b
     * @return 共同前缀的长度
     */
    public static int commonPrefixLength(String a, String b) {
        // Example: "abcd" and "abxy" give 2, "ab" and "abc" give 2; UTF-16 chars are compared one
        // by one.
        int minLength = Math.min(a.length(), b.length());
        for (int i = 0; i < minLength; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }
        return minLength;
    }

}
