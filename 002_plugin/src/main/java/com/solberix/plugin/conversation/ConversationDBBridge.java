/*
 * Pairs each of the plugin's stored entity classes with the DAO class that serves it, hands that
 * list to the platform's database access layer, and keeps the database accessor once it is
 * delivered. registerDAO builds one anonymous DAOProvider per pair in a single array literal and
 * appends the providers that DoraAuthDAOProviders supplies. onDBAvailable first stores the
 * accessor through the static ConversationDBAccessorManager.setDbAccessor. It then builds the
 * provider array again and passes it to DoraLegacyEntitySupport.skip. The class declares no
 * fields, so any state it leaves behind is held by those static calls.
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
import com.solberix.plugin.conversation.dao.DataTagDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.DomainQuestionDAO;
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
import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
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
import com.solberix.plugin.dora.agent.dao.library.ResourceLibraryFileDAO;
import com.solberix.plugin.dora.agent.dao.library.ResourceLibraryPreviewDAO;
import com.solberix.plugin.dora.agent.dao.library.ResourceLibrarySessionDAO;
import com.solberix.plugin.dora.agent.dao.llm.LLMConfigDAO;
import com.solberix.plugin.dora.agent.dao.mcp.AgentMCPRefDAO;
import com.solberix.plugin.dora.agent.dao.mcp.MCPConfigDAO;
import com.solberix.plugin.dora.agent.dao.monitor.QuerySqlLogDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.dao.session.OpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.dao.share.DoraArtifactShareDAO;
import com.solberix.plugin.dora.agent.dao.share.DoraLibFileShareDAO;
import com.solberix.plugin.dora.agent.dao.share.DoraShareSnapshotDAO;
import com.solberix.plugin.dora.agent.dao.skill.SkillDAO;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagDAO;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagGroupDAO;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagRefDAO;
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
import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryFileEntity;
import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryPreviewEntity;
import com.solberix.plugin.dora.agent.entity.library.ResourceLibrarySessionEntity;
import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;
import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import com.solberix.plugin.dora.agent.entity.monitor.QuerySqlLogEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.entity.share.DoraArtifactShareEntity;
import com.solberix.plugin.dora.agent.entity.share.DoraLibFileShareEntity;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagRefEntity;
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
 * 表注册桥接.
 * 注册插件的实体与 DAO.
 */
