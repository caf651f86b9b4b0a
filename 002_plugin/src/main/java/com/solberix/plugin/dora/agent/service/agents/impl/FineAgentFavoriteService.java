/*
 * Stores and reads per-user Agent favorites through AgentFavoriteDAO inside the conversation DB
 * accessor. Favoriting checks for an existing user and agent row before inserting one, and
 * unfavoriting removes rows matching that pair. Listing loads a user's rows sorted on createdAt,
 * then returns distinct non-blank agent ids up to an optional limit, and the set variant reuses it
 * with no limit. Every database failure is logged and rethrown as a RuntimeException.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.agent.AgentFavoriteDAO;
import com.solberix.plugin.conversation.entity.agent.AgentFavoriteEntity;
import com.solberix.plugin.dora.agent.service.agents.AgentFavoriteService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentFavoriteService implements AgentFavoriteService {

    /**
     * Property names used in query conditions. They must match the favorite entity's fields.
     */
    private static final String USER_ID = "userId";
    private static final String AGENT_ID = "agentId";
    private static final String CREATED_AT = "createdAt";

    @Override
    public void favorite(String userId, String agentId) {
        // Blank input is an error here, while unfavorite quietly ignores it.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("userId and agentId cannot be empty");
        }
        try {
            // The lookup and the insert run in the same DML action, so a pair already present is
            // not added again.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentFavoriteDAO dao = context.getDAO(AgentFavoriteDAO.class);
                QueryCondition condition = buildUserAgentCondition(userId, agentId);
                if (dao.findOne(condition) == null) {
                    AgentFavoriteEntity entity = new AgentFavoriteEntity();
                    entity.setId(UUID.randomUUID().toString());
                    entity.setUserId(userId);
                    entity.setAgentId(agentId);
                    // The creation time in milliseconds is what the list query sorts on.
                    entity.setCreatedAt(System.currentTimeMillis());
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Favorite agent failed, userId={}, agentId={}", userId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unfavorite(String userId, String agentId) {
        // Blank ids return without touching the database.
        if (StringUtils.isBlank(userId) || StringUtils.isBlank(agentId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(AgentFavoriteDAO.class).remove(buildUserAgentCondition(userId, agentId));
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Unfavorite agent failed, userId={}, agentId={}", userId, agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> listFavoriteAgentIds(String userId, Integer limit) {
        if (StringUtils.isBlank(userId)) {
            return Collections.emptyList();
        }
        try {
            List<AgentFavoriteEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Sorted on createdAt, so the limit below keeps the first ids in that order.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction(USER_ID, userId))
                        .addSort(CREATED_AT, false);
                List<AgentFavoriteEntity> result = context.getDAO(AgentFavoriteDAO.class).find(condition);
                // A null DAO result is replaced by an empty list, so the stream below never sees
                // null.
                return result != null ? result : Collections.emptyList();
            });
            // Blank ids are dropped and duplicates collapse to their first position before the
            // limit applies, so the limit counts distinct ids. Example: rows x, x, y, z with limit
            // 2 give [x, y].
            return entities.stream()
                    .map(AgentFavoriteEntity::getAgentId)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .limit(resolveLimit(limit))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List favorite agent ids failed, userId={}", userId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<String> listFavoriteAgentIdSet(String userId) {
        // A null limit returns every favorite. The LinkedHashSet keeps the list's order.
        return new LinkedHashSet<>(listFavoriteAgentIds(userId, null));
    }

    private QueryCondition buildUserAgentCondition(String userId, String agentId) {
        return new QueryConditionImpl()
                .addRestriction(new EqRestriction(USER_ID, userId))
                .addRestriction(new EqRestriction(AGENT_ID, agentId));
    }

    /**
     * A null, zero or negative limit means no cap. Example: a limit of 0 returns all ids, not
     * none.
     */
    private long resolveLimit(Integer limit) {
        return limit == null || limit <= 0 ? Long.MAX_VALUE : limit;
    }
}
