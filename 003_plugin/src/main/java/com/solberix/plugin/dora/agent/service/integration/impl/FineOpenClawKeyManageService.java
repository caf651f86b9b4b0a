/*
 * Manages a user's OpenClaw keys: creating, listing, paging, deleting and listing the permissions
 * the user may grant. Creation gets a plain key from the crypto service and persists only its
 * digest and masked preview. It caches an auth snapshot under that digest and hands the plain key
 * back once in the result. Deletion marks rows DELETED for the owner and then evicts the same
 * digests from the auth cache. The grantable permission set comes from the registry, filtered per
 * user. That one set both validates create requests and drives the permission list.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.key.OpenClawApiPermissionDefinition;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyBean;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;
import com.solberix.plugin.dora.agent.repository.OpenClawKeyRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyCreateResultDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyPermissionDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyQueryDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyAuthCache;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyCryptoService;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyGroupFilters;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyManageService;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * OpenClaw Key 管理服务实现。
 */
@AutoBind
public class FineOpenClawKeyManageService implements OpenClawKeyManageService {
    /**
     * Stored as expiresIn to mean the key never expires; normalizeExpiresInDays maps null and
     * negative input to it.
     */
    private static final long NEVER_EXPIRES = -1L;
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * Upper bound on pageSize; larger requests are clamped to 100.
     */
    private static final int MAX_PAGE_SIZE = 100;
    /**
     * The only sort field passed on to the repository; any other value becomes null.
     */
    private static final String SORT_FIELD_USAGE_COUNT = "usageCount";
    private static final String SORT_ORDER_ASCEND = "ascend";
    private static final String SORT_ORDER_DESCEND = "descend";

    private final OpenClawKeyRepo openClawKeyRepo;
    private final OpenClawKeyCryptoService openClawKeyCryptoService;
    private final OpenClawKeyAuthCache openClawKeyAuthCache;
    private final OpenClawApiPermissionRegistry permissionRegistry;
    private final DoraAuthorizationService authorizationService;

    /**
     * 初始化 key 管理服务。
     */
    public FineOpenClawKeyManageService() {
        // Pulls each dependency from ConversationContext; the second constructor lets callers
        // supply them directly.
        this(
                ConversationContext.getBean(OpenClawKeyRepo.class),
                ConversationContext.getBean(OpenClawKeyCryptoService.class),
                ConversationContext.getBean(OpenClawKeyAuthCache.class),
                ConversationContext.getBean(OpenClawApiPermissionRegistry.class),
                ConversationContext.getBean(DoraAuthorizationService.class)
        );
    }

    /**
     * 初始化 key 管理服务。
     */
    public FineOpenClawKeyManageService(OpenClawKeyRepo openClawKeyRepo,
                                        OpenClawKeyCryptoService openClawKeyCryptoService,
                                        OpenClawKeyAuthCache openClawKeyAuthCache,
                                        OpenClawApiPermissionRegistry permissionRegistry,
                                        DoraAuthorizationService authorizationService) {
        this.openClawKeyRepo = openClawKeyRepo;
        this.openClawKeyCryptoService = openClawKeyCryptoService;
        this.openClawKeyAuthCache = openClawKeyAuthCache;
        this.permissionRegistry = permissionRegistry;
        this.authorizationService = authorizationService;
    }

