/*
 * Static helpers that turn subject word-frequency records into field suggestions for one model
 * schema. Records are first narrowed to the model's tables. Those of one word type are then
 * ordered by count and resolved to schema fields, and the resulting list is trimmed, or padded
 * with randomly picked fields of a given field type, to a requested size.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RecommendUtils {
    public static List<SubjectWordFrequencyBean> getModelWords(SubjectModelSchemaBean modelSchemaBean,
            List<SubjectWordFrequencyBean> subjectWordFrequencyList) {
        // Table ids go into a set so each record's table check is a hash lookup.
        Set<String> tableIds = modelSchemaBean.getTables().stream().map(TableSchemaBean::getTableId).collect(Collectors.toSet());
        return subjectWordFrequencyList.stream()
                .filter(f -> tableIds.contains(f.getTableId()))
                .collect(Collectors.toList());
    }

    /**
     * Matches the record's table id, then a field whose name or transfer name equals the record's
     * word. The first hit wins, and the result is empty when nothing matches.
     */
    public static Optional<TableFieldDataBean> transferTableFieldInfo(SubjectModelSchemaBean modelSchemaBean, SubjectWordFrequencyBean subjectWordFrequencyBean) {
        return modelSchemaBean.getTables().stream()
                .filter(t -> StringUtils.equals(t.getTableId(), subjectWordFrequencyBean.getTableId()))
                .flatMap(t -> t.getFields().stream())
                .filter(
                        f -> StringUtils.equals(f.getFieldData().getField().getName(), subjectWordFrequencyBean.getWord())
                                || StringUtils.equals(f.getFieldData().getField().getTransferName(), subjectWordFrequencyBean.getWord())
                )
                .findFirst();
    }

    public static List<TableFieldDataBean> getTypeFields(SubjectModelSchemaBean modelSchemaBean, List<TableFieldDataBean> sortedFrequentWords, int size, FieldType fieldType) {
        List<TableFieldDataBean> typeFields = modelSchemaBean.findFields(fieldType);

        // The size is capped at the number of fields of this type, so asking for 10 when only 4
        // exist gives at most 4.
        if (size > typeFields.size()) {
            size = typeFields.size();
        }

        // This branch changes the given frequent-word list in place and returns that same list,
        // and it also removes entries from the list returned by findFields.
        if (sortedFrequentWords.size() < size) {
            // Removal relies on TableFieldDataBean equality, so fields already suggested by
            // frequency are not added twice.
            typeFields.removeAll(sortedFrequentWords);
            List<Integer> indexes = new ArrayList<>();
            // Random picks come only from the first size positions of the remaining fields. With
            // size 3, one frequent field and 5 others, indexes {0,1,2} are shuffled and two of
            // those fields are appended.
            for (int i = 0; i < size && i < typeFields.size(); i++) {
                indexes.add(i);
            }
            Collections.shuffle(indexes);
            // Stops once the list reaches size or the remaining fields run out.
            for (int j = 0; sortedFrequentWords.size() < size && typeFields.size() > j; j++) {
                sortedFrequentWords.add(typeFields.get(indexes.get(j)));
            }
            return sortedFrequentWords;
        } else {
            // Enough frequent fields already exist, so a new list of the first size entries is
            // returned.
            return sortedFrequentWords.stream().limit(size).collect(Collectors.toList());
        }
    }

    @NotNull
    public static List<TableFieldDataBean> getSortedFrequentFields(SubjectModelSchemaBean modelSchemaBean,
            List<SubjectWordFrequencyBean> modelWordFrequencyBeans, WordType wordType) {
        // Records of the given type are ordered by count, highest first, and records with no
        // matching field in the schema are dropped. For example, counts 2, 9 and 5 come out as 9,
        // 5, 2.
        return modelWordFrequencyBeans.stream()
                .filter(t -> t.getType().equals(wordType))
                .sorted(Comparator.comparingInt(SubjectWordFrequencyBean::getCount).reversed())
                .map(f -> transferTableFieldInfo(modelSchemaBean, f))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }


}
