/*
 * Builds a subject's prefix word index as one trie per table, taken from every table of every
 * model in the schema. Each trie holds the table's field names, the non-null values of its
 * Dimension fields, and any aliases configured for its fields. Every entry goes through the
 * inherited insertWordOrReverseWord and carries the name of the field it belongs to. The tries are
 * wrapped in a SubjectWordIndexBean of type PREFIX, and the bean's estimated size is then stored
 * on it and logged.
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
 * Differs from WordSuffixTrieBuildStrategy only in passing false as the sixth insertion argument
 * and in which list slot of the result bean receives the tries.
 */
public class WordPrefixTrieBuildStrategy extends WordAbstractTrieBuildStrategy {

    /**
     * Returns a new bean on each call, built only from schemaBean and subjectAliases.
     */
    @Override
    public SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean,
                                                      List<TableAliasesDTO> subjectAliases,
                                                      List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        FineLoggerFactory.getLogger().info("Start Build Prefix Trie in subject : " + schemaBean.getSubjectId());
        // Tables from all models are merged into one list, so a table listed under two models
        // yields two tries with the same table id.
        List<TableSchemaBean> tableSchemaBeans = schemaBean.getModels().stream().flatMap(f -> f.getTables().stream()).collect(Collectors.toList());
        List<WordTableTrieBean> tablePrefixTrieBeans = new ArrayList<>();

        // 遍历所有表
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {

            // The table id is the only key linking a trie back to its table and to its alias
            // configuration.
            WordTableTrieBean wordPrefixTrieTree = new WordTableTrieBean(tableSchemaBean.getTableId());

            // 构建所有字段名及维度字段值的索引
            for (TableFieldDataBean fieldDataBean : tableSchemaBean.getFields()) {
                String fieldName = fieldDataBean.getFieldData().getField().getName();
                WordType wordType = WordIndexBuildUtil.getWordType(fieldDataBean);
                // A field name is inserted as both word arguments and as the owning field; both
                // trailing flags are false because this is not an alias entry.
                insertWordOrReverseWord(wordPrefixTrieTree, fieldName, fieldName, fieldName, wordType, false, false);

                // Fields with a null or non-Dimension type get only their name indexed.
                if (fieldDataBean.getFieldType() != null && fieldDataBean.getFieldType().equals(FieldType.Dimension)) {
                    List<Object> dimensionDataList = fieldDataBean.getFieldData().getData();
                    if (dimensionDataList == null) {
                        // This skips only the value loop for this field; its name is already in
                        // the trie, and alias handling below still runs.
                        continue;
                    }
                    for (Object data : dimensionDataList) {
                        // Null elements are skipped, and any other value is indexed by its
                        // toString text, so an Integer 42 becomes the word "42".
                        if (Objects.nonNull(data)) {
                            // Values are always typed DIMENSION_ENUM, whatever getWordType would
                            // report for the field.
                            insertWordOrReverseWord(wordPrefixTrieTree, data.toString(), data.toString(), fieldName, WordType.DIMENSION_ENUM, false, false);
                        }
                    }
                }
            }

            // 以字段为视角，为字段构建其对应的别名索引
            Optional<TableAliasesDTO> tableAliases = WordIndexBuildUtil.findAliasesByTableId(subjectAliases, tableSchemaBean.getTableId());
            // A table with no alias entry keeps only its field names and dimension values.
            if (tableAliases.isPresent()) {
                List<FieldAliasesDTO> allFieldAliases = tableAliases.get().getFieldAliases();
                for (FieldAliasesDTO fieldAliases : allFieldAliases) {
                    // Aliases whose field id does not match a field of this table are dropped
                    // without notice.
                    Optional<TableFieldDataBean> fieldData = WordIndexBuildUtil.findTableFieldByFieldId(tableSchemaBean, fieldAliases.getFieldId());
                    if (fieldData.isPresent()) {
                        TableFieldDataBean currentFieldData = fieldData.get();
                        String fieldName = currentFieldData.getFieldData().getField().getName();
                        WordType wordType = WordIndexBuildUtil.getWordType(currentFieldData);
                        for (String aliasesWord : fieldAliases.getAliases()) {
                            // The final true marks an alias entry, and it is stored against the
                            // real field name, so alias "revenue" on field "amount" resolves to
                            // "amount".
                            insertWordOrReverseWord(wordPrefixTrieTree, aliasesWord, aliasesWord, fieldName, wordType, false, true);
                        }
                    }
                }
            }
            // Every table contributes a trie, even when it has no fields or aliases.
            tablePrefixTrieBeans.add(wordPrefixTrieTree);
        }
        // Prefix tries fill the first list slot, and the other two lists stay empty.
        SubjectWordIndexBean subjectWordIndexBean = new SubjectWordIndexBean(schemaBean.getSubjectId(),
                WordIndexType.PREFIX,
                tablePrefixTrieBeans,
                Collections.emptyList(),
                Collections.emptyList(),
                Long.MIN_VALUE);
        // The size is measured only after the bean is built, so it covers every trie it holds.
        long indexMemoryUsed = ConversationMemoryEstimator.calculateObjectSize(subjectWordIndexBean);
        subjectWordIndexBean.setIndexSize(indexMemoryUsed);
        // Divides by 1,000,000, so an estimate of 2,500,000 is logged as 2.5 MB.
        FineLoggerFactory.getLogger().info("Build Prefix Trie with size :" + ((double) indexMemoryUsed / 1000000) + " MB");
        return subjectWordIndexBean;
    }
}
