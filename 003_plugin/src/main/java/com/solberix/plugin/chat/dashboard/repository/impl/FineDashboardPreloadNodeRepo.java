/*
 * Stores dashboard preload nodes through the conversation database accessor and pairs each node
 * with the tag ids linked to it under the "DASHBOARD" item type. The two reads run the tag lookup
 * and the node query inside one query action. The tag result is handed out through an
 * AtomicReference because a lambda can only capture effectively final locals. saveIfAbsent locks
 * on each node id, checks for the node through getById, and then adds missing tag links and
 * updates or adds the row in one DML action. Both remove overloads delete node rows by nodeId only
 * and do not touch tag links.
 */
package com.solberix.plugin.chat.dashboard.repository.impl;

import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;
import com.solberix.plugin.chat.dashboard.dao.DashboardPreloadNodeDAO;
import com.solberix.plugin.chat.dashboard.entity.DashboardPreloadNodeEntity;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.repository.ItemToTagRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@AutoBind
public class FineDashboardPreloadNodeRepo implements DashboardPreloadNodeRepo {
    /**
     * Looked up once when the repo is built and shared by every method for the "DASHBOARD"
     * item-to-tag links.
     */
    private final ItemToTagRepo itemToTagRepo = ConversationContext.getBean(ItemToTagRepo.class);

    @Override
    public List<DashboardPreloadNodeBean> getAll() {
        try {
            AtomicReference<Map<String, List<String>>> tagToItemsMapReference = new AtomicReference<>(new HashMap<>());
            List<DashboardPreloadNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                // One call loads the links for all dashboard items, so there is no separate tag
                // lookup per node.
                tagToItemsMapReference.set(itemToTagRepo.getAllByType(daoContext, "DASHBOARD"));
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // The condition has no restriction, so find returns every preload node row.
                return daoContext.getDAO(DashboardPreloadNodeDAO.class).find(queryCondition);
            });
            Map<String, List<String>> tagToItems = tagToItemsMapReference.get();
            // A node with no entry in the map gets an empty tag list. For example, if "n1" has
            // links to t1 and t2 and "n2" has none, the results are n1→[t1,t2] and n2→[].
            return entities.stream().map(e -> DashboardPreloadNodeBean.fromEntity(e, tagToItems.getOrDefault(e.getNodeId(), Collections.emptyList()))).collect(Collectors.toList());
        } catch (Exception e) {
            // Checked exceptions from the accessor are wrapped unchecked, without logging in this
            // method.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Optional<DashboardPreloadNodeBean> getById(String id) {
        try {
            AtomicReference<List<String>> tagToItems = new AtomicReference<>();
            DashboardPreloadNodeEntity preloadNodeEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                // Tags are fetched even when no node row exists; in that case they are discarded
                // by the Optional below.
                tagToItems.set(itemToTagRepo.findTagIdsByItemId(daoContext, id, "DASHBOARD"));
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Matches on the exact nodeId. If findOne yields null, Optional.ofNullable turns
                // the result into Optional.empty().
                queryCondition.addRestriction(new EqRestriction("nodeId", id));
                return daoContext.getDAO(DashboardPreloadNodeDAO.class).findOne(queryCondition);
            });
            List<String> tags = tagToItems.get();
            return Optional.ofNullable(preloadNodeEntity)
                    .map(e -> DashboardPreloadNodeBean.fromEntity(e, tags));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveIfAbsent(List<DashboardPreloadNodeBean> dashboardPreloadNodeBeans) {
        // An existing node is not skipped: it is updated with the bean's values. Each bean gets
        // its own lock and its own DML action, so an exception stops the loop after earlier beans
        // were already written in separate actions.
        for (DashboardPreloadNodeBean preloadNodeBean : dashboardPreloadNodeBeans) {
            DashboardPreloadNodeEntity entity = DashboardPreloadNodeBean.toEntity(preloadNodeBean);
            try {
                // The lock is keyed by node id, so two concurrent saves of the same node through
                // this method cannot both see it as absent and both call add.
                LockUtil.lock(entity.getNodeId());
                // getById runs a separate query action. Only the lock keeps this check and the
                // write below together against other callers of this method.
                Optional<DashboardPreloadNodeBean> dashboardPreloadNodeBeanOptional = getById(entity.getNodeId());
                if (dashboardPreloadNodeBeanOptional.isPresent()) {
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                        // addIfAbsent keeps an already linked tag from being added twice. Tags
                        // that are linked but missing from the bean stay linked.
                        for (String tagId : preloadNodeBean.getTagIds()) {
                            itemToTagRepo.addIfAbsent(daoContext, entity.getNodeId(), tagId, "DASHBOARD");
                        }
                        // Overwrites the stored row with the entity built from the bean.
                        daoContext.getDAO(DashboardPreloadNodeDAO.class).update(entity);
                        return null;
                    });
                } else {
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        for (String tagId : preloadNodeBean.getTagIds()) {
                            itemToTagRepo.addIfAbsent(context, entity.getNodeId(), tagId, "DASHBOARD");
                        }
                        context.getDAO(DashboardPreloadNodeDAO.class).add(entity);
                        return null;
                    });
                }
            } catch (Exception e) {
                // Logs and rethrows, so the caller sees the failure. The finally block still
                // releases the lock.
                FineLoggerFactory.getLogger().error("Get dashboard preload node error:", e);
                throw new RuntimeException(e);
            } finally {
                // Unlocking in finally keeps the node id from staying locked after a failed write.
                LockUtil.unlock(entity.getNodeId());
            }
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("nodeId", id));
                context.getDAO(DashboardPreloadNodeDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("delete dashboard node error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(Set<String> ids) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                // Removes every node whose nodeId is in the given set, in one DML action.
                queryCondition.addRestriction(new InRestriction("nodeId", ids));
                context.getDAO(DashboardPreloadNodeDAO.class).remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete dashboard node error:", e);
            throw new RuntimeException(e);
        }
    }

}
