/*
 * Persists resource library agent session records through the conversation database accessor,
 * fetching a ResourceLibrarySessionDAO from the accessor context inside a DML or query action on
 * each call. save first stamps timestamps on the bean through normalizeTime and then upserts it by
 * id. The lookups filter by file and session id or by session id alone. The two list methods
 * filter by owner plus file or agent and sort on lastActiveAt. Both removals go through one
 * private helper. Blank keys give null, an empty list or no action, and accessor failures are
 * logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibrarySessionBean;
import com.solberix.plugin.dora.agent.dao.library.ResourceLibrarySessionDAO;
import com.solberix.plugin.dora.agent.entity.library.ResourceLibrarySessionEntity;
import com.solberix.plugin.dora.agent.repository.ResourceLibrarySessionRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 资料库智能体会话持久化实现。
 */
@AutoBind
public class FineResourceLibrarySessionRepo implements ResourceLibrarySessionRepo {

    /**
     * Upsert keyed by id: the session is added when no row has that id and updated otherwise.
     */
    @Override
    public void save(ResourceLibrarySessionBean sessionBean) {
        // A null bean or a blank id is skipped before normalizeTime runs, so such a bean keeps its
        // timestamps unchanged.
        if (sessionBean == null || StringUtils.isBlank(sessionBean.getId())) {
            return;
        }
        // normalizeTime changes the caller's bean itself, so after save returns, the caller's
        // object holds the timestamps that were written.
        normalizeTime(sessionBean);
        final ResourceLibrarySessionEntity entity = ResourceLibrarySessionBean.toEntity(sessionBean);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ResourceLibrarySessionDAO sessionDAO = (ResourceLibrarySessionDAO)
                        context.getDAO(ResourceLibrarySessionDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // The existence check and the add or update share one DML action callback.
                ResourceLibrarySessionEntity existing = sessionDAO.findOne(condition);
                if (existing == null) {
                    sessionDAO.add(entity);
                } else {
                    sessionDAO.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Save resource library session failed, id={}", sessionBean.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when either key is blank. Otherwise it returns the bean converted from findOne
     * on both fileId and sessionId; findOne yields null when no row matches, as save's check
     * shows.
     */
    @Override
    public ResourceLibrarySessionBean findByFileAndSession(String fileId, String sessionId) {
        if (StringUtils.isBlank(fileId) || StringUtils.isBlank(sessionId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("fileId", fileId))
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                ResourceLibrarySessionDAO sessionDAO = (ResourceLibrarySessionDAO)
                        context.getDAO(ResourceLibrarySessionDAO.class);
                return ResourceLibrarySessionBean.fromEntity(sessionDAO.findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find resource library session failed, fileId={}, sessionId={}", fileId, sessionId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Filters on sessionId alone with findOne, unlike findByFileAndSession, which also requires
     * the file id.
     */
    @Override
    public ResourceLibrarySessionBean findBySessionId(String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("sessionId", sessionId));
                ResourceLibrarySessionDAO sessionDAO = (ResourceLibrarySessionDAO)
                        context.getDAO(ResourceLibrarySessionDAO.class);
                return ResourceLibrarySessionBean.fromEntity(sessionDAO.findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find resource library session by sessionId failed, sessionId={}", sessionId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Both ownerId and fileId must be non-blank. If either is blank, an empty list is returned
     * without querying.
     */
    @Override
    public List<ResourceLibrarySessionBean> listByFile(String ownerId, String fileId) {
        if (StringUtils.isBlank(ownerId) || StringUtils.isBlank(fileId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerId", ownerId))
                        .addRestriction(new EqRestriction("fileId", fileId));
                // The same sort on lastActiveAt is used by listByOwnerAndAgent, so both lists come
                // back in the same order.
                condition.addSort("lastActiveAt", true);
                ResourceLibrarySessionDAO sessionDAO = (ResourceLibrarySessionDAO)
                        context.getDAO(ResourceLibrarySessionDAO.class);
                List<ResourceLibrarySessionEntity> entities = sessionDAO.find(condition);
                // A null DAO result becomes an empty list, so this method never returns null.
                return entities == null ? Collections.<ResourceLibrarySessionBean>emptyList() : toBeans(entities);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "List resource library sessions by file failed, ownerId={}, fileId={}", ownerId, fileId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists an owner's sessions for one agent. It needs non-blank ownerId and agentId and
     * otherwise behaves like listByFile.
     */
    @Override
    public List<ResourceLibrarySessionBean> listByOwnerAndAgent(String ownerId, String agentId) {
        if (StringUtils.isBlank(ownerId) || StringUtils.isBlank(agentId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerId", ownerId))
                        .addRestriction(new EqRestriction("agentId", agentId));
                condition.addSort("lastActiveAt", true);
                ResourceLibrarySessionDAO sessionDAO = (ResourceLibrarySessionDAO)
                        context.getDAO(ResourceLibrarySessionDAO.class);
                List<ResourceLibrarySessionEntity> entities = sessionDAO.find(condition);
                return entities == null ? Collections.<ResourceLibrarySessionBean>emptyList() : toBeans(entities);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "List resource library sessions by owner failed, ownerId={}, agentId={}", ownerId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The column name doubles as the log label, so a failure is logged as "fileId=<value>".
     */
    @Override
    public void removeByFileId(String fileId) {
        remove("fileId", fileId, "fileId");
    }

    @Override
    public void removeBySessionId(String sessionId) {
        remove("sessionId", sessionId, "sessionId");
    }

    /**
     * field names the entity property for the equality restriction, and logName appears only in
     * the error message. A blank value returns without deleting anything.
     */
    private void remove(String field, String value, String logName) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction(field, value));
                ((ResourceLibrarySessionDAO) context.getDAO(ResourceLibrarySessionDAO.class)).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Remove resource library session failed, {}={}", logName, value, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one bean per entity and keeps the list order, so the order from the sorted query
     * carries through.
     */
    private List<ResourceLibrarySessionBean> toBeans(List<ResourceLibrarySessionEntity> entities) {
        return entities.stream()
                .map(ResourceLibrarySessionBean::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Stamps timestamps before a write. createdAt and lastActiveAt are set only when null, while
     * updatedAt is always overwritten. For example, with createdAt null, lastActiveAt 1000 and now
     * 5000, the result is createdAt 5000, updatedAt 5000 and lastActiveAt 1000.
     */
    private void normalizeTime(ResourceLibrarySessionBean bean) {
        // One clock read is shared, so any fields filled in the same call get identical values.
        long now = System.currentTimeMillis();
        if (bean.getCreatedAt() == null) {
            bean.setCreatedAt(now);
        }
        bean.setUpdatedAt(now);
        if (bean.getLastActiveAt() == null) {
            bean.setLastActiveAt(now);
        }
    }
}
