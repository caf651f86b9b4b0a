/*
 * Builds CREATE audit commands for the data module. Node types are mapped to audit object types,
 * and each node is identified by a key made from its source id and entry id. A node gets a command
 * only when the request touched it and it did not exist before. For datasource results, each entry
 * with an id gets a command. Commands are appended to a list owned by the caller and flagged as
 * modified.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * 数据中心审计命令构造辅助方法。
 */
public class DataCenterAuditHelper {
    private DataCenterAuditHelper() {
    }

    /**
     * Directory, subject and dashboard map to their own object types; any other value, including
     * null, falls back to DATA_SOURCE.
     */
    public static String toAuditObjectType(NodeType nodeType) {
        if (nodeType == NodeType.DIRECTORY) {
            return DoraAuditCodes.ObjectType.DATA_DIRECTORY;
        }
        if (nodeType == NodeType.SUBJECT) {
            return DoraAuditCodes.ObjectType.DATA_SUBJECT;
        }
        if (nodeType == NodeType.DASHBOARD) {
            return DoraAuditCodes.ObjectType.DATA_DASHBOARD;
        }
        return DoraAuditCodes.ObjectType.DATA_SOURCE;
    }

    /**
     * Joins with '#' and treats a null entry id as "", so ("s1", null) and ("s1", "") both give
     * "s1#". A null source id becomes the text "null".
     */
    public static String buildNodeKey(String sourceId, String entryId) {
        return sourceId + "#" + (entryId == null ? "" : entryId);
    }

    /**
     * 为请求中新出现的节点追加创建审计命令。
     *
     * @param commands 审计命令集合
     * @param nodeType 节点类型
     * @param currentNodes 请求后的节点
     * @param requestKeys 请求命中的节点标识
     * @param beforeKeys 请求前已存在的节点标识
     * @param userAuthority 当前操作者
     */
    public static void appendNewNodeCreateCommands(List<AuditCommand> commands, NodeType nodeType, List<DataCenterNodeBean> currentNodes, Set<String> requestKeys, Set<String> beforeKeys, UserAuthority userAuthority) {
        // Nothing is done without a target list, request keys or current nodes. A null or empty
        // beforeKeys is allowed and means no node existed before.
        if (commands == null || CollectionUtils.isEmpty(requestKeys) || CollectionUtils.isEmpty(currentNodes)) {
            return;
        }
        for (DataCenterNodeBean node : currentNodes) {
            if (node == null) {
                continue;
            }
            String key = buildNodeKey(node.getSourceId(), node.getEntryId());
            // Keeps only nodes the request named that were absent before. For example, with
            // requestKeys {s1#e1, s1#e2} and beforeKeys {s1#e1}, only s1#e2 produces a command.
            if (!requestKeys.contains(key) || (!CollectionUtils.isEmpty(beforeKeys) && beforeKeys.contains(key))) {
                continue;
            }
            AuditCommand command = DoraAuditCommandFactory.of(userAuthority, DoraAuditCodes.Module.DATA, toAuditObjectType(nodeType), node.getId(), node.getNodeName(), DoraAuditCodes.Action.CREATE);
            command.setModified(true);
            commands.add(command);
        }
    }

    /**
     * 为数据源追加创建审计命令。
     *
     * @param commands 审计命令集合
     * @param result 新增后的数据源列表
     * @param userAuthority 当前操作者
     */
    public static void appendDatasourceCreateCommands(List<AuditCommand> commands, List<DatasourceDTO> result, UserAuthority userAuthority) {
        if (commands == null || CollectionUtils.isEmpty(result)) {
            return;
        }
        for (DatasourceDTO datasource : result) {
            // Null entries and entries with an empty id produce no command.
            if (datasource == null || StringUtils.isEmpty(datasource.getId())) {
                continue;
            }
            AuditCommand command = DoraAuditCommandFactory.of(userAuthority, DoraAuditCodes.Module.DATA, DoraAuditCodes.ObjectType.DATA_SOURCE, datasource.getId(), datasource.getName(), DoraAuditCodes.Action.CREATE);
            command.setModified(true);
            commands.add(command);
        }
    }
}
