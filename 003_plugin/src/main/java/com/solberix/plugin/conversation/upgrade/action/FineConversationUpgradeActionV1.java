/*
 * Migrates conversation plugin data for the 3.13.0 upgrade by supplying a list of data transfers
 * rather than doing the work itself. Two transfers copy subject preload settings held in
 * SubjectPreLoadConfig into the preload subject and preload field tables. One rewrites selected
 * preload field rows in place, and one inserts a single recommended-questions card. The last turns
 * trending queries into card questions attached to that card, and it shares the DEFAULT_CARD_TYPE
 * instance field with the card transfer, so both see the same generated card id.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.config.SubjectPreLoadConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.dao.TrendingDAO;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.type.ChatType;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.Conf2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

@AutoBind
public class FineConversationUpgradeActionV1 implements ConversationUpgradeAction {
    /**
     * Built once per action instance with a fresh random UUID and the localized
     * recommended-questions title. addDefaultCardTypeTransfer inserts this object and
     * RecommendEntityTransfer copies its id into every card question. Because both transfers come
     * from the same getTransfer call, the questions reference the id of the card that was
     * inserted.
     */
    final private RecommendCardEntity DEFAULT_CARD_TYPE = new RecommendCardEntity(UUID.randomUUID().toString(), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Recommended_Questions"), 1, CardType.TRENDING.name(), 0, ChatType.SUBJECT.name());


    @Override
    public List<ConversationDataTransfer> getTransfer() {
        // Each reader comes after the writer it depends on: dcFiledAdjustTransfer reads the rows
        // preloadFieldTransfer writes, and recommendEntityTransfer references the card
        // addDefaultCardTypeTransfer inserts.
        return Arrays.asList(
                preloadSubjectTransfer()
                , preloadFieldTransfer()
                , dcFiledAdjustTransfer()
                , addDefaultCardTypeTransfer()
                , recommendEntityTransfer());
    }

    private ConversationDataTransfer preloadSubjectTransfer() {
        // Builds one preload subject row per entry of the subjects map, taking its status fields
        // from that subject's JSON config when one exists.
        return new Conf2EntityTransfer<PreloadSubjectEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadSubjectEntity>> getToTableDAOClass() {
                return PreloadSubjectDAO.class;
            }

            @Override
            protected List<PreloadSubjectEntity> processData() {
                final Map<String, String> subjects = SubjectPreLoadConfig.getInstance().getSubjects();
                final Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();
                final List<PreloadSubjectEntity> preloadSubjectEntities = new ArrayList<>();
                for (Map.Entry<String, String> subjectEntry : subjects.entrySet()) {
                    final PreloadSubjectEntity subjectEntity = new PreloadSubjectEntity();
                    // Each row gets a new random id; the map key becomes the subject id and the
                    // map value becomes the creator id.
                    subjectEntity.setId(RandomUtils.getUUID());
                    subjectEntity.setSubjectId(subjectEntry.getKey());
                    subjectEntity.setCreatorId(subjectEntry.getValue());
                    // A subject with no config entry yields null here. Both null and the literal
                    // text "null" fall through to a default DTO, so every subject still produces a
                    // row, carrying whatever loaded, error and update values the DTO defaults to.
                    final String configString = subjectConfigs.get(subjectEntry.getKey());
                    PreLoadSubjectConfigDTO configDTO;
                    if (StringUtils.isNotEmpty(configString) && !StringUtils.equals("null", configString)) {
                        configDTO = ConversationMapper.read(configString, PreLoadSubjectConfigDTO.class);
                    } else {
                        configDTO = new PreLoadSubjectConfigDTO();
                    }
                    subjectEntity.setLoaded(configDTO.isLoaded());
                    subjectEntity.setErrorMessage(configDTO.getErrorMessage());
                    subjectEntity.setUpdateSuccess(configDTO.isUpdateSuccess());
                    subjectEntity.setLastUpdateTime(configDTO.getLastUpdateTime());
                    preloadSubjectEntities.add(subjectEntity);
                }
                return preloadSubjectEntities;
            }
        };
    }

    private ConversationDataTransfer preloadFieldTransfer() {
        // Flattens the per-field preload settings nested inside each subject's JSON config into
        // one preload field row per field.
        return new Conf2EntityTransfer<PreloadFieldConfigEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadFieldConfigEntity>> getToTableDAOClass() {
                return PreloadFieldConfigDAO.class;
            }

            @Override
            protected List<PreloadFieldConfigEntity> processData() {
                final List<PreloadFieldConfigEntity> preloadFieldConfigEntities = new ArrayList<>();
                final Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();
                // Walks subjectConfigs rather than subjects, so a config whose subject is absent
                // from the subjects map still yields field rows, and a subject with an empty or
                // "null" config yields none.
                for (Map.Entry<String, String> configEntry : subjectConfigs.entrySet()) {
                    final String subjectId = configEntry.getKey();
                    final String configString = configEntry.getValue();
                    if (StringUtils.isNotEmpty(configString) && !StringUtils.equals("null", configString)) {
                        final PreLoadSubjectConfigDTO subjectConfigDTO = ConversationMapper.read(configString, PreLoadSubjectConfigDTO.class);
                        // A config that parses but has no field list contributes no rows instead
                        // of failing.
                        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : ListUtils.emptyIfNull(subjectConfigDTO.getFieldsPreloadConfig())) {
                            // Enum values are stored by name and the metric format is serialized
                            // with ConversationMapper. The non-additive dimension and window
                            // partition fields are serialized only when present; otherwise their
                            // columns stay null.
                            final PreloadFieldConfigEntity preloadFieldConfigEntity = new PreloadFieldConfigEntity(
                                    subjectId,
                                    preLoadFieldConfigDTO.getTableId(),
                                    preLoadFieldConfigDTO.getFieldId(),
                                    preLoadFieldConfigDTO.isLoadEnum(),
                                    preLoadFieldConfigDTO.getFieldPreloadType().name(),
                                    preLoadFieldConfigDTO.getDataLengthLimit(),
                                    ConversationMapper.write(preLoadFieldConfigDTO.getMetricDataFormat()),
                                    true,
                                    false,
                                    preLoadFieldConfigDTO.getIndexAttribute().getAdditiveType().name(),
                                    preLoadFieldConfigDTO.getIndexAttribute().getNonAdditiveDimension() == null ? null : ConversationMapper.write(preLoadFieldConfigDTO.getIndexAttribute().getNonAdditiveDimension()),
                                    preLoadFieldConfigDTO.getIndexAttribute().getWindowPartitionFields() == null ? null : ConversationMapper.write(preLoadFieldConfigDTO.getIndexAttribute().getWindowPartitionFields()),
                                    preLoadFieldConfigDTO.getIndexAttribute().getCalculateType().name()
                            );
                            preloadFieldConfigEntities.add(preloadFieldConfigEntity);
                        }
                    }
                }
                return preloadFieldConfigEntities;
            }
        };
    }

    private ConversationDataTransfer dcFiledAdjustTransfer() {
        // Reads back every preload field row and keeps those with no table id whose field id
        // starts with "P@@@". Each kept row has its subject id set to the fixed
        // "QA_DATA_CENTER_SUBJECT_ID" value before being written to the same table.
        return new Entity2EntityTransfer<PreloadFieldConfigEntity, PreloadFieldConfigEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadFieldConfigEntity>> getFromTableDAOClass() {
                return PreloadFieldConfigDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<PreloadFieldConfigEntity>> getToTableDAOClass() {
                return PreloadFieldConfigDAO.class;
            }

            @Override
            protected List<PreloadFieldConfigEntity> processData(List<PreloadFieldConfigEntity> fromData, DAOContext daoContext) {
                // The peek mutates the loaded entities themselves, so the returned list holds the
                // same objects carrying the new subject id. For example, a row with an empty table
                // id and field id "P@@@x" is kept and re-pointed, while a row with table id "t1"
                // is left out of the result.
                return fromData.stream()
                        .filter(e -> StringUtils.isEmpty(e.getTableId()) && e.getFieldId().startsWith("P@@@"))
                        .peek(e -> e.setSubjectId("QA_DATA_CENTER_SUBJECT_ID"))
                        .collect(Collectors.toList());
            }
        };
    }

    private ConversationDataTransfer recommendEntityTransfer() {
        return new RecommendEntityTransfer();
    }


    private ConversationDataTransfer addDefaultCardTypeTransfer() {
        // Writes the single shared default card so that card questions created from trending
        // entries have a card to belong to.
        return new Conf2EntityTransfer<RecommendCardEntity>() {
            @Override
            protected Class<? extends BaseDAO<RecommendCardEntity>> getToTableDAOClass() {
                return RecommendCardDAO.class;
            }

            @Override
            protected List<RecommendCardEntity> processData() {
                return Collections.singletonList(DEFAULT_CARD_TYPE);
            }
        };
    }

    @Override
    public ConversationVersion getVersion() {
        // Identifies this action as the 3.13.0 upgrade step.
        return new ConversationVersion(3, 13, 0);
    }

    /**
     * Converts each trending entry into a card question under the default card; as an inner class
     * it reads DEFAULT_CARD_TYPE from the enclosing action.
     */
    private class RecommendEntityTransfer extends Entity2EntityTransfer<TrendingEntity, CardQuestionEntity> {

        @Override
        protected Class<? extends BaseDAO<TrendingEntity>> getFromTableDAOClass() {
            return TrendingDAO.class;
        }

        @Override
        protected Class<? extends BaseDAO<CardQuestionEntity>> getToTableDAOClass() {
            return CardQuestionDAO.class;
        }

        @Override
        protected List<CardQuestionEntity> processData(List<TrendingEntity> fromData, DAOContext daoContext) {
            List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();
            for (TrendingEntity trendingEntity : fromData) {
                // Null entries in the loaded list are skipped rather than producing empty question
                // rows.
                if (trendingEntity == null) {
                    continue;
                }
                CardQuestionEntity cardQuestionEntity = new CardQuestionEntity();
                // Question ids are freshly generated, so the new rows do not reuse trending ids.
                cardQuestionEntity.setId(UUID.randomUUID().toString());
                cardQuestionEntity.setSubjectId(trendingEntity.getSubjectId());
                String query = trendingEntity.getQuery();
                // The raw query text is wrapped into a simple sentence bound to the same subject
                // and stored as serialized text. An empty query leaves the question unset, but the
                // row is still created.
                if (StringUtils.isNotEmpty(query)) {
                    cardQuestionEntity.setQuestion(ConversationMapper.write(QuerySentence.createSimpleSentence(query, trendingEntity.getSubjectId())));
                }
                // The trending order is kept as the question's index within the card.
                cardQuestionEntity.setIndex(trendingEntity.getQueryOrder());
                cardQuestionEntity.setCardId(DEFAULT_CARD_TYPE.getId());
                cardQuestionEntities.add(cardQuestionEntity);
            }
            return cardQuestionEntities;
        }
    }
}