public class ConversationDBBridge extends AbstractDBAccessProvider {
    /**
     * Nothing is cached between calls. Each call allocates a new set of anonymous providers and
     * asks DoraAuthDAOProviders for its list again. onDBAvailable calls this a second time, so the
     * array it gets holds different provider objects from any array returned earlier. Code
     * comparing providers by identity across the two arrays would find no match, while code
     * comparing the returned entity and DAO classes would find the same pairs.
     */
    @Override
    public DAOProvider[] registerDAO() {
        // The array literal keeps entries in the order written, 86 of them. ArrayUtils.addAll then
        // copies this array and the auth providers into a new array, with the auth providers after
        // the local ones. With four auth providers, for example, the result has 86 + 4 = 90
        // entries. This array itself is never grown or modified. If providers() returned null,
        // addAll would return a copy of this array alone. Each entity class appears in exactly one
        // entry here. A class listed twice would appear twice in the returned array.
        DAOProvider[] daoProviders = new DAOProvider[]{
                new DAOProvider() {
                    // Every provider here answers with fixed class literals and reads no state, so
                    // any number of calls return the same pair. The entity side uses the raw Class
                    // type, which accepts any class at compile time. Only the DAO side is bounded,
                    // so a wrong entity class compiles, while a DAO that does not extend BaseDAO
                    // does not.
                    @Override
                    public Class getEntityClass() {
                        // FieldAliasesEntity is element 0 of the local array and therefore also
                        // index 0 of the combined result.
                        return FieldAliasesEntity.class;
                    }

                    // The wildcard bound Class<? extends BaseDAO> is where the compiler checks the
                    // DAO half of each pair. FieldAliasesDAO must be a BaseDAO subtype for this
                    // line to compile.
                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return FieldAliasesDAO.class;
                    }
                },
                new DAOProvider() {
                    // Adding a table takes one more provider of this same shape plus imports for
                    // both classes. The array is sized by its literal, so no count elsewhere has
                    // to change.
                    @Override
                    public Class getEntityClass() {
                        return TrendingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return TrendingDAO.class;
                    }
                },
                new DAOProvider() {
                    // An entry's place in the literal does not affect compilation. The only
                    // visible effect of position is the element's index in the returned array.
                    @Override
                    public Class getEntityClass() {
                        return TableAliasesEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return TableAliasesDAO.class;
                    }
                },
                new DAOProvider() {
                    // DomainQuestionEntity and DomainQuestionDAO both come from the top-level
                    // conversation entity and dao packages, like the other entries up to
                    // QueryResultEntity except those imported from subpackages.
                    @Override
                    public Class getEntityClass() {
                        return DomainQuestionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DomainQuestionDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return SubjectWordFrequencyEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SubjectWordFrequencyDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return DimensionEnumAliasesEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DimensionEnumAliasesDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return CustomWordsAliasesEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return CustomWordsAliasesDAO.class;
                    }
                },
                new DAOProvider() {
                    // ParameterEntity is paired only here. Dropping this provider would leave
                    // ParameterDAO out of the returned array, while nothing else in this class
                    // would notice.
                    @Override
                    public Class getEntityClass() {
                        return ParameterEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ParameterDAO.class;
                    }
                },
                new DAOProvider() {
                    // PreloadFieldConfigEntity is a separate class from PreloadSubjectEntity,
                    // which is registered later. Each has its own DAO, and listing one does not
                    // list the other.
                    @Override
                    public Class getEntityClass() {
                        return PreloadFieldConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return PreloadFieldConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    // MonitorFeedbackRecordEntity is paired with MonitorFeedbackDAO. The names
                    // differ by "Record", so the link between them is made only in this provider,
                    // and a search for a DAO named after the entity finds nothing.
                    @Override
                    public Class getEntityClass() {
                        return MonitorFeedbackRecordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorFeedbackDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        // MonitorQueryRecordEntity and MonitorConfirmableWordEntity come from the
                        // monitor subpackages. MonitorLogEntity from the same subpackage is
                        // registered much later, so the monitor pairs are not contiguous.
                        return MonitorQueryRecordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorQueryRecordDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return MonitorConfirmableWordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorConfirmableWordDAO.class;
                    }
                },
                new DAOProvider() {
                    // AnalysisPlanConfigEntity is imported from entity.config.analysis, while its
                    // DAO comes straight from conversation.dao. Package paths do not mirror the
                    // pairing, so the import list is where to check which class each literal
                    // resolves to.
                    @Override
                    public Class getEntityClass() {
                        return AnalysisPlanConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AnalysisPlanConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    // The chart configuration gets its own provider next to
                    // AnalysisPlanConfigEntity. Being adjacent creates no link between the two,
                    // because each provider names only its own pair.
                    @Override
                    public Class getEntityClass() {
                        return AnalysisPlanChartConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AnalysisPlanChartConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    // RecommendCardEntity and CardQuestionEntity both come from the card
                    // subpackages, but they are two separate pairs. Removing one leaves the other
                    // registered.
                    @Override
                    public Class getEntityClass() {
                        return RecommendCardEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return RecommendCardDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return CardQuestionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return CardQuestionDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return PreloadSubjectEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return PreloadSubjectDAO.class;
                    }
                },
                new DAOProvider() {
                    // DataTagEntity, SubjectToTagEntity and ItemToTagEntity all have tag in their
                    // names, but ItemToTagEntity is listed after DashboardPreloadNodeEntity. The
                    // tag pairs are therefore not contiguous in the array.
                    @Override
                    public Class getEntityClass() {
                        return DataTagEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DataTagDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return SubjectToTagEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SubjectToTagDAO.class;
                    }
                },
                new DAOProvider() {
                    // SubjectUserCountEntity and SubjectDisambiguationEntity are imported from the
                    // statistics subpackages, and their DAOs come from dao.statistics.
                    @Override
                    public Class getEntityClass() {
                        return SubjectUserCountEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SubjectUserCountDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return SubjectDisambiguationEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SubjectDisambiguationDAO.class;
                    }
                },
                new DAOProvider() {
                    // DashboardPreloadNodeEntity and its DAO come from the chat.dashboard module,
                    // not from the conversation packages. This bridge registers types from several
                    // modules in one list, so a module's tables appear here even when its code
                    // lives elsewhere.
                    @Override
                    public Class getEntityClass() {
                        return DashboardPreloadNodeEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DashboardPreloadNodeDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ItemToTagEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ItemToTagDAO.class;
                    }
                },
                new DAOProvider() {
                    // DashboardScenarioEntity is the second dashboard pair. It sits after
                    // ItemToTagEntity, so an unrelated entry splits the two dashboard entries.
                    @Override
                    public Class getEntityClass() {
                        return DashboardScenarioEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DashboardScenarioDAO.class;
                    }
                },
                new DAOProvider() {
                    // The three session history pairs, SessionHistory, SessionHistoryQuery and
                    // SessionHistoryReadStatus, are listed one after another, and all of them come
                    // from the history subpackages.
                    @Override
                    public Class getEntityClass() {
                        return SessionHistoryEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SessionHistoryDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return SessionHistoryQueryEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SessionHistoryQueryDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return SessionHistoryReadStatusEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SessionHistoryReadStatusDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return BusinessRuleEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return BusinessRuleDAO.class;
                    }
                },
                new DAOProvider() {
                    // IMRobotConfigEntity comes from the conversation packages, apart from the
                    // dora.im pairs near the end of the array. Both sets still end up in the one
                    // returned array.
                    @Override
                    public Class getEntityClass() {
                        return IMRobotConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return IMRobotConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    // BenchmarkQueryEntity, BenchmarkRunEntity and BenchmarkSetEntity each get
                    // their own provider, and the array keeps them in this written order.
                    @Override
                    public Class getEntityClass() {
                        return BenchmarkQueryEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return BenchmarkQueryDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return BenchmarkRunEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return BenchmarkRunDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return BenchmarkSetEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return BenchmarkSetDAO.class;
                    }
                },
                new DAOProvider() {
                    // QueryResultEntity is the last entry before the section comments begin. Every
                    // entry from here on carries a group label in the source, which has no effect
                    // on the array.
                    @Override
                    public Class getEntityClass() {
                        return QueryResultEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return QueryResultDAO.class;
                    }
                },
                // 知识库规则实体
                new DAOProvider() {
                    // The rule and file pairs are registered here, while KnowledgeBaseEntity
                    // itself comes much later in the array. The shown code gives position no
                    // meaning beyond the returned index, so the split does not change which pairs
                    // are registered.
                    @Override
                    public Class getEntityClass() {
                        return KnowledgeBaseRuleEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return KnowledgeBaseRuleDAO.class;
                    }
                },
                // 知识库文件实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return KnowledgeBaseFileEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return KnowledgeBaseFileDAO.class;
                    }
                },
                // Agent 相关实体
                new DAOProvider() {
                    // The eight Agent pairs from here to AgentFavoriteEntity take their entities
                    // from entity.agent and their DAOs from dao.agent under the conversation
                    // package.
                    @Override
                    public Class getEntityClass() {
                        return AgentEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentSessionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentSessionDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentTurnEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentTurnDAO.class;
                    }
                },
                new DAOProvider() {
                    // AgentInteractionLogEntity, AgentDailyMetricEntity and AgentAuditLogEntity
                    // are separate classes, each paired with a DAO of matching name.
                    @Override
                    public Class getEntityClass() {
                        return AgentInteractionLogEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentInteractionLogDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentDailyMetricEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentDailyMetricDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentAuditLogEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentAuditLogDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentPreferenceEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentPreferenceDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentFavoriteEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentFavoriteDAO.class;
                    }
                },
                // Agent 支撑实体
                new DAOProvider() {
                    // DatasourceEntity comes from the conversation packages, although the other
                    // entries in this section come from dora.agent. The section comment groups
                    // entries by use, not by package.
                    @Override
                    public Class getEntityClass() {
                        return DatasourceEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DatasourceDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return LLMConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LLMConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    // MCPConfigEntity and AgentMCPRefEntity need one provider each. Registering
                    // the configuration does not bring the reference table along.
                    @Override
                    public Class getEntityClass() {
                        return MCPConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MCPConfigDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentMCPRefEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentMCPRefDAO.class;
                    }
                },
                new DAOProvider() {
                    // SkillEntity, from dora.agent.entity.skill, and AgentSkillEntity, from
                    // conversation.entity.agent, are different classes with different DAOs.
                    // Swapping the two imports would register the wrong pair without a compile
                    // error on the raw entity side.
                    @Override
                    public Class getEntityClass() {
                        return SkillEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return SkillDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentSkillEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentSkillDAO.class;
                    }
                },
                new DAOProvider() {
                    // The tag group, tag and tag reference pairs are listed in that order, and
                    // each names its own DAO from dora.agent.dao.tag.
                    @Override
                    public Class getEntityClass() {
                        return AgentTagGroupEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentTagGroupDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentTagEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentTagDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return AgentTagRefEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AgentTagRefDAO.class;
                    }
                },
                // 智能会话实体
                new DAOProvider() {
                    // DoraSessionEntity, DoraSessionMessageEntity and DoraSessionChatMsgEntity
                    // form the current session set. Legacy-prefixed counterparts of the message
                    // and chat message types are registered further down, so both versions are in
                    // the array at once.
                    @Override
                    public Class getEntityClass() {
                        return DoraSessionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraSessionDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return DoraSessionMessageEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraSessionMessageDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return DoraSessionChatMsgEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraSessionChatMsgDAO.class;
                    }
                },
                // 通用文件资源库实体
                new DAOProvider() {
                    // The resource library file, preview and session pairs share the library
                    // subpackages under dora.agent.
                    @Override
                    public Class getEntityClass() {
                        return ResourceLibraryFileEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ResourceLibraryFileDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ResourceLibraryPreviewEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ResourceLibraryPreviewDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ResourceLibrarySessionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ResourceLibrarySessionDAO.class;
                    }
                },
                //dataCenter相关表
                new DAOProvider() {
                    // DataCenterNodeDAO is imported from an entity subpackage,
                    // dora.agent.entity.datacenter, not from a dao package. The same holds for the
                    // two file entries that follow, so look there when changing these DAOs.
                    @Override
                    public Class getEntityClass() {
                        return DataCenterNodeEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DataCenterNodeDAO.class;
                    }
                },
                 new DAOProvider() {
                     // The extra leading space on this entry and the next one is whitespace only
                     // and changes nothing.
                     @Override
                     public Class getEntityClass() {
                         return FileDatasetUpdateTaskEntity.class;
                     }

                     @Override
                     public Class<? extends BaseDAO> getDAOClass() {
                         return FileDatasetUpdateTaskDAO.class;
                     }
                },
                 new DAOProvider() {
                     @Override
                     public Class getEntityClass() {
                         return FileSemanticInfoEntity.class;
                     }

                     @Override
                     public Class<? extends BaseDAO> getDAOClass() {
                         return FileSemanticInfoDAO.class;
                     }
                },
                // Monitor 实体
                new DAOProvider() {
                    // MonitorLogEntity is registered apart from the other monitor pairs near the
                    // top of the array, yet it comes from the same monitor subpackages.
                    @Override
                    public Class getEntityClass() {
                        return MonitorLogEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorLogDAO.class;
                    }
                },
                // 审计日志实体
                new DAOProvider() {
                    // DoraAuditLogEntity is a different class from AgentAuditLogEntity, which is
                    // registered earlier, and the two use separate DAOs.
                    @Override
                    public Class getEntityClass() {
                        return DoraAuditLogEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraAuditLogDAO.class;
                    }
                },
                // 知识库实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return KnowledgeBaseEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return KnowledgeBaseDAO.class;
                    }
                },
                // 分享快照实体
                new DAOProvider() {
                    // The snapshot, artifact share and library file share pairs each come from the
                    // dora.agent share subpackages.
                    @Override
                    public Class getEntityClass() {
                        return DoraShareSnapshotEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraShareSnapshotDAO.class;
                    }
                },
                // 产物直分享实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return DoraArtifactShareEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraArtifactShareDAO.class;
                    }
                },
                // 资源库文件分享实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return DoraLibFileShareEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DoraLibFileShareDAO.class;
                    }
                },
                // SQL 监控实体
                new DAOProvider() {
                    // QuerySqlLogEntity is imported from dora.agent.entity.monitor, a different
                    // monitor package from the conversation monitor entries.
                    @Override
                    public Class getEntityClass() {
                        return QuerySqlLogEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return QuerySqlLogDAO.class;
                    }
                },
                // OpenClaw 会话映射实体
                new DAOProvider() {
                    // OpenClawSessionMappingEntity has a Legacy-prefixed counterpart registered
                    // right after the key entry, so both classes are in the returned array.
                    @Override
                    public Class getEntityClass() {
                        return OpenClawSessionMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return OpenClawSessionMappingDAO.class;
                    }
                },
                // OpenClaw Key 存储实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return OpenClawKeyEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return OpenClawKeyDAO.class;
                    }
                },
                // 旧版 OpenClaw 会话映射实体（用于升级迁移）
                new DAOProvider() {
                    // The Legacy-prefixed entities and DAOs come from upgrade.legacy packages
                    // under the service tree, not from entity or dao packages. They sit in the
                    // same list as the current classes, so both shapes are paired with DAOs at the
                    // same time.
                    @Override
                    public Class getEntityClass() {
                        return LegacyOpenClawSessionMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyOpenClawSessionMappingDAO.class;
                    }
                },
                // 旧版会话消息实体（用于升级迁移）
                new DAOProvider() {
                    // LegacyDoraSessionChatMsgEntity and LegacyDoraSessionMessageEntity mirror the
                    // current chat message and message classes registered in the session section
                    // above.
                    @Override
                    public Class getEntityClass() {
                        return LegacyDoraSessionChatMsgEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyDoraSessionChatMsgDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return LegacyDoraSessionMessageEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyDoraSessionMessageDAO.class;
                    }
                },
                // 旧版定时推送实体（用于升级迁移）
                new DAOProvider() {
                    // The three legacy scheduled push pairs come before their current
                    // counterparts, which start at ScheduledPushTaskEntity. Only the batch, target
                    // and conversation mapping types have legacy versions here, not the task.
                    @Override
                    public Class getEntityClass() {
                        return LegacyScheduledPushExecutionBatchEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyScheduledPushExecutionBatchDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return LegacyScheduledPushExecutionTargetEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyScheduledPushExecutionTargetDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return LegacyScheduledPushConversationMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return LegacyScheduledPushConversationMappingDAO.class;
                    }
                },
                new DAOProvider() {
                    // FRConnectionEntity and FRUserBindingEntity come from the dora.agent fr
                    // subpackages, and their DAOs from dao.fr.
                    @Override
                    public Class getEntityClass() {
                        return FRConnectionEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return FRConnectionDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return FRUserBindingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return FRUserBindingDAO.class;
                    }
                },
                // FR 推送任务实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ScheduledPushTaskEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ScheduledPushTaskDAO.class;
                    }
                },
                // FR 推送执行批次实体
                new DAOProvider() {
                    // These are the current batch, target and mapping classes from
                    // dora.agent.entity. The Legacy-prefixed classes of the same role registered
                    // above are distinct types.
                    @Override
                    public Class getEntityClass() {
                        return ScheduledPushExecutionBatchEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ScheduledPushExecutionBatchDAO.class;
                    }
                },
                // FR 推送执行目标实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ScheduledPushExecutionTargetEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ScheduledPushExecutionTargetDAO.class;
                    }
                },
                // FR 推送会话映射实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ScheduledPushConversationMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ScheduledPushConversationMappingDAO.class;
                    }
                },
                // IM 账号映射实体
                new DAOProvider() {
                    // The four IM pairs come from the dora.im module and are the last local
                    // entries.
                    @Override
                    public Class getEntityClass() {
                        return ImAccountMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ImAccountMappingDAO.class;
                    }
                },
                // IM Bot 绑定关系实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ImBotBindingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ImBotBindingDAO.class;
                    }
                },
                // IM 会话映射实体
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        return ImSessionMappingEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ImSessionMappingDAO.class;
                    }
                },
                // IM 用户匹配模式配置实体
                new DAOProvider() {
                    // ImUserMatchModeConfigEntity is the final local element, at 0-based index 85
                    // of 86. In the combined result the first auth provider therefore lands at
                    // index 86.
                    @Override
                    public Class getEntityClass() {
                        return ImUserMatchModeConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return ImUserMatchModeConfigDAO.class;
                    }
                }
        };

        // Dora 认证集成模块的 Entity/DAO 注册
        return ArrayUtils.addAll(daoProviders, DoraAuthDAOProviders.providers());
    }

    /**
     * Receives the accessor from the platform hook and stores it through a static setter on
     * ConversationDBAccessorManager, so code that later reads it from that manager gets this
     * instance. The store runs before the skip call, so the accessor is already set by the time
     * that call runs.
     */
    @Override
    public void onDBAvailable(DBAccessor dbAccessor) {
        // 把dbAccessor保存下
        ConversationDBAccessorManager.setDbAccessor(dbAccessor);
        // registerDAO() is called again here instead of reusing an earlier array, because the
        // class keeps no field for one. The argument is therefore a new array of the 86 local
        // providers plus whatever DoraAuthDAOProviders.providers() returns on this call.
        DoraLegacyEntitySupport.skip(registerDAO());
    }
}
