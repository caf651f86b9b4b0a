/*
 * Tells the host database layer which entity classes this plugin persists and which DAO class
 * serves each one, and passes the plugin the database accessor the host supplies. registerDAO
 * builds a fresh array of anonymous DAOProvider objects. Each one returns one entity class and the
 * BaseDAO subclass paired with it, and the providers from DoraAuthDAOProviders are appended after
 * them. onDBAvailable forwards the DBAccessor to ConversationDBAccessorManager and keeps no copy,
 * because this class has no fields. The two callbacks share no state inside this class:
 * registration deals only in Class objects, and the accessor arrives on its own through the second
 * override.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.chat.dashboard.dao.DashboardPreloadNodeDAO;
import com.solberix.plugin.chat.dashboard.dao.DashboardScenarioDAO;
import com.solberix.plugin.chat.dashboard.entity.DashboardPreloadNodeEntity;
import com.solberix.plugin.chat.dashboard.entity.DashboardScenarioEntity;
import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.BenchmarkQueryDAO;
import com.solberix.plugin.conversation.dao.BenchmarkRunDAO;
import com.solberix.plugin.conversation.dao.BenchmarkSetDAO;
import com.solberix.plugin.conversation.dao.BusinessRuleDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.CustomWordsAliasesDAO;
import com.solberix.plugin.conversation.dao.DCPreloadNodeDAO;
import com.solberix.plugin.conversation.dao.DataTagDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.FieldAliasesDAO;
import com.solberix.plugin.conversation.dao.IMRobotConfigDAO;
import com.solberix.plugin.conversation.dao.ItemToTagDAO;
import com.solberix.plugin.conversation.dao.ParameterDAO;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.dao.QueryResultDAO;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.dao.TableAliasesDAO;
import com.solberix.plugin.conversation.dao.TrendingDAO;
import com.solberix.plugin.conversation.dao.agent.AgentAuditLogDAO;
import com.solberix.plugin.conversation.dao.agent.AgentDAO;
import com.solberix.plugin.conversation.dao.agent.AgentDailyMetricDAO;
import com.solberix.plugin.conversation.dao.agent.AgentFavoriteDAO;
import com.solberix.plugin.conversation.dao.agent.AgentInteractionLogDAO;
import com.solberix.plugin.conversation.dao.agent.AgentPreferenceDAO;
import com.solberix.plugin.conversation.dao.agent.AgentSessionDAO;
import com.solberix.plugin.conversation.dao.agent.AgentSkillDAO;
import com.solberix.plugin.conversation.dao.agent.AgentTurnDAO;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.dao.datasource.DatasourceDAO;
import com.solberix.plugin.conversation.dao.history.SessionHistoryDAO;
import com.solberix.plugin.conversation.dao.history.SessionHistoryQueryDAO;
import com.solberix.plugin.conversation.dao.history.SessionHistoryReadStatusDAO;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseDAO;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseFileDAO;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseRuleDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorLogDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.BenchmarkQueryEntity;
import com.solberix.plugin.conversation.entity.BenchmarkRunEntity;
import com.solberix.plugin.conversation.entity.BenchmarkSetEntity;
import com.solberix.plugin.conversation.entity.BusinessRuleEntity;
import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.IMRobotConfigEntity;
import com.solberix.plugin.conversation.entity.ItemToTagEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.entity.QueryResultEntity;
import com.solberix.plugin.conversation.entity.SubjectToTagEntity;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.entity.agent.AgentAuditLogEntity;
import com.solberix.plugin.conversation.entity.agent.AgentDailyMetricEntity;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.entity.agent.AgentFavoriteEntity;
import com.solberix.plugin.conversation.entity.agent.AgentInteractionLogEntity;
import com.solberix.plugin.conversation.entity.agent.AgentPreferenceEntity;
import com.solberix.plugin.conversation.entity.agent.AgentSessionEntity;
import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.solberix.plugin.conversation.entity.agent.AgentTurnEntity;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;
import com.solberix.plugin.conversation.entity.history.SessionHistoryEntity;
import com.solberix.plugin.conversation.entity.history.SessionHistoryQueryEntity;
import com.solberix.plugin.conversation.entity.history.SessionHistoryReadStatusEntity;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.solberix.plugin.dora.agent.dao.ScheduledPushConversationMappingDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionBatchDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionTargetDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushTaskDAO;
import com.solberix.plugin.dora.agent.dao.audit.DoraAuditLogDAO;
import com.solberix.plugin.dora.agent.dao.fr.FRConnectionDAO;
import com.solberix.plugin.dora.agent.dao.fr.FRUserBindingDAO;
import com.solberix.plugin.dora.agent.dao.key.OpenClawKeyDAO;
import com.solberix.plugin.dora.agent.dao.llm.LLMConfigDAO;
import com.solberix.plugin.dora.agent.dao.mcp.AgentMCPRefDAO;
import com.solberix.plugin.dora.agent.dao.mcp.MCPConfigDAO;
import com.solberix.plugin.dora.agent.dao.monitor.QuerySqlLogDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.dao.session.OpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.dao.share.DoraShareSnapshotDAO;
import com.solberix.plugin.dora.agent.dao.skill.SkillDAO;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionBatchEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionTargetEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushTaskEntity;
import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import com.solberix.plugin.dora.agent.entity.datacenter.DataCenterNodeDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.DataCenterNodeEntity;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileDatasetUpdateTaskDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileDatasetUpdateTaskEntity;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoEntity;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.solberix.plugin.dora.agent.entity.key.OpenClawKeyEntity;
import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;
import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import com.solberix.plugin.dora.agent.entity.monitor.QuerySqlLogEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyOpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyOpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushConversationMappingDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionBatchDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionBatchEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionTargetDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionTargetEntity;
import com.solberix.plugin.dora.auth.support.DoraAuthDAOProviders;
import com.solberix.plugin.dora.im.dao.ImAccountMappingDAO;
import com.solberix.plugin.dora.im.dao.ImBotBindingDAO;
import com.solberix.plugin.dora.im.dao.ImSessionMappingDAO;
import com.solberix.plugin.dora.im.dao.ImUserMatchModeConfigDAO;
import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;
import com.fr.db.fun.impl.AbstractDBAccessProvider;
import com.fr.stable.db.accessor.DBAccessor;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOProvider;
import com.fr.third.org.apache.commons.lang3.ArrayUtils;

/**
 * The host calls this class only through its two overrides. Every entity the plugin wants
 * registered through this bridge must appear as a provider pair inside registerDAO or come back
 * from DoraAuthDAOProviders.providers(), because nothing else here lists entity classes.
 */
