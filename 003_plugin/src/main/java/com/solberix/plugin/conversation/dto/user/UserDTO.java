/*
 * Lombok data holder whose all-args constructor takes id, userName and realName in that order.
 */
package com.solberix.plugin.conversation.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户的 id、用户名和真实姓名
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserDTO {
    private String id;

    private String userName;

    private String realName;
}
