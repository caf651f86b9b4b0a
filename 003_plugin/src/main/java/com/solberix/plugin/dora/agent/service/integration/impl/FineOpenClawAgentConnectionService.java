/*
 * Connects an external OpenClaw agent to Dora through one dedicated API key named dora-openclaw.
 * buildInstallPrompt turns a skill download URL into localized install text. prepareConnection
 * creates that key with every permission the user can list and returns connection text holding the
 * full key plus a masked copy, unless such a key already exists. getConnectionStatus reports usage
 * by adding buffered, not yet stored counts to the stored ones. Key lookup, creation and stats go
 * through OpenClawKeyManageService and OpenClawAccessStatBuffer, and the key is identified only by
 * its reserved name.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.key.PendingAccessStat;
import com.solberix.plugin.dora.agent.service.dto.connection.OpenClawAgentConnectionPrepareDTO;
import com.solberix.plugin.dora.agent.service.dto.connection.OpenClawAgentConnectionStatusDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyCreateResultDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyPermissionDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAccessStatBuffer;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAgentConnectionService;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyManageService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dora 对 OpenClaw 的连接能力实现。
 * 负责生成安装指令、准备连接信息，以及查询连接状态。
 *
 */
@AutoBind
public class FineOpenClawAgentConnectionService implements OpenClawAgentConnectionService {

    private static final String CONNECTION_KEY_NAME = "dora-openclaw";
    private static final String INSTALL_PROMPT_KEY = "Fine-Plugin-ChatBI_Dora_OpenClaw_Install_Prompt";
    private static final String CONNECTION_PROMPT_KEY = "Fine-Plugin-ChatBI_Dora_OpenClaw_Connection_Prompt";

    private final OpenClawKeyManageService openClawKeyManageService;
    private final OpenClawAccessStatBuffer openClawAccessStatBuffer;

    /**
     * The no-argument constructor pulls both collaborators from the ConversationContext registry;
     * the two-argument one lets them be passed in directly.
     */
    public FineOpenClawAgentConnectionService() {
        this(ConversationContext.getBean(OpenClawKeyManageService.class),
                ConversationContext.getBean(OpenClawAccessStatBuffer.class));
    }

    public FineOpenClawAgentConnectionService(OpenClawKeyManageService openClawKeyManageService,
                                              OpenClawAccessStatBuffer openClawAccessStatBuffer) {
        this.openClawKeyManageService = openClawKeyManageService;
        this.openClawAccessStatBuffer = openClawAccessStatBuffer;
    }

    @Override
    public String buildInstallPrompt(String skillZipUrl, Locale locale) {
        if (StringUtils.isBlank(skillZipUrl)) {
            throw new IllegalArgumentException("OpenClaw skill zip url cannot be empty");
        }
        // The trimmed URL fills the install template's parameter for the given locale.
        return DoraI18nUtils.getText(locale, INSTALL_PROMPT_KEY, skillZipUrl.trim());
    }

    @Override
    public OpenClawAgentConnectionPrepareDTO prepareConnection(UserAuthority userAuthority,
                                                               String doraApiBase,
                                                               Locale locale) {
        if (StringUtils.isBlank(doraApiBase)) {
            throw new IllegalArgumentException("OpenClaw api base cannot be empty");
        }

        // Takes the first key named dora-openclaw, so the decision below rests on the name alone.
        OpenClawKeyDTO existingKey = findConnectionKey(userAuthority);
        if (existingKey != null) {
            // 已有连接 key 时不允许覆盖，确保同一用户只维护一个 dora-openclaw 专用 key。
            return OpenClawAgentConnectionPrepareDTO.builder()
                    .prepared(false)
                    .removalRequired(true)
                    .keyId(existingKey.getId())
                    .keyPreview(existingKey.getKeyPreview())
                    .build();
        }

        // 绑定时使用全权限 key。
        Set<String> permissionCodes = new LinkedHashSet<>();
        // Collects every permission listed for this user; the LinkedHashSet drops duplicate codes
        // and keeps listing order.
        for (OpenClawKeyPermissionDTO permission : openClawKeyManageService.listPermissions(userAuthority, locale)) {
            permissionCodes.add(permission.getPermissionCode());
        }
        // The result carries both the full key and its preview; the full value is used here only
        // to build copyContent.
        OpenClawKeyCreateResultDTO createdKey = openClawKeyManageService.createKey(
                userAuthority,
                CONNECTION_KEY_NAME,
                permissionCodes,
                -1L
        );
        // The API base is trimmed once and reused for the returned apiBase and for both prompt
        // texts.
        String apiBase = doraApiBase.trim();
        // copyContent embeds the full key, while maskedCopyContent fills the same template with
        // the preview, so it can be shown without revealing the key.
        return OpenClawAgentConnectionPrepareDTO.builder()
                .prepared(true)
                .removalRequired(false)
                .keyId(createdKey.getId())
                .keyPreview(createdKey.getKeyPreview())
                .apiBase(apiBase)
                .copyContent(buildConnectionPrompt(createdKey.getKey(), apiBase, locale))
                .maskedCopyContent(buildConnectionPrompt(createdKey.getKeyPreview(), apiBase, locale))
                .build();
    }

