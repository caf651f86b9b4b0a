/*
 * Tells the platform's database layer which entity classes this plugin persists and which DAO
 * class serves each one. registerDAO returns 22 anonymous DAOProvider objects, and each is a fixed
 * pair of one entity class and one DAO class. After that, onDBAvailable receives the database
 * accessor from the platform and stores it through a static setter on
 * ConversationDBAccessorManager. These two methods are the whole contract this bridge has with
 * AbstractDBAccessProvider as shown.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.CustomWordsAliasesDAO;
import com.solberix.plugin.conversation.dao.DCPreloadNodeDAO;
import com.solberix.plugin.conversation.dao.DataTagDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.DomainQuestionDAO;
import com.solberix.plugin.conversation.dao.FieldAliasesDAO;
import com.solberix.plugin.conversation.dao.ParameterDAO;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.dao.PreloadSubjectDAO;
import com.solberix.plugin.conversation.dao.SubjectToTagDAO;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.dao.TableAliasesDAO;
import com.solberix.plugin.conversation.dao.TrendingDAO;
import com.solberix.plugin.conversation.dao.card.CardQuestionDAO;
import com.solberix.plugin.conversation.dao.card.RecommendCardDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectDisambiguationDAO;
import com.solberix.plugin.conversation.dao.statistics.SubjectUserCountDAO;
import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.solberix.plugin.conversation.entity.SubjectToTagEntity;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.fr.db.fun.impl.AbstractDBAccessProvider;
import com.fr.stable.db.accessor.DBAccessor;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOProvider;

/**
 * @description: 注册表实体，dao
 **/
public class ConversationDBBridge extends AbstractDBAccessProvider {

    /**
     * Builds a new array on every call. Its elements hold no state and only report class objects,
     * so the registration result is fixed at compile time.
     */
    @Override
    public DAOProvider[] registerDAO() {
        // To persist a new entity, add another anonymous provider here carrying both its entity
        // class and its DAO class. An entity or DAO left out of this array is not registered
        // through this bridge.
        return new DAOProvider[]{
                new DAOProvider() {
                    // getEntityClass returns a raw Class, so the compiler does not check that an
                    // entity and its DAO belong together. Every pair in this array has to be kept
                    // matched by hand.
                    @Override
                    public Class getEntityClass() {
                        return FieldAliasesEntity.class;
                    }

                    // The return type is bounded to BaseDAO subclasses, so a DAO class outside
                    // that hierarchy fails to compile here, while a wrong entity class would not.
                    @Override
                    public Class<? extends BaseDAO> getDAOClass() {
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
                    // Table, field, dimension-enum and custom-word aliases each have their own
                    // entity and DAO pair, not one shared pair, so a change to one alias kind
                    // touches only its own classes.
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
                    @Override
                    public Class getEntityClass() {
                        // DCPreloadNodeEntity, PreloadFieldConfigEntity and PreloadSubjectEntity
                        // are three separate registrations, even though the last one appears much
                        // further down the array.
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
                        // The names differ here: MonitorFeedbackRecordEntity is served by
                        // MonitorFeedbackDAO. The pairing in this provider is what binds them, not
                        // a shared name.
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
                        // The three monitor entities and their DAOs come from the monitor
                        // sub-packages of entity and dao. Moving one class means updating its
                        // import above.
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
                    @Override
                    public Class getEntityClass() {
                        // The analysis plan config and its chart config are registered as two
                        // independent pairs, each with its own DAO.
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
                        // The card entities come from entity.card and their DAOs from dao.card.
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
                    @Override
                    public Class getEntityClass() {
                        // DataTagEntity and SubjectToTagEntity are registered as two separate
                        // pairs, so each has its own DAO.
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
                    @Override
                    public Class getEntityClass() {
                        // The two statistics entities sit in entity.statistics and their DAOs in
                        // dao.statistics, following the same package split as the monitor and card
                        // groups.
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
                }
        };
    }


    /**
     * The platform calls this once its database can be used.
     */
    @Override
    public void onDBAvailable(DBAccessor dbAccessor) {
        // The accessor is stored statically, so it is shared by everything that reads
        // ConversationDBAccessorManager and is not kept on this bridge instance.
        ConversationDBAccessorManager.setDbAccessor(dbAccessor);
    }
}