    /** {@inheritDoc} */
    @Override
    public OpenClawKeyCreateResultDTO createKey(UserAuthority userAuthority, String name, Set<String> permissionCodes, Long expiresIn) {
        // Checks run in this order, user, then name, then permissions, before any key is
        // generated, so rejected input never produces or saves a key.
        validateUserAuthority(userAuthority);
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("OpenClaw key name cannot be empty");
        }
        // Blank codes are dropped and unknown codes throw; null or all-blank input gives an empty
        // set, which fails the next check.
        Set<String> normalizedPermissions = normalizePermissionCodes(userAuthority, permissionCodes);
        if (normalizedPermissions.isEmpty()) {
            throw new IllegalArgumentException("OpenClaw key permissions cannot be empty");
        }
        // The plain key lives only in this local and in the returned DTO; the bean carries just
        // its digest and preview.
        String plainKey = openClawKeyCryptoService.generatePlainKey();
        long now = System.currentTimeMillis();
        // Null or negative expiresIn becomes -1; any other value, including 0, is stored
        // unchanged.
        OpenClawKeyBean bean = OpenClawKeyBean.builder()
                .id(UUID.randomUUID().toString())
                .name(name.trim())
                .ownerUserId(userAuthority.getUserId())
                .ownerUserName(userAuthority.getUserName())
                .encryptedKey(openClawKeyCryptoService.encrypt(plainKey))
                .keyPreview(openClawKeyCryptoService.mask(plainKey))
                .permissionCodes(normalizedPermissions)
                .usageCount(0L)
                .lastAccessTime(null)
                .expiresIn(normalizeExpiresInDays(expiresIn))
                .createdTime(now)
                .updatedTime(now)
                .status(OpenClawKeyStatus.ACTIVE)
                .build();
        // The cache entry is written only after save returns without throwing.
        openClawKeyRepo.save(bean);
        // Keyed by the digest, the same value encrypt produces for an incoming key, so lookups
        // need no plain key.
        openClawKeyAuthCache.put(bean.getEncryptedKey(), OpenClawKeyAuthCache.toSnapshot(bean));
        // The only result in this service that carries the plain key; list and page DTOs carry the
        // preview only.
        return OpenClawKeyCreateResultDTO.builder()
                .id(bean.getId())
                .name(bean.getName())
                .key(plainKey)
                .keyPreview(bean.getKeyPreview())
                .permissionCodes(bean.getPermissionCodes())
                .usageCount(bean.getUsageCount())
                .lastAccessTime(bean.getLastAccessTime())
                .expiresIn(bean.getExpiresIn())
                .createdTime(bean.getCreatedTime())
                .build();
    }

    /** {@inheritDoc} */
    @Override
    public List<OpenClawKeyDTO> queryKeys(UserAuthority userAuthority) {
        validateUserAuthority(userAuthority);
        // The owner's rows may include non-ACTIVE keys; toActiveKeyDTOList drops those.
        List<OpenClawKeyBean> beans = openClawKeyRepo.listByOwnerUserId(userAuthority.getUserId());
        List<OpenClawKeyDTO> result = toActiveKeyDTOList(beans);
        // Newest first. A null createdTime is treated as 0 and sorts last, e.g. times 200, null,
        // 100 order as 200, 100, null.
        result.sort((left, right) -> {
            long leftTime = left.getCreatedTime() == null ? 0L : left.getCreatedTime();
            long rightTime = right.getCreatedTime() == null ? 0L : right.getCreatedTime();
            return Long.compare(rightTime, leftTime);
        });
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public PageResult<OpenClawKeyDTO> queryKeyPage(UserAuthority userAuthority, OpenClawKeyQueryDTO queryDTO) {
        validateUserAuthority(userAuthority);
        OpenClawKeyQueryDTO normalizedQuery = normalizeQuery(queryDTO);
        // Super admins pass a null owner id to the repository; everyone else is restricted to
        // their own user id.
        String ownerUserId = authorizationService.isSuperAdmin(userAuthority) ? null : userAuthority.getUserId();
        PageResult<OpenClawKeyBean> pageResult = openClawKeyRepo.listAllKey(
                ownerUserId,
                normalizedQuery.getKeyword(),
                normalizedQuery.getSortField(),
                SORT_ORDER_DESCEND.equals(normalizedQuery.getSortOrder()),
                normalizedQuery.getPage(),
                normalizedQuery.getPageSize()
        );
        // The total comes straight from the repository, while items are filtered to ACTIVE after
        // paging, so a page may hold fewer items than the total suggests.
        return new PageResult<>(toActiveKeyDTOList(pageResult.getItems()), pageResult.getTotal());
    }

    /** {@inheritDoc} */
    @Override
    public void deleteKey(UserAuthority userAuthority, String id) {
        validateUserAuthority(userAuthority);
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("OpenClaw key id cannot be empty");
        }
        // The id is trimmed here and again for the update, so " k1 " and "k1" address the same
        // key.
        OpenClawKeyBean bean = openClawKeyRepo.findById(id.trim());
        // A missing key and another user's key raise the same exception, so callers cannot tell
        // which case occurred; super admins are not exempt.
        if (bean == null || !userAuthority.getUserId().equals(bean.getOwnerUserId())) {
            throw new SecurityException("OpenClaw key access denied");
        }
        // A soft delete: only the status and update time change, and the update is scoped to the
        // owner.
        openClawKeyRepo.updateStatusByOwnerUser(
                userAuthority.getUserId(),
                id.trim(),
                OpenClawKeyStatus.DELETED,
                System.currentTimeMillis()
        );
        // Evicting the digest ensures the auth cache no longer holds a snapshot for the deleted
        // key.
        openClawKeyAuthCache.evict(bean.getEncryptedKey());
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllKeys(UserAuthority userAuthority) {
        validateUserAuthority(userAuthority);
        // Rows are read before the bulk update so their digests are at hand for evicting each
        // cache entry afterwards.
        List<OpenClawKeyBean> beans = openClawKeyRepo.listByOwnerUserId(userAuthority.getUserId());
        openClawKeyRepo.updateAllStatusByOwnerUser(
                userAuthority.getUserId(),
                OpenClawKeyStatus.DELETED,
                System.currentTimeMillis()
        );
        for (OpenClawKeyBean bean : beans) {
            openClawKeyAuthCache.evict(bean.getEncryptedKey());
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<OpenClawKeyPermissionDTO> listPermissions(UserAuthority userAuthority, Locale locale) {
        validateUserAuthority(userAuthority);
        List<OpenClawKeyPermissionDTO> result = new ArrayList<>();
        // Computed once per call; the result follows registry order because the loop walks the
        // registry list.
        Set<String> availablePermissionCodes = resolveAvailablePermissionCodes(userAuthority);
        for (OpenClawApiPermissionDefinition permission : permissionRegistry.listPermissions()) {
            if (!availablePermissionCodes.contains(permission.getPermissionCode())) {
                continue;
            }
            result.add(OpenClawKeyPermissionDTO.builder()
                    .permissionCode(permission.getPermissionCode())
                    .description(resolvePermissionDescription(permission.getDescription(), locale))
                    .method(permission.getMethod())
                    .pathPattern(permission.getPathPattern())
                    .build());
        }
        return result;
    }

    /**
     * 解析权限描述的本地化文案；若当前语言没有匹配项则回退到 i18n 键本身。
     *
     * @param descriptionI18nKey 权限的 i18n 键
     * @param locale 当前用户的语言环境
     * @return 本地化后的权限描述
     */
    private String resolvePermissionDescription(String descriptionI18nKey, Locale locale) {
        // A blank key is returned as is, so null stays null.
        if (StringUtils.isBlank(descriptionI18nKey)) {
            return descriptionI18nKey;
        }
        String description = DoraI18nUtils.getText(locale, descriptionI18nKey);
        // When there is no translation, the raw i18n key is shown rather than an empty text.
        return StringUtils.isBlank(description) ? descriptionI18nKey : description;
    }

    /**
     * 校验接口调用方的用户上下文。
     *
     * @param userAuthority 当前用户上下文
     */
    private void validateUserAuthority(UserAuthority userAuthority) {
        // Every public method starts here; null authority or a blank user id stops the call before
        // any repository access.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            throw new SecurityException("OpenClaw user authority missing");
        }
    }

    /**
     * 校验用户选择的权限列表，只允许当前用户可授权的权限编码。
     *
     * @param permissionCodes 用户提交的权限编码列表
     * @return 当前用户有效的权限编码集合
     */
    private Set<String> normalizePermissionCodes(UserAuthority userAuthority, Set<String> permissionCodes) {
        // LinkedHashSet keeps the submitted order and merges duplicates after trimming, e.g. ["
        // read", "read"] becomes {read}.
        Set<String> validPermissionCodes = new LinkedHashSet<>();
        Set<String> availablePermissionCodes = resolveAvailablePermissionCodes(userAuthority);
        // Null input returns the empty set, which createKey then rejects.
        if (permissionCodes == null) {
            return validPermissionCodes;
        }
        for (String permissionCode : permissionCodes) {
            if (StringUtils.isBlank(permissionCode)) {
                continue;
            }
            String normalized = permissionCode.trim();
            // The first code outside the user's grantable set aborts the whole request; no partial
            // set is returned.
            if (!availablePermissionCodes.contains(normalized)) {
                throw new IllegalArgumentException("OpenClaw permission code not found: " + normalized);
            }
            validPermissionCodes.add(normalized);
        }
        return validPermissionCodes;
    }

    /**
     * 查询当前用户可授权的权限编码集合。
     *
     * @param userAuthority 当前用户上下文
     * @return 当前用户可授权的权限编码集合
     */
    private Set<String> resolveAvailablePermissionCodes(UserAuthority userAuthority) {
        Set<String> permissionCodes = new LinkedHashSet<>();
        List<OpenClawApiPermissionDefinition> permissions = permissionRegistry.listPermissions();
        for (OpenClawApiPermissionDefinition permission
                : OpenClawKeyGroupFilters.filterApiPermissionByUser(userAuthority, permissions, authorizationService)) {
            String permissionCode = permission.getPermissionCode();
            permissionCodes.add(permissionCode);
        }
        return permissionCodes;
    }

    /**
     * 规范化 key 有效期，null 或负数表示永不过期。
     *
     * @param expiresInDays key 有效天数
     * @return 规范化后的过期时间
     */
    private Long normalizeExpiresInDays(Long expiresInDays) {
        // Examples: null → -1, -5 → -1, 0 → 0, 30 → 30.
        if (expiresInDays == null || expiresInDays < 0) {
            return NEVER_EXPIRES;
        }
        return expiresInDays;
    }

    /**
     * 规范化后台分页排序参数。
     *
     * @param queryDTO 前端查询参数
     * @return 规范化后的查询参数
     */
    private OpenClawKeyQueryDTO normalizeQuery(OpenClawKeyQueryDTO queryDTO) {
        // A null query is replaced by a fresh DTO; otherwise the caller's DTO is modified in place
        // and returned.
        OpenClawKeyQueryDTO normalizedQuery = queryDTO == null ? new OpenClawKeyQueryDTO() : queryDTO;
        int page = normalizedQuery.getPage() == null ? DEFAULT_PAGE : normalizedQuery.getPage();
        int pageSize = normalizedQuery.getPageSize() == null ? DEFAULT_PAGE_SIZE : normalizedQuery.getPageSize();
        // Examples: page null or 0 → 1; pageSize null or -3 → 10; pageSize 500 → 100; pageSize 20
        // → 20.
        normalizedQuery.setPage(page <= 0 ? DEFAULT_PAGE : page);
        if (pageSize <= 0) {
            normalizedQuery.setPageSize(DEFAULT_PAGE_SIZE);
        } else {
            normalizedQuery.setPageSize(Math.min(pageSize, MAX_PAGE_SIZE));
        }
        // A blank keyword becomes null, and surrounding spaces are trimmed off others.
        normalizedQuery.setKeyword(StringUtils.trimToNull(normalizedQuery.getKeyword()));
        normalizedQuery.setSortField(normalizeSortField(normalizedQuery.getSortField()));
        normalizedQuery.setSortOrder(normalizeSortOrder(normalizedQuery.getSortOrder()));
        return normalizedQuery;
    }

    /**
     * 仅允许调用量字段参与后台排序。
     *
     * @param sortField 前端传入的排序字段
     * @return 后端支持的排序字段；无效时返回空
     */
    private String normalizeSortField(String sortField) {
        // The match is exact and case-sensitive, so "UsageCount" becomes null.
        if (SORT_FIELD_USAGE_COUNT.equals(sortField)) {
            return SORT_FIELD_USAGE_COUNT;
        }
        return null;
    }

    /**
     * 规范化前端排序方向。
     *
     * @param sortOrder 前端传入的排序方向
     * @return descend/ascend/null
     */
    private String normalizeSortOrder(String sortOrder) {
        // Only the exact strings "ascend" and "descend" survive; anything else becomes null.
        if (SORT_ORDER_ASCEND.equals(sortOrder)) {
            return SORT_ORDER_ASCEND;
        }
        if (SORT_ORDER_DESCEND.equals(sortOrder)) {
            return SORT_ORDER_DESCEND;
        }
        return null;
    }

    /**
     * 过滤非生效状态的 key，避免其仍展示给用户。
     *
     * @param beans Repo 返回的 key Bean 列表
     * @return 可展示的 key DTO 列表
     */
    private List<OpenClawKeyDTO> toActiveKeyDTOList(List<OpenClawKeyBean> beans) {
        // Returns an immutable empty list for null or empty input.
        if (beans == null || beans.isEmpty()) {
            return Collections.emptyList();
        }
        List<OpenClawKeyDTO> result = new ArrayList<>();
        for (OpenClawKeyBean bean : beans) {
            // Keys in any status other than ACTIVE, such as DELETED, are never shown.
            if (bean.getStatus() != OpenClawKeyStatus.ACTIVE) {
                continue;
            }
            // The DTO has no plain key or digest; only the masked preview identifies the key.
            result.add(OpenClawKeyDTO.builder()
                    .id(bean.getId())
                    .name(bean.getName())
                    .ownerUserName(bean.getOwnerUserName())
                    .keyPreview(bean.getKeyPreview())
                    .permissionCodes(bean.getPermissionCodes())
                    .usageCount(bean.getUsageCount())
                    .lastAccessTime(bean.getLastAccessTime())
                    .expiresIn(bean.getExpiresIn())
                    .createdTime(bean.getCreatedTime())
                    .build());
        }
        return result;
    }
}
