/*
 * Persists the home page recommend cards and the per-subject question rows tied to them, using two
 * DAOs through the conversation DB accessor. Cards are replaced as a whole set, while question
 * rows are replaced per (subjectId, cardId) pair, with each question serialized by
 * ConversationMapper and its list position kept as its index. The two read methods load every card
 * plus the question rows of the requested subjects, group the rows by subject and then by card,
 * and keep only groups whose card is still stored. Errors are wrapped in RuntimeException without
 * logging.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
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


    @Override
    public List<RecommendCardBean> getRecommendCardsOrderByIndexDesc() {
        try {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            // Only one sort key is set, so cards sharing an index come back in whatever order the
            // DAO returns them.
            queryCondition.addSort("index", true);
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                return daoContext.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            return recommendCardEntities.stream().map(RecommendCardBean::fromRecommendCardBean).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveAllRecommendCard(List<RecommendCardBean> recommendCardBeans) {
        try {
            // The removal and all the adds run inside one DML action, so the given list takes the
            // place of the stored cards in a single step.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                RecommendCardDAO dao = daoContext.getDAO(RecommendCardDAO.class);
                // clear all existing cards before re-adding them
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new NeqRestriction("id", ""));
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

    @Override
    public List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigs(List<String> subjectIds) {
        try {
            // Every card is loaded with no restriction so that each question group below can be
            // matched to its card in memory.
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return daoContext.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            // Question rows are read in a second, separate query action from the cards.
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        // Wrapping subjectIds in a HashSet drops duplicate ids before they become
                        // the IN restriction.
                        queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                        return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
                    });
            List<RecommendCardQuestionConfigBean> recommendCardQuestionBeans = new ArrayList<>();
            // groupingBy builds a HashMap, so the order of the returned beans follows map
            // iteration and not subject or card order.
            cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId))
                    .forEach((subjectId, questionEntitiesGroupBySubject) -> {
                        questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId))
                                .forEach((cardId, questionEntities) -> {
                                    RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                                    recommendCardQuestionBean.setSubjectId(subjectId);
                                    // Questions are ordered by their stored index before parsing;
                                    // rows whose text is null or fails to parse yield null and are
                                    // filtered out, so a placeholder row alone gives an empty
                                    // question list but still produces a bean.
                                    List<QuerySentence> querySentenceList = questionEntities.stream().sorted(Comparator.comparing(CardQuestionEntity::getIndex)).map(FineHomePageConfigRepo::getQuerySentence).filter(Objects::nonNull).collect(Collectors.toList());
                                    recommendCardQuestionBean.setQuestionList(querySentenceList);
                                    // A group is only returned when a loaded card has the same id;
                                    // for example, rows for subject S under cards A and B, where
                                    // only A is stored, give one bean for S and A.
                                    Optional<RecommendCardEntity> recommendCardEntityOptional = recommendCardEntities.stream().filter(recommendCardEntity -> StringUtils.equals(recommendCardEntity.getId(), cardId)).findAny();
                                    if (recommendCardEntityOptional.isPresent()) {
                                        RecommendCardEntity recommendCardEntity = recommendCardEntityOptional.get();
                                        recommendCardQuestionBean.setCardId(recommendCardEntity.getId());
                                        // Only the card id is set from the match; none of the
                                        // card's other fields are copied into the config bean.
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
     * Builds the same subject and card grouping as getRecommendCardQuestionConfigs, but each bean
     * carries the full card converted from its entity instead of only the card id.
     */
    @Override
    public List<RecommendCardQuestionBean> getRecommendCardQuestions(List<String> subjectIds) {
        try {
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return daoContext.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                        return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
                    });
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = new ArrayList<>();
            cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId))
                    .forEach((subjectId, questionEntitiesGroupBySubject) -> {
                        questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId))
                                .forEach((cardId, questionEntities) -> {
                                    RecommendCardQuestionBean recommendCardQuestionBean = new RecommendCardQuestionBean();
                                    recommendCardQuestionBean.setSubjectId(subjectId);
                                    List<QuerySentence> querySentenceList = questionEntities.stream().sorted(Comparator.comparing(CardQuestionEntity::getIndex)).map(FineHomePageConfigRepo::getQuerySentence).filter(Objects::nonNull).collect(Collectors.toList());
                                    recommendCardQuestionBean.setQuestionList(querySentenceList);
                                    Optional<RecommendCardEntity> recommendCardEntityOptional = recommendCardEntities.stream().filter(recommendCardEntity -> StringUtils.equals(recommendCardEntity.getId(), cardId)).findAny();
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
     * Turns a stored question into a QuerySentence, returning null both for a null question, as in
     * the placeholder rows written by getCardQuestionEntities, and for text ConversationMapper
     * cannot read, so one bad row does not fail the whole read.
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

    @Override
    public void saveRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeanList) {
        try {
            // With nothing to save the method returns before opening a DML action, so no rows are
            // deleted.
            if (CollectionUtils.isEmpty(recommendCardQuestionConfigBeanList)) {
                return;
            }
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                // Only the rows of each given (subjectId, cardId) pair are deleted, so other
                // pairings of the same subjects and cards keep their rows.
                for (RecommendCardQuestionConfigBean removedConfigBean : recommendCardQuestionConfigBeanList) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("cardId", removedConfigBean.getCardId()));
                    queryCondition.addRestriction(new EqRestriction("subjectId", removedConfigBean.getSubjectId()));
                    dao.remove(queryCondition);
                }
                // Inserts start only after every listed pair has been cleared, and both passes
                // share one DML action, so a later entry's delete can never remove rows that an
                // earlier entry just added.
                for (RecommendCardQuestionConfigBean cardQuestionConfigBean : recommendCardQuestionConfigBeanList) {
                    List<CardQuestionEntity> cardQuestionEntities = getCardQuestionEntities(cardQuestionConfigBean, cardQuestionConfigBean.getSubjectId(), cardQuestionConfigBean.getCardId());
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

    @Override
    public void deleteRecommendCardQuestions(String subjectId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Removes every question row of the subject across all cards, placeholder rows
                // included; the cards themselves stay in place.
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                dao.remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<String> getSubjectIds() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Projects only the subjectId column across all question rows; nulls are dropped,
                // and collecting into a set removes the repeats that come from one subject having
                // many rows.
                List<Object> subjectIdSet = daoContext.getDAO(CardQuestionDAO.class).findInProjection(queryCondition, new String[]{"subjectId"});
                return subjectIdSet.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expands one config bean into rows: each question is serialized with ConversationMapper and
     * stored with its list position as index, so three questions become rows with index 0, 1 and
     * 2. An empty question list yields a single row with a null question and index 0, which keeps
     * the subject and card pairing visible to the read methods. Every row gets a fresh random UUID
     * as its id.
     */
    @NotNull
    private static List<CardQuestionEntity> getCardQuestionEntities(RecommendCardQuestionConfigBean cardQuestionConfigBean, String subjectId, String cardId) {
        List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();

        List<QuerySentence> questionList = cardQuestionConfigBean.getQuestionList();
        if (CollectionUtils.isEmpty(questionList)) {
            // keep a placeholder row so the card stays bound to the subject
            CardQuestionEntity cardQuestionEntity = new CardQuestionEntity(subjectId, null, 0, cardId);
            cardQuestionEntity.setId(UUID.randomUUID().toString());
            cardQuestionEntities.add(cardQuestionEntity);
        } else {
            for (int i = 0; i < questionList.size(); i++) {
                CardQuestionEntity cardQuestionEntity = new CardQuestionEntity(subjectId, ConversationMapper.write(questionList.get(i)), i, cardId);
                cardQuestionEntity.setId(UUID.randomUUID().toString());
                cardQuestionEntities.add(cardQuestionEntity);
            }
        }
        return cardQuestionEntities;
    }
}
