/*
 * Defines the data migration steps tied to conversation version 3.13.0: it copies preload subject
 * and field settings from SubjectPreLoadConfig into their tables, moves certain field rows to a
 * fixed subject, inserts one default recommendation card and turns trending queries into card
 * questions under that card. getTransfer returns the steps as a list. Each step is either a
 * Conf2EntityTransfer that builds rows from config or an Entity2EntityTransfer that reads one
 * table and writes another. DEFAULT_CARD_TYPE is the shared state: its random id is saved with the
 * card row and copied into every card question.
 */
package com.solberix.plugin.conversation.upgrade.action;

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
     * Created once per action instance with a fresh random UUID, so the card row saved by
     * addDefaultCardTypeTransfer and the cardId set by RecommendEntityTransfer agree only when
     * both come from the same instance.
     */
    private final RecommendCardEntity DEFAULT_CARD_TYPE = new RecommendCardEntity(UUID.randomUUID().toString(), "推荐问题", 1, CardType.TRENDING.name(), 0);

    @Override
    public List<ConversationDataTransfer> getTransfer() {
        // If the steps run in list order, the field rows are written before dcFiledAdjustTransfer
        // reads them back, and the default card is saved before the questions that carry its id;
        // new transfer objects are built on every call.
        return Arrays.asList(
                preloadSubjectTransfer(),
                preloadFieldTransfer(),
                dcFiledAdjustTransfer(),
                addDefaultCardTypeTransfer(),
                recommendEntityTransfer()
        );
    }

    private ConversationDataTransfer preloadSubjectTransfer() {
        return new Conf2EntityTransfer<PreloadSubjectEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadSubjectEntity>> getToTableDAOClass() {
                return PreloadSubjectDAO.class;
            }

            @Override
            protected List<PreloadSubjectEntity> processData() {
                // Each subject key yields one row whose creator id is the map value; a key that
                // appears only in getSubjectConfigs gets no row here.
                Map<String, String> subjects = SubjectPreLoadConfig.getInstance().getSubjects();
                Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();
                List<PreloadSubjectEntity> preloadSubjectEntities = new ArrayList<>();
                for (Map.Entry<String, String> subjectEntry : subjects.entrySet()) {
                    PreloadSubjectEntity subjectEntity = new PreloadSubjectEntity();
                    subjectEntity.setId(RandomUtils.getUUID());
                    subjectEntity.setSubjectId(subjectEntry.getKey());
                    subjectEntity.setCreatorId(subjectEntry.getValue());
                    PreLoadSubjectConfigDTO configDTO;
                    String configString = subjectConfigs.get(subjectEntry.getKey());
                    // A missing, empty or literal "null" config string falls back to a new
                    // PreLoadSubjectConfigDTO, so the status fields below take that DTO's defaults
                    // instead of being parsed.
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
        return new Conf2EntityTransfer<PreloadFieldConfigEntity>() {
            @Override
            protected Class<? extends BaseDAO<PreloadFieldConfigEntity>> getToTableDAOClass() {
                return PreloadFieldConfigDAO.class;
            }

            @Override
            protected List<PreloadFieldConfigEntity> processData() {
                List<PreloadFieldConfigEntity> preloadFieldConfigEntities = new ArrayList<>();
                // Walks config entries rather than subjects, so a config without a matching
                // subject key still yields field rows; entries with empty or "null" JSON are
                // skipped.
                Map<String, String> subjectConfigs = SubjectPreLoadConfig.getInstance().getSubjectConfigs();
                for (Map.Entry<String, String> configEntry : subjectConfigs.entrySet()) {
                    String subjectId = configEntry.getKey();
                    String configString = configEntry.getValue();
                    if (StringUtils.isNotEmpty(configString) && !StringUtils.equals("null", configString)) {
                        PreLoadSubjectConfigDTO subjectConfigDTO = ConversationMapper.read(configString, PreLoadSubjectConfigDTO.class);
                        // A null field list counts as empty. Each field becomes one row, with the
                        // preload type stored by enum name and the metric format as serialized
                        // text; a null preload type throws, which the base class logs and
                        // rethrows.
                        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : ListUtils.emptyIfNull(subjectConfigDTO.getFieldsPreloadConfig())) {
                            PreloadFieldConfigEntity preloadFieldConfigEntity =
                                    new PreloadFieldConfigEntity(subjectId,
                                            preLoadFieldConfigDTO.getTableId(),
                                            preLoadFieldConfigDTO.getFieldId(),
                                            preLoadFieldConfigDTO.isLoadEnum(),
                                            preLoadFieldConfigDTO.getFieldPreloadType().name(),
                                            preLoadFieldConfigDTO.getDataLengthLimit(),
                                            ConversationMapper.write(preLoadFieldConfigDTO.getMetricDataFormat()),
                                            true);
                            preloadFieldConfigEntities.add(preloadFieldConfigEntity);
                        }
                    }
                }
                return preloadFieldConfigEntities;
            }
        };
    }

    private ConversationDataTransfer dcFiledAdjustTransfer() {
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
            protected List<PreloadFieldConfigEntity> processData(List<PreloadFieldConfigEntity> fromData) {
                // Keeps only rows with an empty table id whose field id starts with "P@@@":
                // tableId "" with fieldId "P@@@a" passes, while tableId "t1" does not. peek moves
                // each kept row to the fixed subject id, and only those rows are written back to
                // the same table. A null field id on a row with an empty table id throws.
                return fromData.stream().filter(e -> StringUtils.isEmpty(e.getTableId()) && e.getFieldId().startsWith("P@@@"))
                        .peek(e -> e.setSubjectId("QA_DATA_CENTER_SUBJECT_ID"))
                        .collect(Collectors.toList());
            }
        };
    }

    private ConversationDataTransfer recommendEntityTransfer() {
        return new RecommendEntityTransfer();
    }

    /**
     * Non-static so processData can read the enclosing instance's DEFAULT_CARD_TYPE id.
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
        protected List<CardQuestionEntity> processData(List<TrendingEntity> fromData) {
            List<CardQuestionEntity> cardQuestionEntities = new ArrayList<>();
            for (TrendingEntity trendingEntity : fromData) {
                // Null entries are skipped rather than producing an empty question row.
                if (trendingEntity == null) {
                    continue;
                }
                CardQuestionEntity cardQuestionEntity = new CardQuestionEntity();
                cardQuestionEntity.setId(UUID.randomUUID().toString());
                cardQuestionEntity.setSubjectId(trendingEntity.getSubjectId());
                String query = trendingEntity.getQuery();
                // An empty query leaves question unset; otherwise the query is wrapped in a simple
                // sentence for the same subject and stored as serialized text.
                if (StringUtils.isNotEmpty(query)) {
                    cardQuestionEntity.setQuestion(ConversationMapper.write(QuerySentence.createSimpleSentence(query, trendingEntity.getSubjectId())));
                }
                // The trending query's order becomes the question's index, and every question is
                // attached to the one default card.
                cardQuestionEntity.setIndex(trendingEntity.getQueryOrder());
                cardQuestionEntity.setCardId(DEFAULT_CARD_TYPE.getId());
                cardQuestionEntities.add(cardQuestionEntity);
            }
            return cardQuestionEntities;
        }
    }

    private ConversationDataTransfer addDefaultCardTypeTransfer() {
        return new Conf2EntityTransfer<RecommendCardEntity>() {
            @Override
            protected Class<? extends BaseDAO<RecommendCardEntity>> getToTableDAOClass() {
                return RecommendCardDAO.class;
            }

            @Override
            protected List<RecommendCardEntity> processData() {
                // Saves the same DEFAULT_CARD_TYPE object each time, so its id matches the cardId
                // given to the migrated questions.
                return Collections.singletonList(DEFAULT_CARD_TYPE);
            }
        };
    }

    @Override
    public ConversationVersion getVersion() {
        // Version this set of steps belongs to, given as the three numbers 3, 13, 0.
        return new ConversationVersion(3, 13, 0);
    }
}
