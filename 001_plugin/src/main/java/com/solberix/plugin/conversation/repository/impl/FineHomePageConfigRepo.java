/*
 * Stores and reads the home page's recommend cards and the question rows attached to each
 * (subject, card) pair, all through the conversation DB accessor. Cards are replaced as a whole
 * set. Questions are replaced per pair: they are serialized to text by ConversationMapper on write
 * and parsed back to QuerySentence on read. Both question readers load every card, then load the
 * question rows of the asked subjects, group them by subject and then by card, and keep only the
 * groups whose card is still stored. Every DB failure is rethrown wrapped in a RuntimeException.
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
            // Sorts on the entity's index column, with the flag setting the direction; the mapping
            // below keeps stream order, so the returned list has the order this sort produces.
            queryCondition.addSort("index", true);
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                return context.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            // Each entity becomes exactly one bean, so an empty card table gives an empty list.
            return recommendCardEntities.stream()
                    .map(RecommendCardBean::fromRecommendCardBean)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveAllRecommendCard(List<RecommendCardBean> recommendCardBeans) {
        try {
            // The removal and the re-adds run in the same DML action callback, so the stored cards
            // end up equal to the given list rather than merged with it.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                RecommendCardDAO dao = context.getDAO(RecommendCardDAO.class);
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // The id-not-null restriction is the condition handed to remove to select the old
                // cards; with an empty list the cards are removed and nothing is added.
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
     * 获得推荐卡片问题信息
     *
     * @param subjectIds
     * @return
     */
    @Override
    public List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigs(List<String> subjectIds) {
        // Builds one config bean per (subject, card) pair that has question rows for the asked
        // subjects and whose card is still stored. Example: subject S has rows for card A at index
        // 1 and 0, and rows for card B, which has no card row; the result is one bean (S, A) with
        // A's questions in index order 0, 1, and B's rows are dropped. The result order follows
        // groupingBy's map iteration, so callers should not rely on it.
        try {
            // Cards are loaded with an empty condition because the matching to question rows
            // happens in memory, by id.
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            //获得问题信息
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Copying the ids into a HashSet drops duplicates; a null list throws
                // NullPointerException here, which is wrapped like any DB error.
                queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
            });
            List<RecommendCardQuestionConfigBean> recommendCardQuestionBeans = new ArrayList<>();
            // groupingBy throws NullPointerException on a null key, so a single question row with
            // no subject id or card id fails the whole call.
            cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId)).forEach((subjectId, questionEntitiesGroupBySubject) -> {
                questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId)).forEach((cardId, questionEntities) -> {
                    RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                    recommendCardQuestionBean.setSubjectId(subjectId);
                    // Sorting by the stored index restores the saved order. Rows whose text is
                    // missing or can't be parsed map to null and are filtered out, so a pair saved
                    // with no questions comes back with an empty list.
                    List<QuerySentence> querySentenceList = questionEntities.stream().sorted(Comparator.comparing(CardQuestionEntity::getIndex))
                            .map(FineHomePageConfigRepo::getQuerySentence).filter(Objects::nonNull).collect(Collectors.toList());
                    recommendCardQuestionBean.setQuestionList(querySentenceList);
                    // A card id that matches no stored card leaves the bean unadded, so questions
                    // left behind by removed cards are not returned.
                    Optional<RecommendCardEntity> recommendCardEntityOptional = recommendCardEntities.stream().filter(recommendCardEntity -> StringUtils.equals(recommendCardEntity.getId(), cardId)).findAny();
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
     * 获得推荐卡片问题
     *
     * @param subjectIds
     * @return
     */
    @Override
    public List<RecommendCardQuestionBean> getRecommendCardQuestions(List<String> subjectIds) {
        // Uses the same grouping, ordering and filtering as getRecommendCardQuestionConfigs, but
        // each bean carries the whole card, converted from its stored entity, instead of only the
        // card id.
        try {
            List<RecommendCardEntity> recommendCardEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return context.getDAO(RecommendCardDAO.class).find(queryCondition);
            });
            //获得问题信息
            List<CardQuestionEntity> cardQuestionEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new InRestriction("subjectId", new HashSet<>(subjectIds)));
                return daoContext.getDAO(CardQuestionDAO.class).find(queryCondition);
            });
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = new ArrayList<>();
            cardQuestionEntities.stream().collect(Collectors.groupingBy(CardQuestionEntity::getSubjectId)).forEach((subjectId, questionEntitiesGroupBySubject) -> {
                questionEntitiesGroupBySubject.stream().collect(Collectors.groupingBy(CardQuestionEntity::getCardId)).forEach((cardId, questionEntities) -> {
                    RecommendCardQuestionBean recommendCardQuestionBean = new RecommendCardQuestionBean();
                    recommendCardQuestionBean.setSubjectId(subjectId);
                    List<QuerySentence> querySentenceList = questionEntities.stream().sorted(Comparator.comparing(CardQuestionEntity::getIndex))
                            .map(FineHomePageConfigRepo::getQuerySentence).filter(Objects::nonNull).collect(Collectors.toList());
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

    //获得问题
    @Nullable
    private static QuerySentence getQuerySentence(CardQuestionEntity cardQuestionEntity) {
        // Returns null instead of throwing, so one unreadable row is dropped by the caller's
        // nonNull filter rather than failing the whole list. Rows with no question text, such as
        // placeholder rows, are dropped the same way.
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
     * 保存推荐卡片问题信息
     *
     * @param recommendCardQuestionConfigBeanList
     */
    @Override
    public void saveRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeanList) {
        // Replaces the stored questions of each (subject, card) pair named in the list and leaves
        // every other pair untouched.
        try {
            // A list that CollectionUtils reports as empty returns before any DB work, so nothing
            // is removed.
            if (CollectionUtils.isEmpty(recommendCardQuestionConfigBeanList)) {
                return;
            }

            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                CardQuestionDAO dao = daoContext.getDAO(CardQuestionDAO.class);
                // Rows are cleared per (subject, card) pair of the given beans, so other pairs stay.
                for (RecommendCardQuestionConfigBean cardQuestionConfigBean : recommendCardQuestionConfigBeanList) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("cardId", cardQuestionConfigBean.getCardId()));
                    queryCondition.addRestriction(new EqRestriction("subjectId", cardQuestionConfigBean.getSubjectId()));
                    // The deletes and the inserts below run in one DML action, so questions are
                    // replaced rather than appended.
                    dao.remove(queryCondition);
                }

                // Inserts start only after every remove has run, so two beans for the same pair
                // both keep their rows; removing inside this loop would let the second bean delete
                // the first bean's new rows.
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

    /**
     * 删除推荐卡片问题信息
     *
     * @param subjectId 主题id
     */
    @Override
    public void deleteRecommendCardQuestions(String subjectId) {
        // Removes the question rows of one subject for all of its cards, placeholder rows
        // included; the card rows themselves stay.
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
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
     * 获得所有的主题id
     *
     * @return
     */
    @Override
    public Set<String> getSubjectIds() {
        try {
            // Only the subjectId column is projected; nulls are skipped and the set removes
            // repeats, so each subject appears once. Only subjects that have question rows,
            // placeholders included, are returned.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        List<Object> subjectIdSet = daoContext.getDAO(CardQuestionDAO.class).findInProjection(queryCondition
                                , new String[]{"subjectId"});
                        return subjectIdSet.stream()
                                .filter(Objects::nonNull)
                                .map(Object::toString)
                                .collect(Collectors.toSet());
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns one config bean into the rows to insert, each with a fresh random UUID as its id. An
     * empty question list gives a single row with null text and index 0, so the pair is still
     * recorded. Otherwise question i is written with ConversationMapper.write and stored at index
     * i; for example [q0, q1] gives rows at index 0 and 1.
     */
    @NotNull
    private static List<CardQuestionEntity> getCardQuestionEntities(RecommendCardQuestionConfigBean cardQuestionConfigBean, String subjectId, String cardId) {
        List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();
        List<QuerySentence> questionList = cardQuestionConfigBean.getQuestionList();
        if (CollectionUtils.isEmpty(questionList)) {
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
