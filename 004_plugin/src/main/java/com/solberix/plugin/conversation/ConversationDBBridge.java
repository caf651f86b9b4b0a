/*
 * Registers the plugin's persistent entity types with the platform's database layer and takes the
 * database accessor once it becomes available. registerDAO builds a new array of twenty anonymous
 * DAOProvider objects on every call. Each provider pairs one entity class with the DAO class that
 * handles it. onDBAvailable receives the DBAccessor and passes it to the static setDbAccessor on
 * ConversationDBAccessorManager, so code that reads it from that manager can reach it. The two
 * methods share no state inside this class: registration describes the types, and the callback
 * supplies the connection afterwards.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.CustomWordsAliasesDAO;
import com.solberix.plugin.conversation.dao.DCPreloadNodeDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.DomainQuestionDAO;
import com.solberix.plugin.conversation.dao.FieldAliasesDAO;
import com.solberix.plugin.conversation.dao.ParameterDAO;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.dao.TableAliasesDAO;
import com.solberix.plugin.conversation.dao.TrendingDAO;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorDisambiguationDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorMissingWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorDisambiguationRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorMissingWordRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.fr.db.fun.impl.AbstractDBAccessProvider;
import com.fr.stable.db.accessor.DBAccessor;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOProvider;

/**
 * Subclass of the platform's AbstractDBAccessProvider that overrides only registerDAO and
 * onDBAvailable; all other behaviour comes from the base class.
 */
public class ConversationDBBridge extends AbstractDBAccessProvider {

    /**
     * Each call allocates a fresh array, so nothing cached here can be changed by a caller. The
     * order of entries has no effect in this code. Each entry must pair an entity with the DAO
     * written for that same entity type.
     */
    @Override
    public DAOProvider[] registerDAO() {
        // To persist a new type, add another anonymous DAOProvider to this array that returns its
        // entity class and its DAO class. An entity left out of the array gets no DAO registered
        // by this bridge.
        return new DAOProvider[]{
                new DAOProvider() {
                    // getEntityClass returns a raw Class, so the compiler does not check it
                    // against the DAO below. The match with FieldAliasesDAO holds only because the
                    // two methods in this provider are kept in step by hand.
                    @Override
                    public Class getEntityClass() {
                        return FieldAliasesEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        // The return type is bounded to BaseDAO subclasses, so a non-DAO class
                        // here would not compile. A DAO written for the wrong entity would still
                        // compile.
                        return FieldAliasesDAO.class;
                    }
                },
                new DAOProvider() {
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
                    @Override
                    public Class getEntityClass() {
                        // DomainQuestionEntity and DomainQuestionDAO, like the entries above, come
                        // from the top-level entity and dao packages rather than from a
                        // subpackage.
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
                        // The pairing is set by which provider returns the two classes, not by the
                        // similarity of their names. Editing one method without the other splits
                        // the pair.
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
                    @Override
                    public Class getEntityClass() {
                        return DCPreloadNodeEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return DCPreloadNodeDAO.class;
                    }
                },
                new DAOProvider() {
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
                    @Override
                    public Class getEntityClass() {
                        // First of five pairs whose entities come from entity.monitor and whose
                        // DAOs come from dao.monitor. Here the entity name carries a Record suffix
                        // that the DAO name lacks, so match the classes by the code in each
                        // provider, not by name.
                        return MonitorDisambiguationRecordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorDisambiguationDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        // Same suffix difference as above: MonitorFeedbackRecordEntity goes with
                        // MonitorFeedbackDAO.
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
                        // MonitorMissingWordRecordEntity pairs with MonitorMissingWordDAO, again
                        // with Record only in the entity name.
                        return MonitorMissingWordRecordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorMissingWordDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        // In this pair both names keep the Record part: MonitorQueryRecordEntity
                        // with MonitorQueryRecordDAO.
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
                        // Last monitor pair; MonitorConfirmableWordEntity has no Record suffix and
                        // lines up with MonitorConfirmableWordDAO directly.
                        return MonitorConfirmableWordEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return MonitorConfirmableWordDAO.class;
                    }
                },
                new DAOProvider() {
                    @Override
                    public Class getEntityClass() {
                        // The two analysis-plan entities sit in entity.config.analysis, while
                        // their DAOs sit directly in the dao package. For these pairs the entity
                        // and DAO package layouts differ.
                        return AnalysisPlanConfigEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return AnalysisPlanConfigDAO.class;
                    }
                },
                new DAOProvider() {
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
                    @Override
                    public Class getEntityClass() {
                        // RecommendCardEntity and the CardQuestionEntity below come from
                        // entity.card and pair with DAOs from dao.card.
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
                        // Last entry in the array. A new pair can follow it, separated by a comma,
                        // without touching any other provider.
                        return PreloadSubjectEntity.class;
                    }

                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
                        return PreloadSubjectDAO.class;
                    }
                }
        };
    }

    /**
     * The platform calls this once the database is reachable. Until it runs,
     * ConversationDBAccessorManager has received no accessor from this class.
     */
    @Override
    public void onDBAvailable(DBAccessor dbAccessor) {
        // Only forwards the accessor. If the callback runs again, the setter is called again with
        // the new accessor, and what becomes of the previous one is up to
        // ConversationDBAccessorManager.
        ConversationDBAccessorManager.setDbAccessor(dbAccessor);
    }
}
