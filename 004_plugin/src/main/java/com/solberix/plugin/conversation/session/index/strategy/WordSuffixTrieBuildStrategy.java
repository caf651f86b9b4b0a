/*
 * Builds a subject's suffix word index. For every table of every model, one trie is filled with
 * field names, non-null Dimension values and configured field aliases, always through
 * insertWordOrReverseWord with true as the sixth argument. The finished tries go into the second
 * list slot of a SubjectWordIndexBean of type SUFFIX. That bean's memory is then estimated,
 * recorded on the bean and logged before it is returned.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.conversation.util.WordIndexBuildUtil;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Mirrors WordPrefixTrieBuildStrategy entry for entry, so any change to which words are indexed
 * must be made in both classes to keep the two indexes matching.
 */
public class WordSuffixTrieBuildStrategy extends WordAbstractTrieBuildStrategy {

    /**
     * Produces a new index on each call, reading the schema and alias list but not the preload
     * configuration.
     */
    @Override
    public SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean,
                                                      List<TableAliasesDTO> subjectAliases,
                                                      List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        FineLoggerFactory.getLogger().info("Start Build Suffix Trie in subject : " + schemaBean.getSubjectId());
        // Flattening across models means a table shared by several models is indexed once per
        // occurrence.
        List<TableSchemaBean> tableSchemaBeans = schemaBean.getModels().stream().flatMap(f -> f.getTables().stream()).collect(Collectors.toList());
        List<WordTableTrieBean> tableSuffixTrieBeans = new ArrayList<>();

        // 遍历所有表
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {

            // Keyed by table id, which is also what the alias lookup below matches on.
            WordTableTrieBean wordSuffixTrieTree = new WordTableTrieBean(tableSchemaBean.getTableId());

            // 构建所有字段名及维度字段值的反转索引树
            for (TableFieldDataBean fieldDataBean : tableSchemaBean.getFields()) {
                String fieldName = fieldDataBean.getFieldData().getField().getName();
                WordType wordType = WordIndexBuildUtil.getWordType(fieldDataBean);
                // The sixth argument true is what separates this index from the prefix one; the
                // last flag stays false for non-alias words.
                insertWordOrReverseWord(wordSuffixTrieTree, fieldName, fieldName, fieldName, wordType, true, false);
                // Only Dimension fields contribute values, and a field with a null type is treated
                // like a measure here.
                if (fieldDataBean.getFieldType() != null && fieldDataBean.getFieldType().equals(FieldType.Dimension)) {
                    List<Object> dimensionDataList = fieldDataBean.getFieldData().getData();
                    if (dimensionDataList == null) {
                        // Moves to the next field without indexing values, but after the name
                        // insertion above.
                        continue;
                    }
                    for (Object data : dimensionDataList) {
                        // Null entries are ignored, and others are indexed through toString, for
                        // example 3.5 becomes "3.5".
                        if (Objects.nonNull(data)) {
                            // The word type is fixed to DIMENSION_ENUM rather than derived from
                            // the field.
                            insertWordOrReverseWord(wordSuffixTrieTree, data.toString(), data.toString(), fieldName, WordType.DIMENSION_ENUM, true, false);
                        }
                    }
                }
            }

            // 构建所有别名的反转索引
            Optional<TableAliasesDTO> tableAliases = WordIndexBuildUtil.findAliasesByTableId(subjectAliases, tableSchemaBean.getTableId());
            // Tables without alias configuration end up with names and values only.
            if (tableAliases.isPresent()) {
                List<FieldAliasesDTO> allFieldAliases = tableAliases.get().getFieldAliases();
                for (FieldAliasesDTO fieldAliases : allFieldAliases) {
                    // An alias record pointing at a field id missing from this table is skipped.
                    Optional<TableFieldDataBean> fieldData = WordIndexBuildUtil.findTableFieldByFieldId(tableSchemaBean, fieldAliases.getFieldId());
                    if (fieldData.isPresent()) {
                        TableFieldDataBean currentFieldData = fieldData.get();
                        String fieldName = currentFieldData.getFieldData().getField().getName();
                        WordType wordType = WordIndexBuildUtil.getWordType(currentFieldData);
                        for (String aliasesWord : fieldAliases.getAliases()) {
                            // Both flags are true: the sixth as for every word in this index, and
                            // the last because the word is an alias mapped to the real field name.
                            insertWordOrReverseWord(wordSuffixTrieTree, aliasesWord, aliasesWord, fieldName, wordType, true, true);
                        }
                    }
                }
            }
            // Added unconditionally, so the list has one trie per flattened table.
            tableSuffixTrieBeans.add(wordSuffixTrieTree);
        }
        // The suffix tries occupy the second list slot, and the first and third lists are empty.
        SubjectWordIndexBean subjectWordIndexBean = new SubjectWordIndexBean(schemaBean.getSubjectId(),
                WordIndexType.SUFFIX,
                Collections.emptyList(),
                tableSuffixTrieBeans,
                Collections.emptyList(),
                Long.MIN_VALUE);
        // Estimated on the complete bean, including every table trie.
        long indexMemoryUsed = ConversationMemoryEstimator.calculateObjectSize(subjectWordIndexBean);
        subjectWordIndexBean.setIndexSize(indexMemoryUsed);
        // Uses a decimal megabyte, so 1,200,000 is logged as 1.2 MB.
        FineLoggerFactory.getLogger().info("Build Suffix Trie with size :" + ((double) indexMemoryUsed / 1000000) + " MB");
        return subjectWordIndexBean;
    }

}