    @Override
    public OpenClawAgentConnectionStatusDTO getConnectionStatus(UserAuthority userAuthority) {
        OpenClawKeyDTO key = findConnectionKey(userAuthority);
        if (key == null) {
            // 没有连接 key 时统一按未连接返回空统计，避免上层再自行判空和补默认值。
            return OpenClawAgentConnectionStatusDTO.builder()
                    .connected(false)
                    .usageCount(0L)
                    .lastAccessTime(null)
                    .build();
        }

        // usageCount 与最近访问时间要同时合并“已落库值”和“缓冲中未刷库值”，才能保证前端及时感知到最新调用。
        PendingAccessStat pendingAccessStat = openClawAccessStatBuffer.getPendingAccessStat(key.getId());
        // A null stored count is treated as 0.
        long currentUsageCount = key.getUsageCount() == null ? 0L : key.getUsageCount();
        // For example, 3 stored plus 2 buffered gives 5, which counts as connected. 1 stored plus
        // 0 buffered gives 1, which does not.
        long usageCount = currentUsageCount + pendingAccessStat.getUsageDelta();
        // For example, a stored time of 1000 and a buffered time of 1500 give 1500. When both are
        // absent or zero, lastAccessTime is null.
        Long lastAccessTime = maxTime(key.getLastAccessTime(), pendingAccessStat.getLatestAccessTime());

        // 连接状态以调用次数为准，调用次数超过 1 次才视为已连接。
        return OpenClawAgentConnectionStatusDTO.builder()
                .connected(usageCount > 1)
                .usageCount(usageCount)
                .lastAccessTime(lastAccessTime)
                .build();
    }

    /**
     * 绑定只允许存在一把 dora-openclaw 专用 key。
     * 这里按保留名称精确查找，避免对普通 key 列表做模糊匹配。
     */
    private OpenClawKeyDTO findConnectionKey(UserAuthority userAuthority) {
        // Lists all of the user's keys on every call, so each prepare or status request costs one
        // full key query.
        List<OpenClawKeyDTO> keyList = openClawKeyManageService.queryKeys(userAuthority);
        for (OpenClawKeyDTO key : keyList) {
            if (StringUtils.equals(CONNECTION_KEY_NAME, key.getName())) {
                return key;
            }
        }
        return null;
    }

    /**
     * Both the full and the masked prompt come from one template, filled with the key value first
     * and then the API base.
     */
    private String buildConnectionPrompt(String keyValue, String doraApiBase, Locale locale) {
        return DoraI18nUtils.getText(locale, CONNECTION_PROMPT_KEY, keyValue, doraApiBase);
    }

    /**
     * 取已落库的最近访问时间与缓冲中的最近访问时间中较大者；均无有效值时返回 null。
     */
    private Long maxTime(Long currentLastAccessTime, long pendingLastAccessTime) {
        // A null stored time becomes 0, so any positive time wins; if neither value is positive
        // the result is null.
        long current = currentLastAccessTime == null ? 0L : currentLastAccessTime;
        long latest = Math.max(current, pendingLastAccessTime);
        return latest <= 0 ? null : latest;
    }
}
