/*
 * Stores and reads the home page's recommend cards and the question lists attached to each card,
 * all through the DB accessor from ConversationDBAccessorManager. Every checked failure is
 * rethrown as a RuntimeException. Each question row carries a subject id, card id, chat type and
 * index, and holds its question as text written by ConversationMapper. Read methods load all cards
 * and the matching question rows in two queries, then join them in memory on card id, sorting
 * questions by index and dropping any that cannot be parsed. Save methods remove the affected rows
 * and re-add rows built by getCardQuestionEntities, inside one DML action.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.type.ChatType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineHomePageConfigRepo implements HomePageConfigRepo {

    /**
     * Passing true to addSort sets the direction on the "index" column, and the query layer does
     * the sorting. The returned list keeps the order the query gives, mapped entity by entity
     * through RecommendCardBean.fromRecommendCardBean.
     */
    @Override
    public List<RecommendCardBean> getRecommendCardsOrderByIndexDesc() {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addSort("index", true);
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> context.getDAO(RecommendCardDAO.class).find(queryCondition));
            return recommendCardEntities.stream().map(RecommendCardBean::fromRecommendCardBean).collect(Collectors.toList());
        } catch (Exception e) {
            // The cause is kept, so callers see the original exception only as the wrapped cause
            // of an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the whole set of stored cards with the given list, in one DML action. Question rows
     * are not touched here. Rows whose card is gone are still stored, but the readers below skip
     * them because their card id no longer matches any card.
     */
    @Override
    public void saveAllRecommendCard(List<RecommendCardBean> recommendCardBeans) {
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        RecommendCardDAO dao = context.getDAO(RecommendCardDAO.class);
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Cards matching id not equal to null are removed before any add, so the
                        // saved list replaces the stored cards instead of merging with them. An
                        // empty list still runs this remove.
                        queryCondition.addRestriction(new NeqRestriction("id", null));
                        dao.remove(queryCondition);

                        for (RecommendCardBean recommendCardBean : recommendCardBeans) {
                            dao.add(recommendCardBean.toEntity());
                        }
                        return null;
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds one config bean for each (subject, card) pair that has at least one question row in
     * the given subjects and whose card still exists. A card with no rows for these subjects
     * yields no bean.
     */
    @Override
    public List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigs(List<String> subjectIds) {
        try {
            // 获得所有推荐卡片
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        // An empty condition loads every card, so the join below can look up any
                        // card id the question rows use.
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return context.getDAO(RecommendCardDAO.class).find(queryCondition);
                    });

            // 获得所有推荐问题
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Duplicate subject ids collapse in the set. A null list makes the HashSet
                        // constructor throw NullPointerException.
                        queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                        return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
                    });

            List<RecommendCardQuestionConfigBean> recommendCardQuestionBeans = new ArrayList<>();
            // 按照数据集进行处理
            cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId))
                    .forEach((subjectId, questionEntitiesGroupBySubject) -> {

                        // 按照卡片进行处理
                        questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId))
                                .forEach((cardId, questionEntities) -> {
                                    RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                                    recommendCardQuestionBean.setSubjectId(subjectId);
                                    // 生成推荐的问题列表
                                    List<QuerySentence> querySentenceList = questionEntities.stream()
                                            .sorted(Comparator.comparing(CardQuestionEntity::getIndex))
                                            .map(FineHomePageConfigRepo::getQuerySentence)
                                            .filter(Objects::nonNull)
                                            .collect(Collectors.toList());

                                    recommendCardQuestionBean.setQuestionList(querySentenceList);

                                    // This is a linear search over all cards for each group. Rows
                                    // whose card has been removed find nothing and are dropped.
                                    Optional<RecommendCardEntity> recommendCardEntityOptional = recommendCardEntities.stream()
                                            .filter(recommendCardEntity -> StringUtils.equals(recommendCardEntity.getId(), cardId))
                                            .findAny();
                                    // 如果卡片存在，才返回该卡片的问题配置
                                    if (recommendCardEntityOptional.isPresent()) {

                                        RecommendCardEntity recommendCardEntity = recommendCardEntityOptional.get();
                                        recommendCardQuestionBean.setCardId(recommendCardEntity.getId());
                                        recommendCardQuestionBeans.add(recommendCardQuestionBean);
                                    }

                                });
                    });
            return recommendCardQuestionBeans;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Walks the cards instead of the question rows, so every stored card yields a bean, and its
     * question list is empty when no row matches. The subject id is left unset on these beans.
     */
    @Override
    public List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigsWithoutSubjectId(ChatType chatType) {
        try {
            // 获得所有推荐卡片
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return context.getDAO(RecommendCardDAO.class).find(queryCondition);
                    });

            // 获得所有推荐问题
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Only the chat type filters rows, across all subjects. A null chatType
                        // makes name() throw.
                        queryCondition.addRestriction(new EqRestriction("chatType", chatType.name()));
                        return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
                    });

            List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans = new ArrayList<>();
            for (RecommendCardEntity recommendCardEntity : recommendCardEntities) {
                RecommendCardQuestionConfigBean recommendCardQuestionConfigBean = new RecommendCardQuestionConfigBean();
                recommendCardQuestionConfigBean.setCardId(recommendCardEntity.getId());
                recommendCardQuestionConfigBean.setChatType(chatType);
                // Rows of the same card from different subjects merge into one list. Stream.sorted
                // is stable on this ordered stream. Example: subject A with indexes 0 and 1, plus
                // subject B with index 0, gives 0, 0, 1, with A's 0 first if it was loaded first.
                List<QuerySentence> querySentences = cardQuestionEntities.stream().
                        filter(cardQuestionEntity -> StringUtils.equals(cardQuestionEntity.getCardId(), recommendCardEntity.getId()))
                        .sorted(Comparator.comparingInt(CardQuestionEntity::getIndex))
                        .map(FineHomePageConfigRepo::getQuerySentence)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                recommendCardQuestionConfigBean.setQuestionList(querySentences);
                recommendCardQuestionConfigBeans.add(recommendCardQuestionConfigBean);
            }
            return recommendCardQuestionConfigBeans;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same two queries and the same grouping as getRecommendCardQuestionConfigs. Each
     * bean carries the full card converted by RecommendCardBean.fromRecommendCardBean instead of
     * only its id.
     */
    @Override
    public List<RecommendCardQuestionBean> getRecommendCardQuestions(List<String> subjectIds) {
         try {
             // 获得所有推荐卡片
             List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context -> {
                             QueryConditionImpl queryCondition = new QueryConditionImpl();
                             return context.getDAO(RecommendCardDAO.class).find(queryCondition);
                                  });

             // 获得所有推荐问题
             List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor()
                 .runQueryAction(daoContext -> {
                             QueryConditionImpl queryCondition = new QueryConditionImpl();
                             queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                             return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
                                   });

             List<RecommendCardQuestionBean> recommendCardQuestionBeans = new ArrayList<>();
             // 按照数据集进行处理
             cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId))
                 .forEach((subjectId, questionEntitiesGroupBySubject) -> {

                         // 按照卡片进行处理
                         questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId))
                         .forEach((cardId, questionEntities) -> {
                                RecommendCardQuestionBean recommendCardQuestionBean = new RecommendCardQuestionBean();
                                recommendCardQuestionBean.setSubjectId(subjectId);
                                         // 生成推荐的问题列表
                                List<QuerySentence> querySentenceList = questionEntities.stream()
                                .sorted(Comparator.comparing(CardQuestionEntity::getIndex))
                                .map(FineHomePageConfigRepo::getQuerySentence)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());

                                recommendCardQuestionBean.setQuestionList(querySentenceList);

                                Optional<RecommendCardEntity> recommendCardEntityOptional = recommendCardEntities.stream()
                                .filter(recommendCardEntity -> StringUtils.equals(recommendCardEntity.getId(), cardId))
                                .findAny();
                                         // 如果卡片存在，才返回该卡片的推荐问题
                                if (recommendCardEntityOptional.isPresent()) {

                                RecommendCardEntity recommendCardEntity = recommendCardEntityOptional.get();
                                recommendCardQuestionBean.setRecommendCard(RecommendCardBean.fromRecommendCardBean(recommendCardEntity));
                                recommendCardQuestionBeans.add(recommendCardQuestionBean);
                                }
                                });
                    });
             return recommendCardQuestionBeans;
         } catch (Exception e) {
        throw new RuntimeException(e);
    }
    }

    /**
     * Returns null both for a placeholder row without a question and for text ConversationMapper
     * cannot read. Every caller filters these nulls out, so one bad row shortens a list instead of
     * failing the whole read.
     */
    @Nullable
    private static QuerySentence getQuerySentence(CardQuestionEntity cardQuestionEntity) {
        try {
            if (cardQuestionEntity.getQuestion() == null) {
                return null;
            }
            return ConversationMapper.read(cardQuestionEntity.getQuestion(), QuerySentence.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 保存推荐问题
     */
    @Override
    public void saveRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeanList) {
        try {
            // An empty list returns before any DML action is opened, so nothing is removed.
            if (CollectionUtils.isEmpty(recommendCardQuestionConfigBeanList)) {
                return;
            }

            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(daoContext -> {
                        CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                        // Rows of each bean's (subject, card) pair are removed, so other pairs stay.
                        // Each bean's questions are then written again, so saving replaces those
                        // questions instead of appending to them.
                        for (RecommendCardQuestionConfigBean cardQuestionConfigBean : recommendCardQuestionConfigBeanList) {
                            // All removes run in their own pass before any add. Two beans with the
                            // same (subject, card) pair therefore both keep their new rows; if
                            // removes and adds were interleaved, the second remove would delete
                            // the first bean's rows. Chat type is not part of the condition, so
                            // rows of that pair under any chat type are removed.
                            QueryConditionImpl queryCondition = new QueryConditionImpl();
                            queryCondition.addRestriction(new EqRestriction("cardId", cardQuestionConfigBean.getCardId()));
                            queryCondition.addRestriction(new EqRestriction("subjectId", cardQuestionConfigBean.getSubjectId()));
                            dao.remove(queryCondition);
                        }

                        for (RecommendCardQuestionConfigBean cardQuestionConfigBean : recommendCardQuestionConfigBeanList) {
                            // Subject and card ids come from the bean itself. A bean with an empty
                            // question list is stored as a single placeholder row, so the pair
                            // stays visible to readers.
                            List<CardQuestionEntity> cardQuestionEntities = getCardQuestionEntities(cardQuestionConfigBean, cardQuestionConfigBean.getSubjectId(),cardQuestionConfigBean.getCardId());
                            for (CardQuestionEntity cardQuestionEntity : cardQuestionEntities) {
                                dao.add(cardQuestionEntity);
                            }
                        }
                        return null;
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存仪表板推荐问题，先清空已有的仪表板推荐问题
     */
    @Override
    public void saveDashboardRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeanList) {
        try {
            if (CollectionUtils.isEmpty(recommendCardQuestionConfigBeanList)) {
                return;
            }

            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(daoContext -> {
                        CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Every DASHBOARD row is removed, whatever its subject or card. Each new
                        // row takes the chat type of its own bean, and only rows written as
                        // DASHBOARD are cleared by the next call.
                        queryCondition.addRestriction(new EqRestriction("chatType", ChatType.DASHBOARD.name()));

                        dao.remove(queryCondition);

                        for (RecommendCardQuestionConfigBean cardQuestionConfigBean : recommendCardQuestionConfigBeanList) {
                            List<CardQuestionEntity> cardQuestionEntities = getCardQuestionEntities(cardQuestionConfigBean, cardQuestionConfigBean.getSubjectId(),cardQuestionConfigBean.getCardId());
                            for (CardQuestionEntity cardQuestionEntity : cardQuestionEntities) {
                                dao.add(cardQuestionEntity);
                            }
                        }
                        return null;
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every question row of the subject, across all cards and chat types. The cards
     * themselves stay.
     */
    @Override
    public void deleteRecommendCardQuestions(String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                        CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                        dao.remove(queryCondition);
                        return null;
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Projects only the subjectId column of all question rows, placeholders included. Nulls are
     * dropped and the set removes repeats, so each subject that has at least one row appears once.
     */
    @Override
    public Set<String> getSubjectIds() {
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        List<Object> subjectIdSet = daoContext.getDAO(CardQuestionDAO.class)
                                .findInProjection(queryCondition, new String[]{"subjectId"});
                        return subjectIdSet.stream().filter(Objects::nonNull)
                                .map(Object::toString)
                                .collect(Collectors.toSet());
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将卡片的问题配置转换为问题实体，没有问题时生成一条空问题记录
     */
    @NotNull
    private static List<CardQuestionEntity> getCardQuestionEntities(RecommendCardQuestionConfigBean cardQuestionConfigBean, String subjectId, String cardId) {
        List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();
        List<QuerySentence> questionList = cardQuestionConfigBean.getQuestionList();
        // An empty question list still writes one row with a null question and index 0. That keeps
        // the (subject, card) pair stored, and the readers turn it into an empty list. A null chat
        // type on the bean makes name() throw here.
        if (CollectionUtils.isEmpty(questionList)) {
            CardQuestionEntity cardQuestionEntity = new CardQuestionEntity(subjectId, null, 0, cardId, cardQuestionConfigBean.getChatType().name());
            cardQuestionEntity.setId(UUID.randomUUID().toString());
            cardQuestionEntities.add(cardQuestionEntity);
        } else {
            // The index is the position in the list. Example: [q1, q2] is stored as index 0 and 1,
            // and the readers use these indexes to restore the order. Each row gets a fresh random
            // UUID as its id.
            for (int i = 0; i < questionList.size(); i++) {
                CardQuestionEntity cardQuestionEntity = new CardQuestionEntity(subjectId, ConversationMapper.write(questionList.get(i)), i, cardId, cardQuestionConfigBean.getChatType().name());
                cardQuestionEntity.setId(UUID.randomUUID().toString());
                cardQuestionEntities.add(cardQuestionEntity);
            }
        }
        return cardQuestionEntities;
    }
}
