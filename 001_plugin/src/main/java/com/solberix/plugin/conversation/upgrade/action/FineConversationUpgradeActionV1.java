/*
 * Upgrade step for version 3.13.0 that moves conversation data out of the subject preload
 * configuration and the trending table into entity tables. getTransfer returns five transfers in a
 * fixed order: subject rows, field rows, a pass that reassigns data-center fields in the field
 * table, one default recommend card, and trending rows turned into card questions. The last
 * transfer points each question at the default card's id, so it and the card transfer share one
 * DEFAULT_CARD_TYPE instance. Config values are JSON read through ConversationMapper, and empty
 * values or the text "null" are not parsed.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.common.api.provider.ProviderFactory;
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
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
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
     * Built once per action instance with a random id, the localized recommended-questions title
     * and the TRENDING card type. The same id is stored as the card and referenced by every
     * migrated question, so it must not be regenerated between those two transfers.
     */
    private final RecommendCardEntity DEFAULT_CARD_TYPE = new RecommendCardEntity(
            UUID.randomUUID().toString(),
            ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Recommended_Questions"),
            1,
            CardType.TRENDING.name(),
            0
    );

    @Override
    public List<ConversationDataTransfer> getTransfer() {
        // The adjustment transfer reads the same field table that preloadFieldTransfer fills, and
        // question rows carry the id of the card made by addDefaultCardTypeTransfer, so this list
        // keeps both after their producers.
        return Arrays.asList(
                preloadSubjectTransfer(),
                preloadFieldTransfer(),
                dcFiledAdjustTransfer(),
                addDefaultCardTypeTransfer(),
                recommendEntityTransfer()
        );
    }

    /**
     * 主题配置迁移
     */
    private ConversationDataTransfer preloadSubjectTransfer() {
        return new Conf2EntityTransfer<PreloadSubjectEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadSubjectEntity>> getToTableDAOClass() {
                return PreloadSubjectDAO.class;
            }

            @Override
            protected List<PreloadSubjectEntity> processData() {
                // subjects maps subject id to creator id. subjectConfigs maps subject id to a JSON
                // status string, which may be absent for a given subject.
                Map<String, String> subjects = SubjectPreLoadConfig.getInstance().getSubjects();
                Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();

                List<PreloadSubjectEntity> preloadSubjectEntities = new ArrayList<>();

                for (Map.Entry<String, String> subjectEntry : subjects.entrySet()) {
                    PreloadSubjectEntity subjectEntity = new PreloadSubjectEntity();
                    subjectEntity.setId(RandomUtils.getUUID());
                    subjectEntity.setSubjectId(subjectEntry.getKey());
                    subjectEntity.setCreatorId(subjectEntry.getValue());

                    String configString = subjectConfigs.get(subjectEntry.getKey());
                    PreLoadSubjectConfigDTO configDTO;
                    // A missing, empty or "null" config falls back to a default DTO, so the
                    // subject row is still written, holding whatever defaults that DTO has.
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

    /**
     * 字段配置迁移
     */
    private ConversationDataTransfer preloadFieldTransfer() {
        return new Conf2EntityTransfer<PreloadFieldConfigEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadFieldConfigEntity>> getToTableDAOClass() {
                return PreloadFieldConfigDAO.class;
            }

            @Override
            protected List<PreloadFieldConfigEntity> processData() {
                // Walks subjectConfigs rather than subjects, so a subject with only a config entry
                // still yields field rows, and one whose config is empty or "null" yields none.
                List<PreloadFieldConfigEntity> preloadFieldConfigEntities = new ArrayList<>();

                Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();
                for (Map.Entry<String, String> configEntry : subjectConfigs.entrySet()) {
                    String subjectId = configEntry.getKey();
                    String configString = configEntry.getValue();
                    if (StringUtils.isNotEmpty(configString) && !StringUtils.equals("null", configString)) {
                        PreLoadSubjectConfigDTO subjectConfigDTO = ConversationMapper.read(configString, PreLoadSubjectConfigDTO.class);

                        // emptyIfNull turns a missing field list into zero iterations. Each field
                        // row keeps the subject id from the map key, stores the preload type by
                        // enum name and the metric format re-serialized as JSON, and passes true
                        // as the last constructor argument.
                        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : ListUtils.emptyIfNull(subjectConfigDTO.getFieldsPreloadConfig())) {
                            PreloadFieldConfigEntity preloadFieldConfigEntity = new PreloadFieldConfigEntity(subjectId,
                                    preLoadFieldConfigDTO.getTableId(),
                                    preLoadFieldConfigDTO.getFieldId(),
                                    preLoadFieldConfigDTO.isLoadEnum(),
                                    preLoadFieldConfigDTO.getFieldPreloadType().name(),
                                    preLoadFieldConfigDTO.getDataLengthLimit(),
                                    ConversationMapper.write(preLoadFieldConfigDTO.getMetricDataFormat()),
                                    true
                            );
                            preloadFieldConfigEntities.add(preloadFieldConfigEntity);
                        }
                    }
                }
                return preloadFieldConfigEntities;
            }
        };
    }


    /**
     * 无表ID且以P@@@开头的字段归入数据中心主题
     */
    private ConversationDataTransfer dcFiledAdjustTransfer() {
        // Reads from and writes to the same field table. Only rows with an empty table id and a
        // field id starting with P@@@ pass the filter, and peek moves each of them to the
        // data-center subject id before they are returned for writing. For example, a row with
        // table id "" and field id "P@@@sales" comes back with subject id
        // QA_DATA_CENTER_SUBJECT_ID, while any row that has a table id is left out.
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
                return fromData.stream()
                        .filter(e -> StringUtils.isEmpty(e.getTableId()) && e.getFieldId().startsWith("P@@@"))
                        .peek(e -> e.setSubjectId("QA_DATA_CENTER_SUBJECT_ID"))
                        .collect(Collectors.toList());
            }
        };
    }

    /**
     * 从TrendingEntity迁移到CardQuestionEntity
     */
    private ConversationDataTransfer recommendEntityTransfer() {
        return new RecommendEntityTransfer();
    }

    /**
     * 卡片类型迁移
     */
    private ConversationDataTransfer addDefaultCardTypeTransfer() {
        // Always yields exactly one row, the shared default card, so the migrated questions have a
        // card to point to.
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

    /**
     * 推荐问题迁移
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
            // Copies each trending row into a card question with a new random id, the same subject
            // id, and an index taken from the query order. Null rows are skipped rather than
            // failing the whole batch.
            List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();
            for (TrendingEntity trendingEntity : fromData) {
                if (trendingEntity == null) {
                    continue;
                }
                CardQuestionEntity cardQuestionEntity = new CardQuestionEntity();
                cardQuestionEntity.setId(UUID.randomUUID().toString());
                cardQuestionEntity.setSubjectId(trendingEntity.getSubjectId());
                String query = trendingEntity.getQuery();
                // An empty query leaves the question unset instead of building a sentence.
                // Otherwise the text is wrapped as a simple sentence for the subject and stored as
                // JSON.
                if (StringUtils.isNotEmpty(query)) {
                    cardQuestionEntity.setQuestion(ConversationMapper.write(QuerySentence.createSimpleSentence(query, trendingEntity.getSubjectId())));
                }
                cardQuestionEntity.setIndex(trendingEntity.getQueryOrder());
                // Links the question to the default card written by addDefaultCardTypeTransfer,
                // through the field held by the outer instance.
                cardQuestionEntity.setCardId(DEFAULT_CARD_TYPE.getId());
                cardQuestionEntities.add(cardQuestionEntity);
            }
            return cardQuestionEntities;
        }
    }


    @Override
    public ConversationVersion getVersion() {
        // This version tag is earlier than those of the other upgrade steps shown, which use
        // 3.24.0, 3.25.0 and 3.25.1.
        return new ConversationVersion(3, 13, 0);
    }
}
