/*
 * Plain Lombok holder with getters, setters, equals and hashCode; the all-args constructor takes
 * userId, userName and realName in that order.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 定时推送的接收用户：用户 id、用户名与显示名称。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushUserDTO {
    private String userId;
    private String userName;
    private String realName;
}
