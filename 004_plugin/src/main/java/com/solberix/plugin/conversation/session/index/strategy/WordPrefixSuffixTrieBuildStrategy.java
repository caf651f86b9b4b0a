/*
 * Builds a prefix trie and a suffix trie for every table of every model, holding field names,
 * non-null dimension values and field aliases, and packs both lists into a SubjectWordIndexBean of
 * type PREFIX_SUFFIX. Each word goes into the prefix trie as written and into the suffix trie
 * reversed, through insertWordOrReverseWord. That method merges shared leading text into
 * compressed edges and appends a WordFieldInfoBean to the end node. The full word kept in that
 * info bean is always the unreversed text. Afterwards the size of the bean is measured and logged.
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

public class WordPrefixSuffixTrieBuildStrategy extends WordAbstractTrieBuildStrategy {

    @Override
    public SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean,
                                                      List<TableAliasesDTO> subjectAliases,
                                                      List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        FineLoggerFactory.getLogger().info("Start Build Prefix Suffix Trie in subject : " + schemaBean.getSubjectId());
        //抽取模型中的所有的表
        List<TableSchemaBean> tableSchemaBeans = schemaBean.getModels().stream().flatMap(f -> f.getTables().stream()).collect(Collectors.toList());
        // The two lists are filled in step, so the prefix and suffix tries of a table sit at the
        // same position.
        List<WordTableTrieBean> tablePrefixTrieBeans = new ArrayList<>();
        List<WordTableTrieBean> tableSuffixTrieBeans = new ArrayList<>();
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            // Both tries carry the same table ID, which insertWordOrReverseWord copies into every
            // info bean it stores.
            WordTableTrieBean wordPrefixTrieTree = new WordTableTrieBean(tableSchemaBean.getTableId());
            WordTableTrieBean wordSuffixTrieTree = new WordTableTrieBean(tableSchemaBean.getTableId());
            //先遍历数据建立索引
            for (TableFieldDataBean fieldDataBean : tableSchemaBean.getFields()) {
                //插入字段
                String fieldName = fieldDataBean.getFieldData().getField().getName();
                WordType wordType = WordIndexBuildUtil.getWordType(fieldDataBean);
                // Field names are inserted with isAlias false. Inserting a word that is already in
                // the trie adds no node and appends another info bean to its end node, so a name
                // equal to a dimension value keeps both entries.
                insertWordOrReverseWord(wordPrefixTrieTree,
                        fieldName,
                        fieldName,
                        fieldName,
                        wordType,
                        false,
                        false);
                // With isReverse true, "abc" is stored along the path "cba", so words that share a
                // suffix share a branch.
                insertWordOrReverseWord(wordSuffixTrieTree,
                        fieldName,
                        fieldName,
                        fieldName,
                        wordType,
                        true,
                        false);
                //如果是维度的情况，将维度枚举值也放入到树中
                if (fieldDataBean.getFieldType() != null && fieldDataBean.getFieldType().equals(FieldType.Dimension)) {
                    List<Object> dimensionDataList = fieldDataBean.getFieldData().getData();
                    if (dimensionDataList == null) {
                        // With no data list, only the field name is indexed; continue moves on to
                        // the next field.
                        continue;
                    }
                    for (Object data : dimensionDataList) {
                        if (Objects.nonNull(data)) {
                            // Values keep the owning field's name and DIMENSION_ENUM in their info
                            // bean; an empty toString result inserts nothing, because the trie
                            // loop never runs.
                            insertWordOrReverseWord(wordPrefixTrieTree,
                                    data.toString(),
                                    data.toString(),
                                    fieldName,
                                    WordType.DIMENSION_ENUM,
                                    false,
                                    false);
                            insertWordOrReverseWord(wordSuffixTrieTree,
                                    data.toString(),
                                    data.toString(),
                                    fieldName,
                                    WordType.DIMENSION_ENUM,
                                    true,
                                    false);
                        }
                    }
                }

            }
            //再给会有扩展词建立索引
            Optional<TableAliasesDTO> tableAliases = WordIndexBuildUtil.findAliasesByTableId(subjectAliases, tableSchemaBean.getTableId());
            if (tableAliases.isPresent()) {
                //如果发现建表模型中的表与扩展词中的表是相同，那么直接放入到对应的补充扩展词
                List<FieldAliasesDTO> allFieldAliases = tableAliases.get().getFieldAliases();
                for (FieldAliasesDTO fieldAliases : allFieldAliases) {
                    // Aliases whose field ID is not in this table are skipped.
                    Optional<TableFieldDataBean> fieldData = WordIndexBuildUtil.findTableFieldByFieldId(tableSchemaBean, fieldAliases.getFieldId());
                    if (fieldData.isPresent()) {
                        TableFieldDataBean currentFieldData = fieldData.get();
                        String fieldName = currentFieldData.getFieldData().getField().getName();
                        WordType wordType = WordIndexBuildUtil.getWordType(currentFieldData);
                        for (String aliasesWord : fieldAliases.getAliases()) {
                            // Aliases keep the field's word type but are flagged isAlias true in
                            // both tries.
                            insertWordOrReverseWord(wordPrefixTrieTree,
                                    aliasesWord,
                                    aliasesWord,
                                    fieldName,
                                    wordType,
                                    false,
                                    true);
                            insertWordOrReverseWord(wordSuffixTrieTree,
                                    aliasesWord,
                                    aliasesWord,
                                    fieldName,
                                    wordType,
                                    true,
                                    true);
                        }
                    }
                }
            }
            tablePrefixTrieBeans.add(wordPrefixTrieTree);
            tableSuffixTrieBeans.add(wordSuffixTrieTree);
        }
        // The inverted-index list is empty for this type; the Long.MIN_VALUE size is replaced once
        // the estimator has measured the built bean.
        SubjectWordIndexBean subjectWordIndexBean = new SubjectWordIndexBean(schemaBean.getSubjectId(),
                WordIndexType.PREFIX_SUFFIX,
                tablePrefixTrieBeans,
                tableSuffixTrieBeans,
                Collections.emptyList(),
                Long.MIN_VALUE);
        long indexMemoryUsed = ConversationMemoryEstimator.calculateObjectSize(subjectWordIndexBean);
        subjectWordIndexBean.setIndexSize(indexMemoryUsed);
        FineLoggerFactory.getLogger().info("Build Prefix and Suffix Trie with size :" + indexMemoryUsed / 1000000d + " MB");
        return subjectWordIndexBean;
    }
}
