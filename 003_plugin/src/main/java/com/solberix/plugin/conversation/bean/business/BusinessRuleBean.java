/*
 * Converts a business rule between its stored entity form and an in-memory form. In the entity,
 * business type, range type and effect rule are plain strings and the keywords are a single JSON
 * array string. In this bean they are enums and a string list. fromEntity parses each field
 * through parseEnum and getKeyWordsList, and toEntity writes the enum names back and serializes
 * the keywords with fastjson2.
 */
package com.solberix.plugin.conversation.bean.business;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.BusinessRuleEntity;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.RangeType;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BusinessRuleBean {

    private String ruleId;
    private String subjectId;
    private BusinessType businessType;
    private String description;
    private RangeType rangeType;
    private List<String> keywords;
    private Boolean global;
    private String userId;
    private EffectRule effectRule;

    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    /**
     * Rejects a null entity outright. Unrecognized enum text also fails, with an
     * IllegalArgumentException naming the field. Malformed keyword JSON does not fail: it is only
     * logged and becomes an empty list.
     */
    public static BusinessRuleBean fromEntity(BusinessRuleEntity businessRuleEntity) {
        if (businessRuleEntity == null) {
            throw new IllegalArgumentException("BusinessRuleEntity cannot be null");
        }
        return new BusinessRuleBean(
                businessRuleEntity.getId(),
                businessRuleEntity.getSubjectId(),
                getBusinessType(businessRuleEntity),
                businessRuleEntity.getDescription(),
                getRangeType(businessRuleEntity),
                getKeyWordsList(businessRuleEntity),
                businessRuleEntity.getGlobal(),
                businessRuleEntity.getUserId(),
                getEffectRule(businessRuleEntity)
        );
    }


    private static BusinessType getBusinessType(BusinessRuleEntity businessRuleEntity) {
        return parseEnum(businessRuleEntity.getBusinessType(), BusinessType.class, "BusinessType");
    }

    private static RangeType getRangeType(BusinessRuleEntity businessRuleEntity) {
        return parseEnum(businessRuleEntity.getRangeType(), RangeType.class, "RangeType");
    }

    private static EffectRule getEffectRule(BusinessRuleEntity businessRuleEntity) {
        EffectRule effectRule = parseEnum(businessRuleEntity.getEffectRule(), EffectRule.class, "EffectRule");
        // A missing or blank effect rule falls back to SMART, whereas a missing business type or
        // range type stays null.
        return effectRule == null ? EffectRule.SMART : effectRule;
    }

    /**
     * Trims and upper-cases the text before the lookup, so " smart " resolves to SMART. Null or
     * whitespace-only input returns null instead of throwing. The wrapped exception quotes the
     * untrimmed text and keeps the original cause.
     */
    private static <E extends Enum<E>> E parseEnum(String enumValue, Class<E> enumClass, String fieldName) {
        if (enumValue == null || enumValue.trim().isEmpty()) {
            return null;
        }
        try {
            return Enum.valueOf(enumClass, enumValue.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Invalid %s: %s", fieldName, enumValue), e);
        }
    }

    private static List<String> getKeyWordsList(BusinessRuleEntity businessRuleEntity) {
        // KeyWord is a JSON array
        if (businessRuleEntity.getKeyWord() == null || businessRuleEntity.getKeyWord().trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // Each array element becomes one keyword, so ["a","b"] yields a list of a and b.
            return JSON.parseArray(businessRuleEntity.getKeyWord(), String.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("parse keyWords error", e);
            return Collections.emptyList();
        }
    }

    public BusinessRuleEntity toEntity() {
        // A null business type is stored as null, and the keywords are stored as a JSON array
        // string, or an empty string when there are none.
        return new BusinessRuleEntity(
                ruleId,
                subjectId,
                description,
                this.businessType == null ? null : this.businessType.name(),
                rangeType.name(),
                getKeyWordsString(),
                global,
                userId,
                effectRule.name()
        );
    }

    private String getKeyWordsString() {
        if (CollectionUtils.isEmpty(keywords)) {
            // An empty or null keyword list is stored as an empty string rather than "[]".
            // getKeyWordsList reads that back as an empty list, so the round trip is preserved.
            return "";
        }
        return JSON.toJSONString(keywords);
    }
}
