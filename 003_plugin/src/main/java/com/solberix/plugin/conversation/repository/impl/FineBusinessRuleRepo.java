/*
 * Reads and writes business rules through the conversation DB accessor, selecting rows by subject,
 * user, range type, business type and effect rule. Each read builds a QueryConditionImpl of
 * equality and IN restrictions, runs it in runQueryAction and maps the entities to
 * BusinessRuleBean. Writes run their removals and additions inside one runDMLAction call. Rules
 * that apply everywhere are stored under the subject id GLOBAL_ALIASE_SUBJECT_ID, which the
 * subject listing hides and getGlobalBusinessRules queries directly. Failures are rethrown as
 * RuntimeException, and every method except the subject-id listing logs them first.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.BusinessRuleDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.entity.BusinessRuleEntity;
import com.solberix.plugin.conversation.repository.BusinessRuleRepo;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.RangeType;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineBusinessRuleRepo implements BusinessRuleRepo {

    @Override
    public Set<String> getAllSubjectIdsByRangeType(RangeType rangeType) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("rangeType", rangeType.name()));
            List<Object> subjectIds = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                // Only the subjectId column is fetched, as a projection of raw Objects, so no full
                // entities are built.
                return dao.findInProjection(queryCondition, new String[]{"subjectId"});
            });
            // A null projection result becomes an empty set. Each value is turned into a string,
            // the global id is dropped, and the set removes duplicates, so subjects A, A and
            // GLOBAL_ALIASE_SUBJECT_ID give {A}.
            return ListUtils.emptyIfNull(subjectIds).stream()
                    .map(Object::toString)
                    .filter(s -> !s.equals("GLOBAL_ALIASE_SUBJECT_ID"))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BusinessRuleBean> getBusinessRulesBySubjectId(String subjectId) {
        QueryConditionImpl queryCondition = new QueryConditionImpl();
        queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
        return getBusinessRuleBeansByQueryCondition(queryCondition);
    }

    @Override
    public List<BusinessRuleBean> getGlobalBusinessRules() {
        // Global rules are ordinary rows whose subjectId is this fixed value, so they are read the
        // same way as any subject's rules.
        return getBusinessRulesBySubjectId("GLOBAL_ALIASE_SUBJECT_ID");
    }

    @Override
    public List<BusinessRuleBean> getBusinessRulesByUserId(String userId) {
        QueryConditionImpl queryCondition = new QueryConditionImpl();
        // Matches rules by userId alone, across every subject and range type.
        queryCondition.addRestriction(new EqRestriction("userId", userId));
        return getBusinessRuleBeansByQueryCondition(queryCondition);
    }

    @Override
    public List<BusinessRuleBean> getBusinessRulesByRangeType(RangeType rangeType) {
        QueryConditionImpl queryCondition = new QueryConditionImpl();
        // A null rangeType throws a NullPointerException here, before the helper runs, so it is
        // neither logged nor wrapped.
        queryCondition.addRestriction(new EqRestriction("rangeType", rangeType.name()));
        return getBusinessRuleBeansByQueryCondition(queryCondition);
    }

    @NotNull
    private static List<BusinessRuleBean> getBusinessRuleBeansByQueryCondition(QueryConditionImpl queryCondition) {
        try {
            List<BusinessRuleEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                return dao.find(queryCondition);
            });
            // 跳过没有业务类型的记录
            return entities.stream()
                    .filter(e -> e.getBusinessType() != null)
                    .map(BusinessRuleBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BusinessRuleBean> getBusinessRulesBySubjectIdAndBusinessTypes(String subjectId, List<BusinessType> businessTypes) {
        try {
            // Business types are matched by enum name, the same way rangeType and effectRule are
            // matched elsewhere; the set also drops repeated types.
            Set<String> businessTypeSet = businessTypes.stream().map(BusinessType::name).collect(Collectors.toSet());
            List<BusinessRuleEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new InRestriction("businessType", businessTypeSet));
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                return dao.find(queryCondition);
            });
            // These results do not pass through the null-businessType filter that
            // getBusinessRuleBeansByQueryCondition applies.
            return entities.stream().map(BusinessRuleBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BusinessRuleBean> getRangeTypeAllBusinessRules(String subjectId, List<BusinessType> businessTypes) {
        try {
            // The name set is built inside the try, so a null businessTypes list comes out as a
            // logged RuntimeException.
            Set<String> businessTypeSet = businessTypes.stream().map(BusinessType::name).collect(Collectors.toSet());
            List<BusinessRuleEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new InRestriction("businessType", businessTypeSet));
                // Adds the ALL range restriction to the same subject and type filter used above,
                // so only subject-wide rules are returned.
                queryCondition.addRestriction(new EqRestriction("rangeType", RangeType.ALL.name()));
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                return dao.find(queryCondition);
            });
            return entities.stream().map(BusinessRuleBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BusinessRuleBean> getRangeTypeSingleBusinessRules(String subjectId, List<BusinessType> businessTypes, String userId) {
        try {
            Set<String> businessTypeSet = businessTypes.stream().map(BusinessType::name).collect(Collectors.toSet());
            List<BusinessRuleEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new InRestriction("businessType", businessTypeSet));
                // A SINGLE rule is matched to one user here by userId, on top of the subject and
                // type restrictions.
                queryCondition.addRestriction(new EqRestriction("userId", userId));
                queryCondition.addRestriction(new EqRestriction("rangeType", RangeType.SINGLE.name()));
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                return dao.find(queryCondition);
            });
            return entities.stream().map(BusinessRuleBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get single business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getForceBusinessRuleCount(String subjectId) {
        try {
            // Whole entities are loaded and counted with size(), so the count covers FORCE rules
            // of every range type and business type for the subject.
            List<BusinessRuleEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new EqRestriction("effectRule", EffectRule.FORCE.name()));
                BusinessRuleDAO dao = context.getDAO(BusinessRuleDAO.class);
                return dao.find(queryCondition);
            });
            return entities.size();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]get single business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configBusinessRule(String subjectId, List<BusinessRuleBean> businessRuleBeanList) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                queryCondition.addRestriction(new NeqRestriction("businessType", null));
                queryCondition.addRestriction(new EqRestriction("rangeType", RangeType.ALL.name()));
                // The removal is limited to this subject's ALL-range rows with the businessType
                // restriction as given; SINGLE rules are not touched.
                context.getDAO(BusinessRuleDAO.class).remove(queryCondition);
                // The list then replaces what was removed, so an ALL rule left out of the list is
                // gone after the call. Removal and writes share one runDMLAction call.
                for (BusinessRuleBean businessRuleBean : businessRuleBeanList) {
                    context.getDAO(BusinessRuleDAO.class).addOrUpdate(businessRuleBean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]config business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateBusinessRuleAccordingRuleIdAndUserId(List<BusinessRuleBean> businessRuleBeanList) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Each bean's entity is written with addOrUpdate, and every write shares one
                // runDMLAction call.
                for (BusinessRuleBean businessRuleBean : businessRuleBeanList) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("ruleId", businessRuleBean.getRuleId()));
                    queryCondition.addRestriction(new EqRestriction("userId", businessRuleBean.getUserId()));
                    context.getDAO(BusinessRuleDAO.class).addOrUpdate(businessRuleBean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]update business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addBusinessRules(List<BusinessRuleBean> businessRuleBeanList) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                for (BusinessRuleBean businessRuleBean : businessRuleBeanList) {
                    // Uses add rather than addOrUpdate, so every bean is inserted as a new row; an
                    // empty list writes nothing.
                    context.getDAO(BusinessRuleDAO.class).add(businessRuleBean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]add business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteSingleRangeTypeBusinessRules(List<String> businessRulesIdList) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                for (String ruleId : businessRulesIdList) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    // One removal runs per id. Because of the SINGLE restriction, an id that
                    // belongs to an ALL-range rule stays in place, so a mixed list deletes only
                    // the SINGLE rules.
                    queryCondition.addRestriction(new EqRestriction("id", ruleId));
                    queryCondition.addRestriction(new EqRestriction("rangeType", RangeType.SINGLE.name()));
                    context.getDAO(BusinessRuleDAO.class).remove(queryCondition);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]delete business rule error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteBusinessRulesBySubjectIdAndRangeType(String subjectId, RangeType rangeType) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                // Unlike configBusinessRule, no businessType restriction is added, so every rule
                // of this subject and range type is removed, whatever its business type.
                queryCondition.addRestriction(new EqRestriction("rangeType", rangeType.name()));
                context.getDAO(BusinessRuleDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineBusinessRuleRepo]delete business rule by subjectId and rangeType error:", e);
            throw new RuntimeException(e);
        }
    }
}
