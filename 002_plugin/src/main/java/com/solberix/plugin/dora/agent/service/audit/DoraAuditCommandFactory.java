/*
 * Builds AuditCommand instances through the AuditCommand builder from the operator, module, object
 * type, object id, object name and action. One overload also records the client IP resolved from
 * the HTTP request; the other leaves the IP out for calls without a request. Neither sets a result
 * or the modified flag; DataCenterAuditHelper, for example, sets modified after building.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.fr.platform.scaffold.utils.NetworkUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 构造 Dora 接入审计平台时使用的审计命令。
 */
public class DoraAuditCommandFactory {

    private DoraAuditCommandFactory() {
    }

    /**
     * 创建公共审计命令。
     *
     * @param userAuthority 当前操作人
     * @param module        审计模块编码
     * @param objectType    审计对象类型编码
     * @param objectId      审计对象 ID
     * @param objectName    审计对象名称
     * @param action        审计动作编码
     * @param request       当前 HTTP 请求
     * @return 审计命令对象
     */
    public static AuditCommand of(UserAuthority userAuthority,
                                  String module,
                                  String objectType,
                                  String objectId,
                                  String objectName,
                                  String action,
                                  HttpServletRequest request) {
        // The operator IP is resolved from the given request by NetworkUtil.getIpAddr.
        return AuditCommand.builder()
                .operator(userAuthority)
                .operatorIp(NetworkUtil.getIpAddr(request))
                .module(module)
                .objectType(objectType)
                .objectId(objectId)
                .objectName(objectName)
                .action(action)
                .build();
    }

    /**
     * Same fields as the seven-argument form, but operatorIp is left unset.
     */
    public static AuditCommand of(UserAuthority userAuthority, String module, String objectType, String objectId, String objectName, String action) {
        return AuditCommand.builder()
                .operator(userAuthority)
                .module(module)
                .objectType(objectType)
                .objectId(objectId)
                .objectName(objectName)
                .action(action)
                .build();
    }
}
