/*
 * Backfills the datasource snapshot JSON of each stored agent that has datasource ids but no
 * snapshots yet. action loads all agents and skips those whose snapshot column parses to a
 * non-empty map. For the rest it parses the datasourceIds JSON list, asks
 * FineAgentDatasourceSnapshotService for strict snapshots and saves the serialized map back on the
 * agent. A failure on one agent is logged and counted without stopping the loop, and once all
 * agents are tried any nonzero failure count makes action throw.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.service.agents.impl.FineAgentDatasourceSnapshotService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 2026.1.0 回填 Agent 已选数据源的快照。
 */
@AutoBind
public class FineAgentDatasourceSnapshotUpgradeAction implements ConversationUpgradeAction {

    /**
     * Both beans are looked up from ConversationContext once, when the action is constructed, not
     * on each call.
     */
    private final AgentRepo agentRepo = ConversationContext.getBean(AgentRepo.class);
    private final FineAgentDatasourceSnapshotService snapshotService =
            ConversationContext.getBean(FineAgentDatasourceSnapshotService.class);

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion("2026", 1, 0, 0);
    }

    @Override
    public void action() {
        List<AgentEntity> agents = agentRepo.findAll();
        if (agents == null || agents.isEmpty()) {
            return;
        }
        // updatedCount counts only agents actually saved; agents skipped because they already have
        // snapshots or have nothing to backfill are not counted.
        int updatedCount = 0;
        int failedCount = 0;
        for (AgentEntity agent : agents) {
            if (agent == null) {
                continue;
            }
            // Any exception from parsing, refreshing or saving is caught here, counted and logged
            // with the agent id, and the loop moves on to the next agent.
            try {
                if (hasSnapshots(agent)) {
                    continue;
                }
                if (backfillSnapshot(agent)) {
                    updatedCount++;
                }
            } catch (Exception e) {
                failedCount++;
                FineLoggerFactory.getLogger().error("Backfill Agent datasource snapshots failed, agentId={}",
                        agent.getId(), e);
            }
        }
        FineLoggerFactory.getLogger().info("[AgentDatasourceSnapshotUpgrade] backfilled snapshots for {} agents", updatedCount);
        // Throwing only after every agent has been tried keeps the saves already made; e.g. 10
        // agents with 2 failures can save up to 8 and then throw with the count 2.
        if (failedCount > 0) {
            throw new IllegalStateException("Backfill Agent datasource snapshots failed for " + failedCount + " agents");
        }
    }

    /**
     * A blank column means no snapshots; otherwise the stored JSON counts only if it parses to a
     * non-empty map, so an empty map is backfilled again.
     */
    private boolean hasSnapshots(AgentEntity agent) {
        if (StringUtils.isBlank(agent.getDatasourceSnapshots())) {
            return false;
        }
        Map<String, AgentDatasourceSnapshot> snapshots =
                ConversationMapper.readList(agent.getDatasourceSnapshots(), new TypeReference<Map<String, AgentDatasourceSnapshot>>() {
                });
        return snapshots != null && !snapshots.isEmpty();
    }

    /**
     * Returns true only when it saved the agent; blank ids, an empty id list or an empty snapshot
     * result leave the agent unchanged.
     */
    private boolean backfillSnapshot(AgentEntity agent) {
        if (StringUtils.isBlank(agent.getDatasourceIds())) {
            return false;
        }
        List<String> datasourceIds = ConversationMapper.readList(agent.getDatasourceIds(), new TypeReference<List<String>>() {
        });
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return false;
        }
        // The second argument is passed as null; anything refreshSnapshotsStrict throws propagates
        // to action, where it counts as a failure.
        Map<String, AgentDatasourceSnapshot> snapshots = snapshotService.refreshSnapshotsStrict(datasourceIds, null);
        if (snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        // The entity is written only when at least one snapshot came back, so agents whose
        // datasources yield no snapshot keep a blank column.
        agent.setDatasourceSnapshots(ConversationMapper.write(snapshots));
        agentRepo.save(agent);
        return true;
    }
}
