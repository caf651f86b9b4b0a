/*
 * Authenticates incoming OpenClaw calls. It reads a key from the Authorization header, looks up
 * the key's cached auth snapshot and checks its status, expiry and the required permission code.
 * On success it records one access in OpenClawAccessStatBuffer and returns the key id, the owner
 * user id and a UserAuthority built from that id. Each failure ends in an unchecked exception:
 * unauthorized for missing, unknown, inactive or expired keys, and forbidden for a missing
 * permission.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyAuthSnapshotDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAccessStatBuffer;
import com.solberix.plugin.dora.agent.service.integration.OpenClawIntegrationAuthService;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyAuthCache;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyCryptoService;
import com.solberix.plugin.dora.agent.service.integration.exception.OpenClawForbiddenException;
import com.solberix.plugin.dora.agent.service.integration.exception.OpenClawUnauthorizedException;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import javax.annotation.Nullable;

/**
 * OpenClaw 调用接口鉴权实现。
 * 通过 Authorization: Bearer 解析 key，并按权限码做授权判断。
 *
 */
@AutoBind
public class FineOpenClawIntegrationAuthService implements OpenClawIntegrationAuthService {

    /**
     * Matched case-sensitively and with one trailing space, so "bearer abc" is not stripped and
     * the whole string is treated as the key.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final OpenClawKeyCryptoService openClawKeyCryptoService;
    private final OpenClawKeyAuthCache openClawKeyAuthCache;
    private final OpenClawAccessStatBuffer openClawAccessStatBuffer;

    public FineOpenClawIntegrationAuthService() {
        this(ConversationContext.getBean(OpenClawKeyCryptoService.class),
                ConversationContext.getBean(OpenClawKeyAuthCache.class),
                ConversationContext.getBean(OpenClawAccessStatBuffer.class));
    }

    public FineOpenClawIntegrationAuthService(OpenClawKeyCryptoService openClawKeyCryptoService,
                                              OpenClawKeyAuthCache openClawKeyAuthCache,
                                              OpenClawAccessStatBuffer openClawAccessStatBuffer) {
        this.openClawKeyCryptoService = openClawKeyCryptoService;
        this.openClawKeyAuthCache = openClawKeyAuthCache;
        this.openClawAccessStatBuffer = openClawAccessStatBuffer;
    }

    @Override
    public OpenClawAuthInfoDTO authenticate(String authorizationHeader, String permissionCode) {
        // 这里先校验 Bearer 格式，再只在鉴权通过后累积 usageCount/lastAccessTime，避免无效或被收回的 key 污染统计。
        // 解析原始请求头里的 key 值时，优先支持标准 Bearer 前缀，其次也兼容直接传 key 的调用方式。
        String actualKey = normalizeHeaderToken(authorizationHeader);
        if (StringUtils.isBlank(actualKey)) {
            throw new OpenClawUnauthorizedException("OpenClaw key missing");
        }

        // key 加密后作为摘要查找鉴权快照。
        String encryptedKey = openClawKeyCryptoService.encrypt(actualKey);
        OpenClawKeyAuthSnapshotDTO snapshot = openClawKeyAuthCache.getByDigest(encryptedKey);
        // A null snapshot, or any status other than ACTIVE, falls through to the final "key
        // invalid" error before expiry or permission are checked.
        if (snapshot != null && snapshot.getStatus() == OpenClawKeyStatus.ACTIVE) {
            // One timestamp serves both the expiry check and the recorded access time.
            long now = System.currentTimeMillis();
            if (snapshot.isExpired(now)) {
                throw new OpenClawUnauthorizedException("OpenClaw key expired");
            }
            if (!snapshot.hasPermission(permissionCode)) {
                throw new OpenClawForbiddenException("OpenClaw permission denied");
            }
            // 命中成功后先记一条缓冲增量，避免每次 OpenClaw 调用都直接打数据库写路径。
            openClawAccessStatBuffer.recordAccess(snapshot.getKeyId(), now);
            // 统一把 SDK UserAuthority 也构造出来，避免后续接入时再重复处理拥有者身份。
            return OpenClawAuthInfoDTO.builder()
                    .keyId(snapshot.getKeyId())
                    .externalUserId(snapshot.getOwnerUserId())
                    .userAuthority(UserAuthorityUtil.constructUserByUserId(snapshot.getOwnerUserId()))
                    .build();
        }
        throw new OpenClawUnauthorizedException("OpenClaw key invalid");
    }

    @Nullable
    private String normalizeHeaderToken(String authorizationHeader) {
        // Blank or null headers give null, which authenticate reports as a missing key.
        if (StringUtils.isBlank(authorizationHeader)) {
            return null;
        }
        String header = authorizationHeader.trim();
        if (header.startsWith(BEARER_PREFIX)) {
            // For example, "Bearer  abc " is trimmed, has the prefix cut and is trimmed again,
            // leaving "abc".
            return header.substring(BEARER_PREFIX.length()).trim();
        }
        return header;
    }

}
