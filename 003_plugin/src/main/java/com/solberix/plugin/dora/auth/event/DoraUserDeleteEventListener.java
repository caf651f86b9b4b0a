/*
 * Removes a deleted user's Dora role bindings and scope entries once the platform reports the
 * deletion. The two repositories come in through the constructor. Nothing happens until register
 * subscribes this instance to the user-deletion event. Each delivery then runs on, which deletes
 * by principal type USER and the user's id, first in role bindings and then in scope entries, with
 * a log line before and after.
 */
package com.solberix.plugin.dora.auth.event;

import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalScopeEntryRepo;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.v10.user.event.DeleteUserEvent;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;

/**
 * 用户删除事件监听器，负责在用户被删除时清理关联的权限数据。
 * <p>
 * 监听 {@link DeleteUserEvent#DELETE} 事件，
 * 清理该用户在 Dora 插件中绑定的角色映射和权限范围条目，
 * 避免已删除用户的权限数据残留。
 *
 */
public class DoraUserDeleteEventListener extends Listener<User> {

    private final DoraPrincipalRoleBindingRepo roleBindingRepo;
    private final DoraPrincipalScopeEntryRepo scopeEntryRepo;

    public DoraUserDeleteEventListener(DoraPrincipalRoleBindingRepo roleBindingRepo,
                                       DoraPrincipalScopeEntryRepo scopeEntryRepo) {
        this.roleBindingRepo = roleBindingRepo;
        this.scopeEntryRepo = scopeEntryRepo;
    }

    /**
     * Must be called once during setup; without it the listener never receives deletion events and
     * the stored rows stay behind.
     */
    public void register() {
        EventDispatcher.listen(DeleteUserEvent.DELETE, this);
    }

    @Override
    public void on(final Event event, final User user) {
        String userId = user.getId();
        FineLoggerFactory.getLogger().info("[Dora-User] Delete user event received, userId={}", userId);
        // The two deletions are separate calls; if this one throws, the scope entries are not
        // deleted and the completion log line is not written.
        roleBindingRepo.deleteByPrincipal(DoraPrincipalType.USER, userId);
        scopeEntryRepo.deleteByPrincipal(DoraPrincipalType.USER, userId);
        FineLoggerFactory.getLogger().info("[Dora-User] Auth artifacts cleaned up for deleted user, userId={}", userId);
    }
}
