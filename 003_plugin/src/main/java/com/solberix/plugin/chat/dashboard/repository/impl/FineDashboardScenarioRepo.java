/*
 * Keeps the mapping between scenarios and dashboard ids as rows of the DashboardScenarioDAO table.
 * replaceAll clears the rows and inserts the entities expanded from each bean, all inside one DML
 * action. getAllDashboardScenarios reads every row back and regroups the rows into one bean per
 * scenario. Errors are logged and rethrown wrapped in RuntimeException.
 */
package com.solberix.plugin.chat.dashboard.repository.impl;

import com.solberix.plugin.chat.dashboard.bean.DashboardScenarioBean;
import com.solberix.plugin.chat.dashboard.dao.DashboardScenarioDAO;
import com.solberix.plugin.chat.dashboard.entity.DashboardScenarioEntity;
import com.solberix.plugin.chat.dashboard.repository.DashboardScenarioRepo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineDashboardScenarioRepo implements DashboardScenarioRepo {
    @Override
    public void replaceAll(List<DashboardScenarioBean> dashboardScenarioBeans) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Deletes every row whose dashboardId is not null before inserting, so the given
                // beans replace the stored set rather than adding to it.
                queryCondition.addRestriction(new NeqRestriction("dashboardId", null));
                context.getDAO(DashboardScenarioDAO.class).remove(queryCondition);
                // An empty list clears those rows and inserts nothing.
                for (DashboardScenarioBean dashboardScenarioBean : dashboardScenarioBeans) {
                    // A bean may expand into several entities. Each entity is added as its own
                    // row.
                    for (DashboardScenarioEntity entity : dashboardScenarioBean.toEntities()) {
                        context.getDAO(DashboardScenarioDAO.class).add(entity);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save dashboard scenario error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DashboardScenarioBean> getAllDashboardScenarios() {
        try {
            List<DashboardScenarioEntity> dashboardScenarioEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                return daoContext.getDAO(DashboardScenarioDAO.class).find(queryCondition);
            });
            // One bean is added per distinct scenario, so an empty table yields an empty list.
            List<DashboardScenarioBean> dashboardScenarioBeans = new ArrayList<>();
            // Groups dashboard ids by scenario in row order. For example, rows (A,d1), (A,d2),
            // (B,d3) give A→[d1,d2] and B→[d3]. groupingBy throws on a null scenario, which the
            // catch wraps. The map is a HashMap, so the order of the beans is not defined.
            Map<String, List<String>> scenarioToDashboardIdsMap = dashboardScenarioEntities.stream().collect(
                    Collectors.groupingBy(DashboardScenarioEntity::getScenario,
                            Collectors.mapping(DashboardScenarioEntity::getDashboardId,
                                    Collectors.toList())
                    )
            );
            for (Map.Entry<String, List<String>> scenarioToDashboardIds : scenarioToDashboardIdsMap.entrySet()) {
                DashboardScenarioBean dashboardScenarioBean = new DashboardScenarioBean(scenarioToDashboardIds.getKey(), scenarioToDashboardIds.getValue());
                dashboardScenarioBeans.add(dashboardScenarioBean);
            }
            return dashboardScenarioBeans;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all dashboard scenarios error:", e);
            throw new RuntimeException(e);
        }
    }
}
