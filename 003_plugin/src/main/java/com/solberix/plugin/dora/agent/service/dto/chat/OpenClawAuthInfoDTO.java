package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenClaw 认证信息
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawAuthInfoDTO {
    /**
     * Key identifier, held alongside the external user ID and the SolbeRix user authority.
     */
    private String keyId;
    /** 外部用户标识 */
    private String externalUserId;
    /** SolbeRix 用户权限对象 */
    private UserAuthority userAuthority;
}
