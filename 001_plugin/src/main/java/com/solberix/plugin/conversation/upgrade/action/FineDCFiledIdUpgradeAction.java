/*
 * Rewrites stored identifiers and text in seven conversation tables by removing every "P@@@"
 * marker, as an upgrade step tied to version 3.23.0. getTransfer returns one Entity2EntityTransfer
 * per table, and each is built by a private factory method as an anonymous subclass. In each
 * transfer the source and target DAO classes are the same. Its processData changes the loaded
 * entities in place and hands back the same list. Null columns are left as they are, and text
 * without the marker comes back unchanged.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.DCPreloadNodeDAO;
import com.solberix.plugin.conversation.dao.DimensionEnumAliasesDAO;
import com.solberix.plugin.conversation.dao.FieldAliasesDAO;
import com.solberix.plugin.conversation.dao.ParameterDAO;
import com.solberix.plugin.conversation.dao.PreloadFieldConfigDAO;
import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;

import java.util.Arrays;
import java.util.List;

/**
 * Strips the "P@@@" prefix from stored field ids and related texts.
 */
@AutoBind
public class FineDCFiledIdUpgradeAction implements ConversationUpgradeAction {
    /**
     * Builds a new list of the seven table transfers on every call, since each factory creates a
     * new anonymous instance; Arrays.asList makes the list fixed-size.
     */
    @Override
    public List<ConversationDataTransfer> getTransfer() {
        return Arrays.asList(
                analysisPlanTransfer(),
                analysisChartTransfer(),
                preloadNodeTransfer(),
                preloadFieldConfigTransfer(),
                enumAliasesTransfer(),
                fieldAliasesTransfer(),
                paramsTransfer()
        );
    }

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3,23,0);
    }

    /**
     * Cleans analysis plan rows, where both the field id and the free-text conclusion are
     * rewritten.
     */
    private ConversationDataTransfer analysisPlanTransfer() {
        return new Entity2EntityTransfer<AnalysisPlanConfigEntity, AnalysisPlanConfigEntity>(){

            // Source and target DAO are the same class, so entities are read through and written
            // through the same table type.
            @Override
            protected Class<? extends BaseDAO<AnalysisPlanConfigEntity>> getFromTableDAOClass() {
                return AnalysisPlanConfigDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<AnalysisPlanConfigEntity>> getToTableDAOClass() {
                return AnalysisPlanConfigDAO.class;
            }

            // Works on the list passed in by the base transfer and returns that same list; nothing
            // is copied or filtered, so as many rows go out as came in.
            @Override
            protected List<AnalysisPlanConfigEntity> processData(List<AnalysisPlanConfigEntity> fromData, DAOContext daoContext) {
                // Each column is checked for null on its own before replace, because calling
                // replace on a null string would throw NullPointerException out of processData.
                for (AnalysisPlanConfigEntity fromDatum : fromData) {
                    if (fromDatum.getFieldId() != null) {
                        // String.replace removes every occurrence, not only a leading one:
                        // "P@@@sales" becomes "sales", and "P@@@a/P@@@b" becomes "a/b".
                        fromDatum.setFieldId(fromDatum.getFieldId().replace("P@@@", ""));
                    }
                    // The same all-occurrence replace is applied to the conclusion text, so any
                    // marker embedded in the prose is dropped too.
                    if (fromDatum.getConclusionContent() != null) {
                        fromDatum.setConclusionContent(fromDatum.getConclusionContent().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans chart configs of analysis plans; unlike the plan rows, no field id column is touched
     * here, only the conclusion and the chart description.
     */
    private ConversationDataTransfer analysisChartTransfer() {
        return new Entity2EntityTransfer<AnalysisPlanChartConfigEntity, AnalysisPlanChartConfigEntity>(){

            @Override
            protected Class<? extends BaseDAO<AnalysisPlanChartConfigEntity>> getFromTableDAOClass() {
                return AnalysisPlanChartConfigDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<AnalysisPlanChartConfigEntity>> getToTableDAOClass() {
                return AnalysisPlanChartConfigDAO.class;
            }

            @Override
            protected List<AnalysisPlanChartConfigEntity> processData(List<AnalysisPlanChartConfigEntity> fromData, DAOContext daoContext) {
                // The two null checks are independent, so a row that has only one of the two texts
                // set still has that one rewritten.
                for (AnalysisPlanChartConfigEntity fromDatum : fromData) {
                    if (fromDatum.getConclusionContent() != null) {
                        fromDatum.setConclusionContent(fromDatum.getConclusionContent().replace("P@@@", ""));
                    }
                    if (fromDatum.getChartDescription() != null) {
                        fromDatum.setChartDescription(fromDatum.getChartDescription().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans preload node rows, where the marker is removed from the node id rather than from a
     * field id.
     */
    private ConversationDataTransfer preloadNodeTransfer() {
        return new Entity2EntityTransfer<DCPreloadNodeEntity, DCPreloadNodeEntity>(){

            @Override
            protected Class<? extends BaseDAO<DCPreloadNodeEntity>> getFromTableDAOClass() {
                return DCPreloadNodeDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DCPreloadNodeEntity>> getToTableDAOClass() {
                return DCPreloadNodeDAO.class;
            }

            @Override
            protected List<DCPreloadNodeEntity> processData(List<DCPreloadNodeEntity> fromData, DAOContext daoContext) {
                // Only the node id column is read and written; every other column of the entity
                // passes through untouched.
                for (DCPreloadNodeEntity fromDatum : fromData) {
                    if (fromDatum.getNodeId() != null) {
                        // Example: a node id of "P@@@n1" is stored back as "n1", while an id
                        // already lacking the marker stays the same.
                        fromDatum.setNodeId(fromDatum.getNodeId().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans preload field configs through their field id only.
     */
    private ConversationDataTransfer preloadFieldConfigTransfer() {
        return new Entity2EntityTransfer<PreloadFieldConfigEntity, PreloadFieldConfigEntity>(){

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
                for (PreloadFieldConfigEntity fromDatum : fromData) {
                    if (fromDatum.getFieldId() != null) {
                        fromDatum.setFieldId(fromDatum.getFieldId().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans dimension enum aliases through their field id only.
     */
    private ConversationDataTransfer enumAliasesTransfer() {
        return new Entity2EntityTransfer<DimensionEnumAliasesEntity, DimensionEnumAliasesEntity>(){

            @Override
            protected Class<? extends BaseDAO<DimensionEnumAliasesEntity>> getFromTableDAOClass() {
                return DimensionEnumAliasesDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DimensionEnumAliasesEntity>> getToTableDAOClass() {
                return DimensionEnumAliasesDAO.class;
            }

            @Override
            protected List<DimensionEnumAliasesEntity> processData(List<DimensionEnumAliasesEntity> fromData, DAOContext daoContext) {
                for (DimensionEnumAliasesEntity fromDatum : fromData) {
                    if (fromDatum.getFieldId() != null) {
                        fromDatum.setFieldId(fromDatum.getFieldId().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans field aliases through their field id only.
     */
    private ConversationDataTransfer fieldAliasesTransfer() {
        return new Entity2EntityTransfer<FieldAliasesEntity, FieldAliasesEntity>(){

            @Override
            protected Class<? extends BaseDAO<FieldAliasesEntity>> getFromTableDAOClass() {
                return FieldAliasesDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<FieldAliasesEntity>> getToTableDAOClass() {
                return FieldAliasesDAO.class;
            }

            @Override
            protected List<FieldAliasesEntity> processData(List<FieldAliasesEntity> fromData, DAOContext daoContext) {
                for (FieldAliasesEntity fromDatum : fromData) {
                    if (fromDatum.getFieldId() != null) {
                        fromDatum.setFieldId(fromDatum.getFieldId().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

    /**
     * Cleans parameter rows; here the marker is removed from the fields value, which is handled as
     * one plain string whatever its inner structure.
     */
    private ConversationDataTransfer paramsTransfer() {
        return new Entity2EntityTransfer<ParameterEntity, ParameterEntity>(){

            @Override
            protected Class<? extends BaseDAO<ParameterEntity>> getFromTableDAOClass() {
                return ParameterDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<ParameterEntity>> getToTableDAOClass() {
                return ParameterDAO.class;
            }

            @Override
            protected List<ParameterEntity> processData(List<ParameterEntity> fromData, DAOContext daoContext) {
                for (ParameterEntity fromDatum : fromData) {
                    if (fromDatum.getFields() != null) {
                        // Because fields is a single string, a value holding several ids, such as
                        // "P@@@a,P@@@b", becomes "a,b" in one pass.
                        fromDatum.setFields(fromDatum.getFields().replace("P@@@", ""));
                    }
                }
                return fromData;
            }
        };
    }

}
