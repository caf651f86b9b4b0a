/*
 * Defines per-user scheduled-push notifications: sending a new message, pushing unread ones to a
 * user, counting unread, and marking an agent's notifications read, which returns a list of
 * strings.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushNotificationDTO;

import java.util.List;

public interface ScheduledPushNotificationService {

    void notifyNewMessage(String userId, ScheduledPushNotificationDTO notification);

    void pushUnreadNotifications(UserAuthority user);

    int countUnread(String userId);

    List<String> markAgentNotificationsRead(String agentId, String userId, String latestNotificationId);
}
