/*
 * Builds an n-gram inverted index for each table. Every field name, non-null dimension value and
 * field alias is cut into substrings of two to four characters, and each substring maps to the
 * WordFieldInfoBean records it came from. Fields set to load ALL in the preload configuration also
 * index shorter pieces: single characters for field names and aliases, and only the first
 * character for dimension values. The per-table indexes go into a SubjectWordIndexBean of type
 * INVERTED_INDEX, whose size is then measured with ConversationMemoryEstimator.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordFieldInfoBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableInvertedIndexBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.conversation.util.WordIndexBuildUtil;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class WordInvertedIndexBuildStrategy implements WordIndexBuildStrategy {
    @Override
    public SubjectWordIndexBean buildSubjectWordIndex(SubjectSchemaBean schemaBean,
                                                      List<TableAliasesDTO> subjectAliases,
                                                      List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        FineLoggerFactory.getLogger().info("Start Build Inverted Index in subject : " + schemaBean.getSubjectId());
        //抽取模型中的所有的表
        List<TableSchemaBean> tableSchemaBeans = schemaBean.getModels().stream().flatMap(f -> f.getTables().stream()).collect(Collectors.toList());
        List<WordTableInvertedIndexBean> tableIndexTrieBeans = new ArrayList<>();
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            WordTableInvertedIndexBean wordIndexTrieTree = new WordTableInvertedIndexBean(tableSchemaBean.getTableId());
            //先遍历数据建立索引
            for (TableFieldDataBean fieldDataBean : tableSchemaBean.getFields()) {
                //插入字段
                String fieldName = fieldDataBean.getFieldData().getField().getName();
                WordType wordType = WordIndexBuildUtil.getWordType(fieldDataBean);
                // Looked up per field by table ID and field ID; the result decides whether
                // single-character pieces are indexed for this field's name and dimension values.
                boolean isAllLoadField = checkAllLoadField(preLoadFieldConfigDTOS, fieldDataBean.getTableId(), fieldDataBean.getFieldData().getField().getId());
                insert(wordIndexTrieTree,
                        fieldName,
                        fieldName,
                        wordType,
                        tableSchemaBean.getTableId(),
                        false,
                        isAllLoadField,
                        false);
                //如果是维度的情况，将维度枚举值也放入到树中
                if (fieldDataBean.getFieldType() != null && fieldDataBean.getFieldType().equals(FieldType.Dimension)) {
                    List<Object> dimensionDataList = fieldDataBean.getFieldData().getData();
                    if (dimensionDataList == null) {
                        // A dimension field with no data list keeps only its name in the index;
                        // continue just moves on to the next field.
                        continue;
                    }
                    for (Object data : dimensionDataList) {
                        if (Objects.nonNull(data)) {
                            // Each value is stored with the owning field's name and
                            // DIMENSION_ENUM, so a hit on a value leads back to its field;
                            // toString gives the indexed text.
                            insert(wordIndexTrieTree,
                                    data.toString(),
                                    fieldName,
                                    WordType.DIMENSION_ENUM,
                                    tableSchemaBean.getTableId(),
                                    false,
                                    isAllLoadField,
                                    true);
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
                    // Aliases for a field ID that is not in this table are skipped, and nothing is
                    // inserted for them.
                    Optional<TableFieldDataBean> fieldData = WordIndexBuildUtil.findTableFieldByFieldId(tableSchemaBean, fieldAliases.getFieldId());
                    if (fieldData.isPresent()) {
                        TableFieldDataBean currentFieldData = fieldData.get();
                        String fieldName = currentFieldData.getFieldData().getField().getName();
                        WordType wordType = WordIndexBuildUtil.getWordType(currentFieldData);
                        boolean isAllLoadField = checkAllLoadField(preLoadFieldConfigDTOS, currentFieldData.getTableId(), currentFieldData.getFieldData().getField().getId());
                        for (String aliasesWord : fieldAliases.getAliases()) {
                            // Alias entries carry isAlias true and the field's own word type, and
                            // record the alias text itself as the full word.
                            insert(wordIndexTrieTree,
                                    aliasesWord,
                                    fieldName,
                                    wordType,
                                    tableSchemaBean.getTableId(),
                                    true,
                                    isAllLoadField,
                                    false);
                        }
                    }
                }
            }
            tableIndexTrieBeans.add(wordIndexTrieTree);
        }
        SubjectWordIndexBean subjectWordIndexBean = new SubjectWordIndexBean(schemaBean.getSubjectId(),
                WordIndexType.INVERTED_INDEX,
                Collections.emptyList(),
                Collections.emptyList(),
                tableIndexTrieBeans,
                Long.MIN_VALUE);
        // The Long.MIN_VALUE size passed above is replaced here by the estimated size of the built
        // bean; the prefix and suffix lists stay empty for this type.
        long indexMemoryUsed = ConversationMemoryEstimator.calculateObjectSize(subjectWordIndexBean);
        subjectWordIndexBean.setIndexSize(indexMemoryUsed);
        FineLoggerFactory.getLogger().info("Build Inverted Index with size :" + indexMemoryUsed / 1000000d + " MB");
        return subjectWordIndexBean;
    }


    /**
     * Builds a single WordFieldInfoBean and appends that same instance to the list of every
     * substring. A substring that occurs twice in the word, such as "ab" in "abab", therefore
     * lists the bean twice.
     */
    private void insert(WordTableInvertedIndexBean root,
                        String word,
                        String fieldName,
                        WordType wordType,
                        String tableId,
                        boolean isAlias,
                        boolean isAllLoadField,
                        boolean isDimensionEnum) {
        //如果是需要全部加载的情况，词汇切割就从1开始
        int nGramRangeLow = isAllLoadField ? 1 : 2;
        // A fixed upper bound, so no key is longer than four characters, whatever the length of
        // the word.
        int nGramRangeHigh = 4;
        List<String> subWords = generateSubstrings(word, nGramRangeLow, nGramRangeHigh, isAllLoadField, isDimensionEnum);
        WordFieldInfoBean wordFieldInfoBean = new WordFieldInfoBean(tableId, wordType, fieldName, word, isAlias);
        for (String subWord : subWords) {
            Map<String, List<WordFieldInfoBean>> rootInvertedIndexMap = root.getInvertedIndexMap();
            if (!rootInvertedIndexMap.containsKey(subWord)) {
                List<WordFieldInfoBean> wordList = new ArrayList<>();
                wordList.add(wordFieldInfoBean);
                rootInvertedIndexMap.put(subWord, wordList);
            } else {
                List<WordFieldInfoBean> wordList = rootInvertedIndexMap.get(subWord);
                wordList.add(wordFieldInfoBean);
            }
        }
    }

    /**
     * Returns every substring whose length lies between low and high inclusive, ordered by start
     * position and then by length. For example, "abcde" with 2..4 gives ab, abc, abcd, bc, bcd,
     * bcde, cd, cde, de. A word shorter than low gives nothing, so a one-character name of a
     * normal field is not indexed.
     */
    private List<String> generateSubstrings(String word, int low, int high, boolean isAllLoadField, boolean isDimensionEnum) {
        List<String> result = new ArrayList<>();
        //如果是需要全部加载的字段，第一个字需要做索引
        if (isAllLoadField && isDimensionEnum && StringUtils.isNotEmpty(word)) {
            // Only an all-load dimension value gets its first character as a key. low is then
            // raised from 1 to 2 so no other single characters are added; "ab" gives a and ab.
            result.add(word.substring(0, 1));
            low += 1;
        }
        int length = word.length();

        for (int i = 0; i < length; i++) {
            // j - i is the substring length, so the loop stops at the end of the word or at high
            // characters, whichever comes first.
            for (int j = i + low; j <= length && j - i <= high; j++) {
                result.add(word.substring(i, j));
            }
        }

        return result;
    }

    /**
     * True only if some preload entry matches both IDs and has type ALL; a null or empty list
     * gives false.
     */
    private boolean checkAllLoadField(List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS, String tableId, String fieldId) {
        if (CollectionUtils.isEmpty(preLoadFieldConfigDTOS)) {
            return false;
        }
        return preLoadFieldConfigDTOS.stream()
                .anyMatch(preLoadFieldConfigDTO ->
                        preLoadFieldConfigDTO.getFieldId().equals(fieldId)
                                && preLoadFieldConfigDTO.getTableId().equals(tableId)
                                && preLoadFieldConfigDTO.getFieldPreloadType().equals(FieldPreLoadType.ALL)
                );
    }


}