public class ConversationDBBridge extends AbstractDBAccessProvider {

    /**
     * Builds the result in two parts and joins them with ArrayUtils.addAll. The first part is an
     * inline array of 78 providers and the second is whatever DoraAuthDAOProviders.providers()
     * yields, so the returned length is 78 plus the number of auth providers. Every call creates a
     * new array and new provider objects; nothing is cached between calls.
     */
    @Override
    public DAOProvider[] registerDAO() {
        // addAll copies the elements of the first argument and then those of the second into a new
        // array, so the inline providers always come first. Worked example: if providers()
        // contributed 3 entries, the result would have 81 slots, with FieldAliases at index 0,
        // ImUserMatchModeConfig at index 77 and the auth providers at indexes 78 to 80. Each
        // anonymous provider is a non-static inner class created in an instance method, so it also
        // holds a reference to this ConversationDBBridge.
        return ArrayUtils.addAll(new DAOProvider[]{new DAOProvider() {
            // Index 0 pairs FieldAliasesEntity with FieldAliasesDAO. getEntityClass returns a raw
            // Class, so the compiler cannot check that it names an entity or that it matches the
            // DAO returned beside it. The bound on getDAOClass to BaseDAO subclasses is the only
            // type check a pair gets, so a mismatched entity passes compilation unnoticed.
            @Override
            public Class getEntityClass() {
                return FieldAliasesEntity.class;
            }

            // The DAO is handed over as a Class object, not an instance. No provider in this file
            // constructs a DAO or gives it the DBAccessor, so creating the DAO is left to whatever
            // code reads this class.
            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return FieldAliasesDAO.class;
            }
        }, new DAOProvider() {
            // Index 1. The pairs are independent of one another: deleting this one shifts every
            // later index down by one and leaves every other pairing unchanged.
            @Override
            public Class getEntityClass() {
                return TrendingEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return TrendingDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 2 to 5 register the table alias, subject word frequency, dimension enum
            // alias and custom word alias entities. In each of these pairs the entity and its DAO
            // share the same name prefix, which is how the matching DAO can be found by eye.
            @Override
            public Class getEntityClass() {
                return TableAliasesEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return TableAliasesDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return SubjectWordFrequencyEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SubjectWordFrequencyDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return DimensionEnumAliasesEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DimensionEnumAliasesDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return CustomWordsAliasesEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return CustomWordsAliasesDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 6 to 8 cover the DC preload node, parameter and preload field config
            // entities. The DAO for the preload node is DCPreloadNodeDAO from this plugin's
            // conversation.dao package. It is a different class from DashboardPreloadNodeDAO,
            // which is registered separately at index 21.
            @Override
            public Class getEntityClass() {
                return DCPreloadNodeEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DCPreloadNodeDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return ParameterEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return ParameterDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return PreloadFieldConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return PreloadFieldConfigDAO.class;
            }
        }, new DAOProvider() {
            // Index 9 pairs MonitorFeedbackRecordEntity with MonitorFeedbackDAO. Here the DAO name
            // lacks the Record part of the entity name, so searching for a DAO by the entity's
            // full name would not find it.
            @Override
            public Class getEntityClass() {
                return MonitorFeedbackRecordEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return MonitorFeedbackDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 10 and 11 register the monitor query record and confirmable word entities
            // from the monitor package. MonitorLogEntity, from the same package, sits much later
            // at index 55, so the monitor pairs are not contiguous in the array.
            @Override
            public Class getEntityClass() {
                return MonitorQueryRecordEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return MonitorQueryRecordDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return MonitorConfirmableWordEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return MonitorConfirmableWordDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 12 and 13 register the analysis plan config and its chart config. The
            // entities come from entity.config.analysis, while both DAOs come directly from
            // conversation.dao, so the two halves of each pair live in packages with different
            // depths.
            @Override
            public Class getEntityClass() {
                return AnalysisPlanConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AnalysisPlanConfigDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AnalysisPlanChartConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AnalysisPlanChartConfigDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 14 and 15 hold the recommend card and card question pairs. Both the entities
            // and the DAOs come from the card subpackages.
            @Override
            public Class getEntityClass() {
                return RecommendCardEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return RecommendCardDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return CardQuestionEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return CardQuestionDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 16 to 18 register the preload subject, data tag and subject-to-tag entities.
            // ItemToTagEntity, which also maps to tags by its name, is registered apart from them
            // at index 22.
            @Override
            public Class getEntityClass() {
                return PreloadSubjectEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return PreloadSubjectDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return DataTagEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DataTagDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return SubjectToTagEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SubjectToTagDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 19 and 20 register the subject user count and subject disambiguation pairs,
            // both from the statistics subpackages.
            @Override
            public Class getEntityClass() {
                return SubjectUserCountEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SubjectUserCountDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return SubjectDisambiguationEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SubjectDisambiguationDAO.class;
            }
        }, new DAOProvider() {
            // Index 21 brings in DashboardPreloadNodeEntity and its DAO from the chat.dashboard
            // packages rather than the conversation packages. They reach the host only through
            // this array, like every other pair here.
            @Override
            public Class getEntityClass() {
                return DashboardPreloadNodeEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DashboardPreloadNodeDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return ItemToTagEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return ItemToTagDAO.class;
            }
        }, new DAOProvider() {
            // Index 23 registers DashboardScenarioEntity from the same chat.dashboard packages.
            // The unrelated ItemToTag pair at index 22 separates it from the other dashboard pair
            // at index 21.
            @Override
            public Class getEntityClass() {
                return DashboardScenarioEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DashboardScenarioDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 24 to 26 register the session history, history query and read status
            // entities from the history subpackages, in that order.
            @Override
            public Class getEntityClass() {
                return SessionHistoryEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SessionHistoryDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return SessionHistoryQueryEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SessionHistoryQueryDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return SessionHistoryReadStatusEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SessionHistoryReadStatusDAO.class;
            }
        }, new DAOProvider() {
            // Index 27 pairs BusinessRuleEntity with BusinessRuleDAO from the top-level
            // conversation packages.
            @Override
            public Class getEntityClass() {
                return BusinessRuleEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return BusinessRuleDAO.class;
            }
        }, new DAOProvider() {
            // Index 28 registers IMRobotConfigEntity from this plugin's conversation packages. The
            // Im-prefixed pairs from the dora.im packages at indexes 74 to 77 are separate
            // classes, and both sets are registered.
            @Override
            public Class getEntityClass() {
                return IMRobotConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return IMRobotConfigDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 29 to 31 register the benchmark query, run and set entities. The order here
            // is query, run, set, and the array's order is the only order this method expresses.
            @Override
            public Class getEntityClass() {
                return BenchmarkQueryEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return BenchmarkQueryDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return BenchmarkRunEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return BenchmarkRunDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return BenchmarkSetEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return BenchmarkSetDAO.class;
            }
        }, new DAOProvider() {
            // Index 32 pairs QueryResultEntity with QueryResultDAO. It is a different class from
            // QuerySqlLogEntity, which is registered at index 59.
            @Override
            public Class getEntityClass() {
                return QueryResultEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return QueryResultDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 33 and 34 register the knowledge base rule and file entities.
            // KnowledgeBaseEntity itself is registered much later, at index 57, so the three
            // knowledge base pairs are split across the array.
            @Override
            public Class getEntityClass() {
                return KnowledgeBaseRuleEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return KnowledgeBaseRuleDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return KnowledgeBaseFileEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return KnowledgeBaseFileDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 35 to 42 register the agent group: the agent, session, turn, interaction
            // log, daily metric, audit log, preference and favorite entities. All eight entity
            // classes come from entity.agent and all eight DAOs from dao.agent.
            @Override
            public Class getEntityClass() {
                return AgentEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentSessionEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentSessionDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentTurnEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentTurnDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentInteractionLogEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentInteractionLogDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentDailyMetricEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentDailyMetricDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentAuditLogEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentAuditLogDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentPreferenceEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentPreferenceDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentFavoriteEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentFavoriteDAO.class;
            }
        }, new DAOProvider() {
            // Index 43 pairs DatasourceEntity with DatasourceDAO from the datasource subpackages.
            @Override
            public Class getEntityClass() {
                return DatasourceEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DatasourceDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 44 to 46 register the LLM config, MCP config and agent-to-MCP reference
            // entities, all from the dora.agent packages. The reference pair comes after both the
            // agent pair at index 35 and the MCP config pair at index 45.
            @Override
            public Class getEntityClass() {
                return LLMConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LLMConfigDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return MCPConfigEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return MCPConfigDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentMCPRefEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentMCPRefDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 47 and 48 register SkillEntity and AgentSkillEntity. SkillEntity comes from
            // dora.agent.entity.skill, while AgentSkillEntity comes from
            // conversation.entity.agent, so the two skill-named pairs come from different plugin
            // areas.
            @Override
            public Class getEntityClass() {
                return SkillEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return SkillDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return AgentSkillEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return AgentSkillDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 49 to 51 register the dora session, session message and session chat message
            // entities. Their counterparts from the upgrade.legacy package are registered at
            // indexes 63 and 64, and both versions are present in the same array.
            @Override
            public Class getEntityClass() {
                return DoraSessionEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DoraSessionDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return DoraSessionMessageEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DoraSessionMessageDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return DoraSessionChatMsgEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DoraSessionChatMsgDAO.class;
            }
        }, new DAOProvider() {
            // Index 52 registers DataCenterNodeEntity. Both it and DataCenterNodeDAO are imported
            // from the entity.datacenter package, unlike most DAOs here, which come from dao
            // packages.
            @Override
            public Class getEntityClass() {
                return DataCenterNodeEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DataCenterNodeDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 53 and 54 register the file dataset update task and file semantic info
            // entities. Their DAOs also come from entity.datacenter.file rather than a dao
            // package.
            @Override
            public Class getEntityClass() {
                return FileDatasetUpdateTaskEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return FileDatasetUpdateTaskDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return FileSemanticInfoEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return FileSemanticInfoDAO.class;
            }
        }, new DAOProvider() {
            // Index 55 registers MonitorLogEntity from conversation.entity.monitor. The dora
            // QuerySqlLogEntity at index 59 comes from dora.agent.entity.monitor, a different
            // package with a similar name.
            @Override
            public Class getEntityClass() {
                return MonitorLogEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return MonitorLogDAO.class;
            }
        }, new DAOProvider() {
            // Index 56 registers DoraAuditLogEntity. It is a different class from
            // AgentAuditLogEntity at index 40, and both audit log pairs are registered.
            @Override
            public Class getEntityClass() {
                return DoraAuditLogEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DoraAuditLogDAO.class;
            }
        }, new DAOProvider() {
            // Index 57 registers KnowledgeBaseEntity, which is placed after the rule and file
            // pairs at indexes 33 and 34.
            @Override
            public Class getEntityClass() {
                return KnowledgeBaseEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return KnowledgeBaseDAO.class;
            }
        }, new DAOProvider() {
            // Index 58 pairs DoraShareSnapshotEntity with DoraShareSnapshotDAO from the share
            // subpackages.
            @Override
            public Class getEntityClass() {
                return DoraShareSnapshotEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return DoraShareSnapshotDAO.class;
            }
        }, new DAOProvider() {
            // Index 59 registers QuerySqlLogEntity from dora.agent.entity.monitor.
            @Override
            public Class getEntityClass() {
                return QuerySqlLogEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return QuerySqlLogDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 60 and 61 register the OpenClaw session mapping and key entities from the
            // dora.agent session and key subpackages.
            @Override
            public Class getEntityClass() {
                return OpenClawSessionMappingEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return OpenClawSessionMappingDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return OpenClawKeyEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return OpenClawKeyDAO.class;
            }
        }, new DAOProvider() {
            // Indexes 62 to 67 register entity classes from the upgrade.legacy packages. Each has
            // a counterpart without the Legacy prefix in this same array: OpenClawSessionMapping
            // at 60, DoraSessionChatMsg at 51, DoraSessionMessage at 50, and the three
            // ScheduledPush batch, target and conversation mapping pairs at 71 to 73. Both
            // versions are registered, so the host receives two distinct entity classes for each
            // of those six names.
            @Override
            public Class getEntityClass() {
                return LegacyOpenClawSessionMappingEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyOpenClawSessionMappingDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return LegacyDoraSessionChatMsgEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyDoraSessionChatMsgDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return LegacyDoraSessionMessageEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyDoraSessionMessageDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return LegacyScheduledPushExecutionBatchEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyScheduledPushExecutionBatchDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return LegacyScheduledPushExecutionTargetEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyScheduledPushExecutionTargetDAO.class;
            }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return LegacyScheduledPushConversationMappingEntity.class;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return LegacyScheduledPushConversationMappingDAO.class;
            }
        }, new DAOProvider() {
            // Index 68 starts the entries written in single-line form. They implement the same two
            // methods with the same contract as the multi-line entries above, and only the layout
            // differs. Indexes 68 and 69 register the FR connection and FR user binding entities.
            @Override
            public Class getEntityClass() { return FRConnectionEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return FRConnectionDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return FRUserBindingEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return FRUserBindingDAO.class; }
        }, new DAOProvider() {
            // Indexes 70 to 73 register the scheduled push task, execution batch, execution target
            // and conversation mapping entities. The last three have Legacy counterparts at
            // indexes 65 to 67.
            @Override
            public Class getEntityClass() { return ScheduledPushTaskEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ScheduledPushTaskDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ScheduledPushExecutionBatchEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ScheduledPushExecutionBatchDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ScheduledPushExecutionTargetEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ScheduledPushExecutionTargetDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ScheduledPushConversationMappingEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ScheduledPushConversationMappingDAO.class; }
        }, new DAOProvider() {
            // Indexes 74 to 77 register the IM account mapping, bot binding, session mapping and
            // user match mode config entities from the dora.im packages. Index 77 is the last
            // inline entry. Whatever DoraAuthDAOProviders.providers() yields follows it, because
            // that call is the second argument to addAll.
            @Override
            public Class getEntityClass() { return ImAccountMappingEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ImAccountMappingDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ImBotBindingEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ImBotBindingDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ImSessionMappingEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ImSessionMappingDAO.class; }
        }, new DAOProvider() {
            @Override
            public Class getEntityClass() { return ImUserMatchModeConfigEntity.class; }
            @Override
            public Class<? extends BaseDAO> getDAOClass() { return ImUserMatchModeConfigDAO.class; }
        }}, DoraAuthDAOProviders.providers());
    }

    /**
     * The host passes the database accessor here. This class does not keep it; it hands it to
     * ConversationDBAccessorManager through a static setter, so code that gets its accessor from
     * the manager uses the one passed in this call.
     */
    @Override
    public void onDBAvailable(DBAccessor dbAccessor) {
        // The argument goes through unchanged and without a null check, so whatever the host
        // passes, null included, is what the manager receives.
        ConversationDBAccessorManager.setDbAccessor(dbAccessor);
    }

}
