/*
 * Builds CREATE audit commands for data-center changes and appends them to a list the caller
 * supplies. It maps a node type to an audit object type and forms sourceId#entryId keys that
 * identify nodes across saves. New nodes are found by checking keys named in the request against
 * keys that existed before the save, so both key sets must be built with buildNodeKey. Every
 * appended command is flagged as modified. Only the passed command list is mutated.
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

import javax.servlet.http.HttpServletRequest;

/**
 * 数据中心审计辅助工具类
 */
public class DataCenterAuditHelper {

    private DataCenterAuditHelper() {
    }

    /**
     * 把节点类型转换为审计对象类型
     */
    public static String toAuditObjectType(NodeType nodeType) {
        // Any node type not matched below, including null, falls through to DATA_SOURCE.
        if (nodeType == NodeType.DIRECTORY) {
            return DoraAuditCodes.ObjectType.DATA_DIRECTORY;
        }
        if (nodeType == NodeType.SUBJECT) {
            return DoraAuditCodes.ObjectType.DATA_SUBJECT;
        }
        if (nodeType == NodeType.DASHBOARD) {
            return DoraAuditCodes.ObjectType.DATA_DASHBOARD;
        }
        if (nodeType == NodeType.METRIC_SET) {
            return DoraAuditCodes.ObjectType.DATA_METRIC_SET;
        }
        return DoraAuditCodes.ObjectType.DATA_SOURCE;
    }

    /**
     * 构造节点稳定标识
     */
    public static String buildNodeKey(String sourceId, String entryId) {
        // A null entryId becomes empty: ("s1", null) gives "s1#" and ("s1", "e1") gives "s1#e1".
        // String concatenation renders a null sourceId as the text "null".
        return sourceId + "#" + (entryId == null ? "" : entryId);
    }

    /**
     * 追加新创建的数据中心节点审计项
     *
     * @param commands      审计命令集合
     * @param nodeType      目标节点类型
     * @param currentNodes  当前树节点列表
     * @param requestKeys   本次请求中的节点标识
     * @param beforeKeys    保存前已存在的节点标识
     * @param userAuthority 当前登录用户
     * @param httpReq       当前请求
     */
    public static void appendNewNodeCreateCommands(List<AuditCommand> commands,
                                                   NodeType nodeType,
                                                   List<DataCenterNodeBean> currentNodes,
                                                   Set<String> requestKeys,
                                                   Set<String> beforeKeys,
                                                   UserAuthority userAuthority,
                                                   HttpServletRequest httpReq) {
        // Does nothing when there is no target list, no request keys or no current nodes.
        if (commands == null || CollectionUtils.isEmpty(requestKeys) || CollectionUtils.isEmpty(currentNodes)) {
            return;
        }
        for (DataCenterNodeBean node : currentNodes) {
            if (node == null) {
                continue;
            }
            String key = buildNodeKey(node.getSourceId(), node.getEntryId());
            // A node counts as new when the request named it and it was absent before the save;
            // with null or empty beforeKeys, every requested node counts as new. Example: with
            // requestKeys {"s1#e1", "s2#"} and beforeKeys {"s1#e1"}, only the node with source s2
            // and no entry gets a command.
            if (requestKeys.contains(key) && (CollectionUtils.isEmpty(beforeKeys) || !beforeKeys.contains(key))) {
                // Every command from one call takes its object type from the nodeType argument,
                // while id and name come from each node.
                AuditCommand command = DoraAuditCommandFactory.of(
                        userAuthority,
                        DoraAuditCodes.Module.DATA,
                        toAuditObjectType(nodeType),
                        node.getId(),
                        node.getNodeName(),
                        DoraAuditCodes.Action.CREATE,
                        httpReq);
                // Creation commands are always flagged as modified, so callers need not set the
                // flag.
                command.setModified(Boolean.TRUE);
                commands.add(command);
            }
        }
    }

    /**
     * 追加数据源创建审计项
     *
     * @param commands      审计命令集合
     * @param result        创建结果
     * @param userAuthority 当前登录用户
     * @param httpReq       当前请求
     */
    public static void appendDatasourceCreateCommands(List<AuditCommand> commands,
                                                      List<DatasourceDTO> result,
                                                      UserAuthority userAuthority,
                                                      HttpServletRequest httpReq) {
        if (commands == null || CollectionUtils.isEmpty(result)) {
            return;
        }
        for (DatasourceDTO datasource : result) {
            // Entries without an id are skipped, since the id becomes the audit object id.
            if (datasource == null || StringUtils.isEmpty(datasource.getId())) {
                continue;
            }
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority,
                    DoraAuditCodes.Module.DATA,
                    DoraAuditCodes.ObjectType.DATA_SOURCE,
                    datasource.getId(),
                    datasource.getName(),
                    DoraAuditCodes.Action.CREATE,
                    httpReq);
            command.setModified(Boolean.TRUE);
            commands.add(command);
        }
    }
}
