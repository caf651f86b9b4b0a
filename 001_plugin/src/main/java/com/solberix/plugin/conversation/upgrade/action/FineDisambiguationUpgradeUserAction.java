/*
 * Fills in the user id and model id of confirmable-word monitor rows from the matching query
 * records, as an upgrade step tied to version 3.20.0. getTransfer returns a single
 * DisambiguationUserIdTransfer. Its query condition picks only rows that lack a user id but have a
 * query id and a word type. processData looks up the query records for those query ids in one
 * query. It then maps each query id to a user id and to the model id parsed from the record's
 * sentence, writes both onto the rows and returns the same list.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 升级用户id: 根据queryid从查询记录补全用户id和模型id
 */
@AutoBind
public class FineDisambiguationUpgradeUserAction implements ConversationUpgradeAction {
    @Override
    public List<ConversationDataTransfer> getTransfer() {
        return Collections.singletonList(
                new DisambiguationUserIdTransfer()
        );
    }

    /**
     * Only delegates to the interface's default action, so it behaves the same as not overriding
     * it.
     */
    @Override
    public void action() {
        ConversationUpgradeAction.super.action();
    }

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3,20,0);
    }

    public static class DisambiguationUserIdTransfer extends Entity2EntityTransfer<MonitorConfirmableWordEntity, MonitorConfirmableWordEntity> {

        @Override
        protected Class<? extends BaseDAO<MonitorConfirmableWordEntity>> getFromTableDAOClass() {
            return MonitorConfirmableWordDAO.class;
        }

        @Override
        protected Class<? extends BaseDAO<MonitorConfirmableWordEntity>> getToTableDAOClass() {
            return MonitorConfirmableWordDAO.class;
        }

        /**
         * Selects rows whose userId is null while queryId and wordType are both non-null; a row
         * without a query id could never be matched to a query record.
         */
        @Override
        protected QueryCondition getQueryCondition() {
            QueryConditionImpl queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("userId", null))
                    .addRestriction(new NeqRestriction("queryId", null))
                    .addRestriction(new NeqRestriction("wordType", null));
            return queryCondition;
        }

        @Override
        protected List<MonitorConfirmableWordEntity> processData(List<MonitorConfirmableWordEntity> fromData, DAOContext daoContext) {
            FineLoggerFactory.getLogger().info("DisambiguationUserIdTransfer start");
            //准备数据
            Set<String> queryIds = fromData.stream().map(MonitorConfirmableWordEntity::getQueryId).collect(Collectors.toSet());
            List<MonitorQueryRecordEntity> monitorQueryRecordEntities = new ArrayList<>();
            try {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new InRestriction("queryId", queryIds));
                monitorQueryRecordEntities.addAll(daoContext.getDAO(MonitorQueryRecordDAO.class).find(queryCondition));
            } catch (Exception e) {
                // Any failure of the lookup is rethrown unchecked, so processData ends before any
                // row is changed.
                throw new RuntimeException(e);
            }
            //check
            List<MonitorQueryRecordEntity> queryRecordEntities = monitorQueryRecordEntities.stream()
                    .filter(monitorQueryRecordEntity -> monitorQueryRecordEntity.getUserId() != null && monitorQueryRecordEntity.getQueryId() != null && monitorQueryRecordEntity.getSentence() != null)
                    .collect(Collectors.toList());

            // The filter above keeps records missing a user id, query id or sentence out of this
            // map, which keeps null keys and values out; Collectors.toMap still throws
            // IllegalStateException if two records share a query id.
            Map<String, String> queryId2UserId = queryRecordEntities.stream().collect(Collectors.toMap(MonitorQueryRecordEntity::getQueryId, MonitorQueryRecordEntity::getUserId));
            Map<String, String> queryId2ModelId = new HashMap<>();
            // A record whose sentence fails to parse is skipped, so its query gets a user id but
            // no model id, and one bad record does not stop the others.
            for (MonitorQueryRecordEntity queryRecordEntity : queryRecordEntities) {
                try {
                    QuerySentence querySentence = ConversationMapper.read(queryRecordEntity.getSentence(), QuerySentence.class);
                    queryId2ModelId.put(queryRecordEntity.getQueryId(), querySentence.getModelId());
                } catch (Exception e) {
                    // unreadable sentence: no model id for this query
                }
            }

            for (MonitorConfirmableWordEntity fromDatum : fromData) {
                // Rows whose query id has no usable record get null here, so their user id stays
                // null.
                fromDatum.setUserId(queryId2UserId.get(fromDatum.getQueryId()));
                String modelId = queryId2ModelId.get(fromDatum.getQueryId());
                // Model ids longer than 250 characters are stored as null: a 250-character id is
                // kept, a 251-character one becomes null.
                fromDatum.setModelId(modelId != null && modelId.length() <= 250 ? modelId : null);
            }
            FineLoggerFactory.getLogger().info("DisambiguationUserIdTransfer end");
            return fromData;

        }

    }
}
