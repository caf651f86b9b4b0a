/*
 * Declares an upgrade step, tied to one ConversationVersion, that copies rows from three legacy
 * tables into their current tables. Each transfer pairs a source DAO class with a target DAO class
 * and supplies processData, which builds one new entity for each legacy entity by copying its
 * fields one by one. Primary keys and session ids are carried over unchanged, so rows that point
 * at each other across tables still match after the copy. The three transfers are returned in a
 * fixed order: session mapping, chat messages, then messages.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.dao.session.DoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.dao.session.OpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionChatMsgDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionChatMsgEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionMessageDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyDoraSessionMessageEntity;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyOpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.service.agents.upgrade.legacy.LegacyOpenClawSessionMappingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@AutoBind
public class FineTableRenameUpgradeAction implements ConversationUpgradeAction {
    @Override
    public ConversationVersion getVersion() {
        // A new version object is built on each call from the values "2026", 0, 2, 2.
        return new ConversationVersion("2026", 0, 2, 2);
    }

    @Override
    public List<ConversationDataTransfer> getTransfer() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove transfers from
        // it.
        return Arrays.asList(
                openClawSessionMappingTransfer(),
                doraSessionChatMsgTransfer(),
                doraSessionMessageTransfer()
        );
    }

    /**
     * Transfer for the session mapping table, which links an external user, channel and session
     * key to a published agent and a dora session.
     */
    private ConversationDataTransfer openClawSessionMappingTransfer() {
        return new Entity2EntityTransfer<LegacyOpenClawSessionMappingEntity, OpenClawSessionMappingEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyOpenClawSessionMappingEntity>> getFromTableDAOClass() {
                return LegacyOpenClawSessionMappingDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<OpenClawSessionMappingEntity>> getToTableDAOClass() {
                return OpenClawSessionMappingDAO.class;
            }

            @Override
            protected List<OpenClawSessionMappingEntity> processData(List<LegacyOpenClawSessionMappingEntity> fromData,
                                                                    DAOContext ctx) {
                // Gives one output entity per input entity, in input order; an empty fromData
                // gives an empty list, and a null fromData would throw in the for-each. ctx is not
                // used.
                List<OpenClawSessionMappingEntity> result = new ArrayList<>();

                for (LegacyOpenClawSessionMappingEntity from : fromData) {
                    OpenClawSessionMappingEntity to = new OpenClawSessionMappingEntity();
                    // The id is kept, so the copied row keeps the same primary key it had in the
                    // legacy table.
                    to.setId(from.getId());
                    to.setExternalUserId(from.getExternalUserId());
                    to.setChannelType(from.getChannelType());
                    to.setExternalSessionKey(from.getExternalSessionKey());
                    to.setPublishedAgentId(from.getPublishedAgentId());
                    // The dora session id is copied as is, so the mapping still points at the
                    // session whose messages are copied by the other two transfers.
                    to.setDoraSessionId(from.getDoraSessionId());
                    // Both timestamps are copied rather than set afresh, so migrated rows keep
                    // their original creation and update times.
                    to.setCreatedAt(from.getCreatedAt());
                    to.setUpdatedAt(from.getUpdatedAt());

                    result.add(to);
                }

                return result;
            }
        };
    }

    /**
     * Transfer for chat message rows. Its mapping copies id, session id, query id, seq, chat data
     * and query resource references, and no timestamps.
     */
    private ConversationDataTransfer doraSessionChatMsgTransfer() {
        return new Entity2EntityTransfer<LegacyDoraSessionChatMsgEntity, DoraSessionChatMsgEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyDoraSessionChatMsgEntity>> getFromTableDAOClass() {
                return LegacyDoraSessionChatMsgDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DoraSessionChatMsgEntity>> getToTableDAOClass() {
                return DoraSessionChatMsgDAO.class;
            }

            @Override
            protected List<DoraSessionChatMsgEntity> processData(List<LegacyDoraSessionChatMsgEntity> fromData,
                                                                DAOContext ctx) {
                // Same shape as the mapping transfer: one new entity per legacy entity, with ctx
                // unused.
                List<DoraSessionChatMsgEntity> result = new ArrayList<>();

                for (LegacyDoraSessionChatMsgEntity from : fromData) {
                    DoraSessionChatMsgEntity to = new DoraSessionChatMsgEntity();
                    to.setId(from.getId());
                    to.setSessionId(from.getSessionId());
                    to.setQueryId(from.getQueryId());
                    // seq is copied unchanged, so any ordering by seq within a session is the same
                    // after migration.
                    to.setSeq(from.getSeq());
                    to.setChatData(from.getChatData());
                    to.setQueryResourceReferences(from.getQueryResourceReferences());

                    result.add(to);
                }

                return result;
            }
        };
    }

    /**
     * Transfer for session message rows, which carry role, agent, content and tool-call fields.
     */
    private ConversationDataTransfer doraSessionMessageTransfer() {
        return new Entity2EntityTransfer<LegacyDoraSessionMessageEntity, DoraSessionMessageEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyDoraSessionMessageEntity>> getFromTableDAOClass() {
                return LegacyDoraSessionMessageDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DoraSessionMessageEntity>> getToTableDAOClass() {
                return DoraSessionMessageDAO.class;
            }

            @Override
            protected List<DoraSessionMessageEntity> processData(List<LegacyDoraSessionMessageEntity> fromData,
                                                                DAOContext ctx) {
                // Builds the output list in input order, one entity per legacy row.
                List<DoraSessionMessageEntity> result = new ArrayList<>();

                for (LegacyDoraSessionMessageEntity from : fromData) {
                    DoraSessionMessageEntity to = new DoraSessionMessageEntity();
                    to.setId(from.getId());
                    to.setSessionId(from.getSessionId());
                    to.setSeq(from.getSeq());
                    to.setRole(from.getRole());
                    to.setAgentId(from.getAgentId());
                    to.setContent(from.getContent());
                    // The three tool fields are copied together, so a row's tool call id, tool
                    // name and tool calls stay consistent with each other.
                    to.setToolCallId(from.getToolCallId());
                    to.setToolName(from.getToolName());
                    to.setToolCalls(from.getToolCalls());
                    // Only the creation time is copied here, because this mapping sets no update
                    // time on the new entity.
                    to.setCreatedAt(from.getCreatedAt());

                    result.add(to);
                }

                return result;
            }
        };
    }
}
