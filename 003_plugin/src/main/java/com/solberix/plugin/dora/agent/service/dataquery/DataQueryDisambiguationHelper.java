/*
 * Merges disambiguation choices a caller has already made into the beans that query resolution
 * produces, or builds beans from those choices alone. Missing word type, table and field name are
 * filled in from the subject schema. A choice is matched to a bean by its word and by whatever
 * table, model and word-type metadata it carries. hasUnresolvedDisambiguation then reports whether
 * any bean still lacks a field name, and toDisambiguationDTO turns a bean into a response item.
 * All members are static and the constructor is private.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DataQueryDisambiguationHelper {

  private DataQueryDisambiguationHelper() {}

  /**
   * Neither disambiguations nor the elements of preResolvedChoices are null-checked here, so both
   * must be non-null. Only null word or field is skipped, not empty strings. A choice that matches
   * no bean is dropped, and a matched bean gets the selected field first, then any non-blank
   * metadata.
   */
  static void applyPreResolvedChoices(List<DisambiguationBean> disambiguations, List<DataQueryParams.PreResolvedChoice> preResolvedChoices) {
    if (preResolvedChoices == null) {
      return;
    }
    for (DataQueryParams.PreResolvedChoice choice : preResolvedChoices) {
      if (choice.getWord() == null || choice.getSelectedField() == null) {
        continue;
      }
      DisambiguationBean target = findMatchedDisambiguationBean(disambiguations, choice);
      if (target != null) {
        target.setFieldName(choice.getSelectedField());
        applyChoiceMetadata(target, choice);
      }
    }
  }

  /**
   * Returns false for a null or empty list. Otherwise a single bean whose field name is null or
   * empty makes the result true.
   */
  static boolean hasUnresolvedDisambiguation(List<DisambiguationBean> disambiguations) {
    if (CollectionUtils.isEmpty(disambiguations)) {
      return false;
    }
    return disambiguations.stream().anyMatch(b -> StringUtils.isEmpty(b.getFieldName()));
  }

  /**
   * Null or blank entries are skipped here, unlike in applyPreResolvedChoices. Non-blank subject
   * and model ids on the choice override the ones passed in.
   */
  static List<DisambiguationBean> buildDisambiguationFromChoices(List<DataQueryParams.PreResolvedChoice> preResolvedChoices, SubjectSchemaBean schemaBean, String subjectId, String modelId) {
    List<DisambiguationBean> result = new ArrayList<>();
    if (preResolvedChoices == null) {
      return result;
    }

    for (DataQueryParams.PreResolvedChoice choice : preResolvedChoices) {
      if (choice == null || StringUtils.isBlank(choice.getWord()) || StringUtils.isBlank(choice.getSelectedField())) {
        continue;
      }
      DisambiguationBean bean = new DisambiguationBean();
      bean.setWord(choice.getWord());
      bean.setFieldName(choice.getSelectedField());
      bean.setSubjectId(subjectId);
      bean.setModelId(modelId);
      applyChoiceMetadata(bean, choice);
      if (StringUtils.isBlank(bean.getSubjectId())) {
        bean.setSubjectId(subjectId);
      }
      if (StringUtils.isBlank(bean.getModelId())) {
        bean.setModelId(modelId);
      }
      // Schema lookup runs when the choice gave no usable word type (an unknown name leaves it
      // null) or no table id. The lookup may replace the field name with the field's transfer
      // name.
      if (bean.getWordType() == null || StringUtils.isBlank(bean.getTableId())) {
        enrichDisambiguationBySchema(bean, schemaBean, choice.getSelectedField(), bean.getModelId());
      }
      result.add(bean);
    }
    return result;
  }

  static QueryResolveResultDTO.DisambiguationDTO toDisambiguationDTO(DisambiguationBean bean) {
    // Candidates are always an empty list, and a null word type maps to a null name.
    return QueryResolveResultDTO.DisambiguationDTO.builder().word(bean.getWord()).selectedField(bean.getFieldName()).wordType(bean.getWordType() != null ? bean.getWordType().name() : null).subjectId(bean.getSubjectId()).modelId(bean.getModelId()).tableId(bean.getTableId()).transferName(bean.getTransferName()).dimensionEnum(bean.getDimensionEnum()).candidates(Collections.emptyList()).build();
  }

  /**
   * Scans beans with the same word and returns the first that passes isSameDisambiguationChoice.
   * It remembers the first same-word bean as a fallback.
   */
  private static DisambiguationBean findMatchedDisambiguationBean(List<DisambiguationBean> disambiguations, DataQueryParams.PreResolvedChoice choice) {
    DisambiguationBean sameWordBean = null;
    for (DisambiguationBean bean : disambiguations) {
      if (!StringUtils.equals(choice.getWord(), bean.getWord())) {
        continue;
      }
      if (sameWordBean == null) {
        sameWordBean = bean;
      }
      if (isSameDisambiguationChoice(bean, choice)) {
        return bean;
      }
    }
    // The fallback is used only when the choice carries no metadata. For example, a choice for
    // "sales" with tableId t1, when the only "sales" bean has table t2, returns null. The same
    // choice without a tableId returns that bean.
    return hasChoiceMetadata(choice) ? null : sameWordBean;
  }

  private static boolean hasChoiceMetadata(DataQueryParams.PreResolvedChoice choice) {
    return StringUtils.isNotBlank(choice.getTableId()) || StringUtils.isNotBlank(choice.getModelId()) || StringUtils.isNotBlank(choice.getWordType()) || StringUtils.isNotBlank(choice.getTransferName()) || StringUtils.isNotBlank(choice.getDimensionEnum());
  }

  /**
   * Each non-blank table, model or word type on the choice must equal the bean's value. After
   * that, a selected field equal to the bean's field name or transfer name matches. Otherwise it
   * matches only if the choice has no metadata, so a choice that sets only transferName or
   * dimensionEnum must match by field.
   */
  private static boolean isSameDisambiguationChoice(DisambiguationBean bean, DataQueryParams.PreResolvedChoice choice) {
    if (StringUtils.isNotBlank(choice.getTableId()) && !StringUtils.equals(choice.getTableId(), bean.getTableId())) {
      return false;
    }
    if (StringUtils.isNotBlank(choice.getModelId()) && !StringUtils.equals(choice.getModelId(), bean.getModelId())) {
      return false;
    }
    if (StringUtils.isNotBlank(choice.getWordType()) && (bean.getWordType() == null || !StringUtils.equals(choice.getWordType(), bean.getWordType().name()))) {
      return false;
    }
    if (StringUtils.equals(choice.getSelectedField(), bean.getFieldName()) || StringUtils.equals(choice.getSelectedField(), bean.getTransferName())) {
      return true;
    }
    return !hasChoiceMetadata(choice);
  }

  /**
   * Only non-blank values overwrite the bean. An unknown word type name is logged at info level
   * and leaves the bean's existing word type as it was.
   */
  private static void applyChoiceMetadata(DisambiguationBean bean, DataQueryParams.PreResolvedChoice choice) {
    if (StringUtils.isNotBlank(choice.getWordType())) {
      try {
        bean.setWordType(WordType.valueOf(choice.getWordType()));
      } catch (IllegalArgumentException e) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] Unknown preResolved wordType: {}", choice.getWordType());
      }
    }
    if (StringUtils.isNotBlank(choice.getSubjectId())) {
      bean.setSubjectId(choice.getSubjectId());
    }
    if (StringUtils.isNotBlank(choice.getModelId())) {
      bean.setModelId(choice.getModelId());
    }
    if (StringUtils.isNotBlank(choice.getTableId())) {
      bean.setTableId(choice.getTableId());
    }
    if (StringUtils.isNotBlank(choice.getTransferName())) {
      bean.setTransferName(choice.getTransferName());
    }
    if (StringUtils.isNotBlank(choice.getDimensionEnum())) {
      bean.setDimensionEnum(choice.getDimensionEnum());
    }
  }

  /**
   * When no single field matches, the word type becomes UNK and the table and field name are left
   * as they were. On a match, the field name becomes the transfer name if it is non-blank, else
   * the raw name, and transferName is copied even when blank.
   */
  private static void enrichDisambiguationBySchema(DisambiguationBean bean, SubjectSchemaBean schemaBean, String selectedField, String modelId) {
    TableFieldDataBean matchedField = findSelectedField(schemaBean, selectedField, modelId);
    if (matchedField == null) {
      bean.setWordType(WordType.UNK);
      return;
    }

    bean.setTableId(matchedField.getTableId());
    WordType wordType = ConversationSubjectUtil.getWordType(matchedField);
    bean.setWordType(wordType != null ? wordType : WordType.UNK);
    if (matchedField.getFieldData() != null && matchedField.getFieldData().getField() != null) {
      String transferName = matchedField.getFieldData().getField().getTransferName();
      bean.setFieldName(StringUtils.defaultIfBlank(transferName, matchedField.getFieldData().getField().getName()));
      bean.setTransferName(transferName);
    }
  }

  private static TableFieldDataBean findSelectedField(SubjectSchemaBean schemaBean, String selectedField, String modelId) {
    if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels()) || StringUtils.isBlank(selectedField)) {
      return null;
    }

    // The part after the last '.' is taken as the table name
    String targetFieldName = selectedField;
    String targetTableName = null;
    int lastDotIndex = selectedField.lastIndexOf('.');
    // Splitting only happens when the dot is neither the first nor the last character. For
    // example, "amount.orders" gives field "amount" and table "orders", "a.b.c" gives field "a.b"
    // and table "c", and "amount." stays whole with no table filter.
    if (lastDotIndex > 0 && lastDotIndex < selectedField.length() - 1) {
      targetFieldName = selectedField.substring(0, lastDotIndex);
      targetTableName = selectedField.substring(lastDotIndex + 1);
    }

    List<TableFieldDataBean> exactNameMatches = new ArrayList<>();
    for (SubjectModelSchemaBean model : schemaBean.getModels()) {
      // An empty modelId searches every model.
      if (StringUtils.isNotEmpty(modelId) && !StringUtils.equals(modelId, model.getModelId())) {
        continue;
      }
      if (CollectionUtils.isEmpty(model.getTables())) {
        continue;
      }
      for (TableSchemaBean table : model.getTables()) {
        if (StringUtils.isNotEmpty(targetTableName) && !StringUtils.equals(targetTableName, table.getTableName())) {
          continue;
        }
        if (CollectionUtils.isEmpty(table.getFields())) {
          continue;
        }
        for (TableFieldDataBean field : table.getFields()) {
          if (field.getFieldData() == null || field.getFieldData().getField() == null) {
            continue;
          }
          TableFieldInfo fieldInfo = field.getFieldData().getField();
          if (StringUtils.equals(targetFieldName, fieldInfo.getName()) || StringUtils.equals(targetFieldName, fieldInfo.getTransferName())) {
            exactNameMatches.add(field);
          }
        }
      }
    }

    // Zero matches, or the same name in several tables or models, returns null, which the caller
    // turns into UNK.
    if (exactNameMatches.size() != 1) {
      return null;
    }

    return exactNameMatches.get(0);
  }

}
