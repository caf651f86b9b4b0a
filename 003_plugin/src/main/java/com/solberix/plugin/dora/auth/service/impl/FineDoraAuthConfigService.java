/*
 * Stores and reads the Dora authorization configuration: custom roles, role-to-permission links,
 * user-to-role bindings, per-agent reachability rules and per-user scope entries for each
 * developer resource type. Most replace-style writes first validate the whole request, then delete
 * the stored rows for their key and save fresh rows with random UUID ids. The single-user
 * reachability update instead upserts one entry. Reads turn stored scope entries into one item per
 * resource type in a fixed order, either as stored or with defaults filled in. The current-user
 * summary adds role codes from enabled bindings and the authorization service's permission checks,
 * and every check in this class throws IllegalArgumentException.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityEntryRepo;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityRuleRepo;
import com.solberix.plugin.dora.auth.repository.DoraPermissionRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalScopeEntryRepo;
import com.solberix.plugin.dora.auth.repository.DoraRolePermissionRepo;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraCurrentUserCapabilitiesDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraDeveloperPermissionConfigDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraPermissionDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraRoleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraScopeEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserScopePermissionDetailDTO;
import com.solberix.plugin.dora.auth.support.DoraPermissionCapabilityResolver;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds no mutable state beyond the eight final collaborators, so every method reads and writes
 * through the repositories or the authorization service.
 */
@AutoBind
public class FineDoraAuthConfigService implements DoraAuthConfigService {

    /**
     * Fixed order of the seven resource types a developer permission item can cover; it sets the
     * item order in both scope reads and is the whitelist used by validateResourceType.
     */
    private static final List<String> DEVELOPER_PERMISSION_RESOURCE_TYPES = Arrays.asList(
            "agent",
            "skill",
            "data",
            "knowledge",
            "model",
            "agent_monitor",
            "open_center"
    );

    /**
     * Types that may carry a PUBLIC entry besides SELF; the remaining two listed types are in
     * SELF_ONLY_RESOURCE_TYPES, so each supported type belongs to exactly one of the two sets.
     */
    private static final Set<String> PUBLIC_CONFIGURABLE_RESOURCE_TYPES = new HashSet<>(Arrays.asList(
            "agent",
            "skill",
            "data",
            "knowledge",
            "model"
    ));

    /**
     * Types limited to SELF: validateScopeEntries rejects any other scope for them, and the read
     * paths never emit PUBLIC for them because they are absent from
     * PUBLIC_CONFIGURABLE_RESOURCE_TYPES.
     */
    private static final Set<String> SELF_ONLY_RESOURCE_TYPES = new HashSet<>(Arrays.asList(
            "agent_monitor",
            "open_center"
    ));

    private final DoraRoleRepo roleRepo;

    private final DoraPermissionRepo permissionRepo;

    private final DoraRolePermissionRepo rolePermissionRepo;

    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;

    private final DoraAgentReachabilityRuleRepo agentReachabilityRuleRepo;

    private final DoraAgentReachabilityEntryRepo agentReachabilityEntryRepo;

    private final DoraPrincipalScopeEntryRepo principalScopeEntryRepo;

    /**
     * Used only for the super-admin flag and the per-code permission checks in
     * getCurrentUserCapabilities; stored configuration goes through the repositories above.
     */
    private final DoraAuthorizationService authorizationService;

    /**
     * Looks up each collaborator from ConversationContext and delegates to the full constructor,
     * which only stores them.
     */
    public FineDoraAuthConfigService() {
        this(ConversationContext.getBean(DoraRoleRepo.class),
                ConversationContext.getBean(DoraPermissionRepo.class),
                ConversationContext.getBean(DoraRolePermissionRepo.class),
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ConversationContext.getBean(DoraAgentReachabilityRuleRepo.class),
                ConversationContext.getBean(DoraAgentReachabilityEntryRepo.class),
                ConversationContext.getBean(DoraPrincipalScopeEntryRepo.class),
                ConversationContext.getBean(DoraAuthorizationService.class));
    }

    public FineDoraAuthConfigService(DoraRoleRepo roleRepo,
                                     DoraPermissionRepo permissionRepo,
                                     DoraRolePermissionRepo rolePermissionRepo,
                                     DoraPrincipalRoleBindingRepo principalRoleBindingRepo,
                                     DoraAgentReachabilityRuleRepo agentReachabilityRuleRepo,
                                     DoraAgentReachabilityEntryRepo agentReachabilityEntryRepo,
                                     DoraPrincipalScopeEntryRepo principalScopeEntryRepo,
                                     DoraAuthorizationService authorizationService) {
        this.roleRepo = roleRepo;
        this.permissionRepo = permissionRepo;
        this.rolePermissionRepo = rolePermissionRepo;
        this.principalRoleBindingRepo = principalRoleBindingRepo;
        this.agentReachabilityRuleRepo = agentReachabilityRuleRepo;
        this.agentReachabilityEntryRepo = agentReachabilityEntryRepo;
        this.principalScopeEntryRepo = principalScopeEntryRepo;
        this.authorizationService = authorizationService;
    }

    @Override
    public DoraUserScopePermissionDetailDTO getUserScopePermissionDetail(String userId) {
        // A null or blank id is rejected before any query; a user with no stored entries still
        // gets all seven items, each with an empty entry list.
        validateUserId(userId);
        List<DoraPrincipalScopeEntryEntity> entries = principalScopeEntryRepo
                .listByPrincipal(DoraPrincipalType.USER, userId);
        // Uses toDeveloperPermissionConfig, which reports only stored entries with no defaults,
        // unlike the normalized view built for the current user.
        List<DoraDeveloperPermissionConfigDTO> items = DEVELOPER_PERMISSION_RESOURCE_TYPES.stream()
                .map(resourceType -> toDeveloperPermissionConfig(resourceType, entries))
                .collect(Collectors.toList());
        return DoraUserScopePermissionDetailDTO.builder()
                .userId(userId)
                .items(items)
                .build();
    }

    @Override
    public DoraCurrentUserCapabilitiesDTO getCurrentUserCapabilities(UserAuthority userAuthority) {
        // A missing authority or user id is rejected before any lookup.
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            throw new IllegalArgumentException("Current user cannot be empty");
        }

        // Each field comes from its own helper; listCurrentUserScopeResourceTypes and
        // buildCurrentUserScopeItems each load the user's scope entries themselves, so scope rows
        // are read twice per call. Permission codes are gathered as an unordered set and handed to
        // DoraPermissionCapabilityResolver to produce the list.
        return DoraCurrentUserCapabilitiesDTO.builder()
                .userId(userAuthority.getUserId())
                .username(userAuthority.getUserName())
                .superAdmin(authorizationService.isSuperAdmin(userAuthority))
                .roleCodes(listCurrentUserRoleCodes(userAuthority.getUserId()))
                .scopeResourceTypes(listCurrentUserScopeResourceTypes(userAuthority.getUserId()))
                .scopeItems(buildCurrentUserScopeItems(userAuthority.getUserId()))
                .actionPermissions(
                        DoraPermissionCapabilityResolver.toSortedPermissionCodes(listEffectivePermissions(userAuthority))
                )
                .build();
    }

    @Override
    public List<DoraRoleDTO> listRoles() {
        // Returns whatever findAllEnabled yields; no filtering by role type happens here.
        return roleRepo.findAllEnabled().stream()
                .map(DoraRoleDTO::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public DoraRoleDTO saveCustomRole(DoraRoleDTO roleDTO) {
        // Validation runs before any lookup, so a null DTO, a blank code or name, or an explicit
        // non-CUSTOM type fails without touching storage.
        validateRole(roleDTO);
        // Either an existing non-builtin role updated in place or a new CUSTOM entity; the
        // returned DTO is built from this entity, not re-read after the save.
        DoraRoleEntity entity = resolveRoleEntityForSave(roleDTO);
        roleRepo.saveOrUpdateByCode(entity);
        return DoraRoleDTO.fromEntity(entity);
    }

    @Override
    public List<DoraPermissionDTO> listPermissions() {
        return permissionRepo.findAllEnabled().stream()
                .map(DoraPermissionDTO::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public void replaceRolePermissions(String roleId, List<String> permissionIds) {
        // The role must exist and not be BUILTIN; these checks and the permission lookup finish
        // before the delete, so an invalid request throws while the old links are still stored.
        DoraRoleEntity role = requireRole(roleId);
        validateMutableRole(role);

        // A null or empty list throws here, so this method cannot leave a role with no
        // permissions; blank, duplicated or unknown ids also throw.
        List<DoraPermissionEntity> permissions = requirePermissions(permissionIds);

        // Full replacement: all old links are removed first, then one link per permission is saved
        // with a fresh random id.
        rolePermissionRepo.deleteByRoleId(roleId);
        for (DoraPermissionEntity permission : permissions) {
            DoraRolePermissionEntity entity = new DoraRolePermissionEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setRoleId(roleId);
            entity.setPermissionId(permission.getId());
            rolePermissionRepo.save(entity);
        }
    }

    @Override
    public void replaceUserRoleBindings(String userId, List<String> roleIds) {
        validateUserId(userId);
        // Roles are only checked for existence, not for enabled flag or type, so built-in roles
        // can be bound; a null or empty list throws instead of clearing the user's bindings.
        List<DoraRoleEntity> roles = requireRoles(roleIds);

        // Clears every USER binding for this id, enabled or not, then writes each new binding as
        // enabled.
        principalRoleBindingRepo.deleteByPrincipal(DoraPrincipalType.USER, userId);
        for (DoraRoleEntity role : roles) {
            DoraPrincipalRoleBindingEntity entity = new DoraPrincipalRoleBindingEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setPrincipalType(DoraPrincipalType.USER);
            entity.setPrincipalId(userId);
            entity.setRoleId(role.getId());
            entity.setEnabled(true);
            principalRoleBindingRepo.save(entity);
        }
    }

    @Override
    public void saveAgentReachability(DoraAgentReachabilityRuleDTO ruleDTO) {
        // The agent id, base mode and every entry are checked before anything is written; see
        // validateReachability for the entry rules.
        validateReachability(ruleDTO);

        // A new UUID is generated on every call; the rule carries only that id, the agent id and
        // the base mode when passed to saveOrUpdateByAgentId.
        DoraAgentReachabilityRuleEntity rule = new DoraAgentReachabilityRuleEntity();
        rule.setId(UUID.randomUUID().toString());
        rule.setAgentId(ruleDTO.getAgentId());
        rule.setBaseMode(ruleDTO.getBaseMode());
        agentReachabilityRuleRepo.saveOrUpdateByAgentId(rule);

        // Entries are replaced wholesale after the rule, so a rule with base mode ALL and no
        // entries ends with no stored entries for the agent.
        agentReachabilityEntryRepo.deleteByAgentId(ruleDTO.getAgentId());
        // A null entry list counts as empty, which validation allows only when the base mode is
        // not SELECTED.
        for (DoraAgentReachabilityEntryDTO entryDTO : safeList(ruleDTO.getEntries())) {
            DoraAgentReachabilityEntryEntity entity = new DoraAgentReachabilityEntryEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setAgentId(ruleDTO.getAgentId());
            entity.setPrincipalType(entryDTO.getPrincipalType());
            entity.setPrincipalId(entryDTO.getPrincipalId());
            entity.setEffect(entryDTO.getEffect());
            agentReachabilityEntryRepo.save(entity);
        }
    }

    @Override
    public void updateUserAgentReachability(String userId, String agentId, boolean enabled, String creatorId) {
        validateUserId(userId);
        // Same blank rule as user ids: null, empty or whitespace-only agent ids are rejected.
        if (isBlank(agentId)) {
            throw new IllegalArgumentException("Agent id cannot be empty");
        }

        Optional<DoraAgentReachabilityRuleEntity> ruleOptional = agentReachabilityRuleRepo.findByAgentId(agentId);
        DoraAgentReachabilityRuleEntity rule = ruleOptional.orElse(null);
        // No rule yet: create a SELECTED rule and seed it. For example creatorId u1, userId u2 and
        // enabled false give a SELECTED rule with u1 ALLOW and u2 DENY; with creatorId u2 or
        // blank, only the u2 DENY entry is written.
        if (rule == null) {
            DoraAgentReachabilityRuleEntity newRule = new DoraAgentReachabilityRuleEntity();
            newRule.setId(UUID.randomUUID().toString());
            newRule.setAgentId(agentId);
            newRule.setBaseMode(DoraAgentReachabilityBaseMode.SELECTED);
            agentReachabilityRuleRepo.saveOrUpdateByAgentId(newRule);
            // Skipped when the creator is the user being updated, so that user gets a single entry
            // with the requested effect rather than a creator ALLOW as well.
            if (!isBlank(creatorId) && !creatorId.equals(userId)) {
                saveReachabilityEntry(creatorId, agentId, DoraAuthEffect.ALLOW);
            }
            if (enabled) {
                saveReachabilityEntry(userId, agentId, DoraAuthEffect.ALLOW);
            } else {
                saveReachabilityEntry(userId, agentId, DoraAuthEffect.DENY);
            }
            return;
        }

        // Under ALL, enabling removes the user's own entry so the base mode applies again, while
        // disabling records an explicit DENY.
        if (rule.getBaseMode() == DoraAgentReachabilityBaseMode.ALL) {
            if (enabled) {
                agentReachabilityEntryRepo.deleteByAgentIdAndPrincipal(DoraPrincipalType.USER, userId, agentId);
            } else {
                saveReachabilityEntry(userId, agentId, DoraAuthEffect.DENY);
            }
            return;
        }

        // Under any base mode other than ALL, the user's access is stored as an explicit ALLOW or
        // DENY entry through saveReachabilityEntry.
        if (enabled) {
            saveReachabilityEntry(userId, agentId, DoraAuthEffect.ALLOW);
        } else {
            saveReachabilityEntry(userId, agentId, DoraAuthEffect.DENY);
        }
    }

    @Override
    public void replaceUserScopeEntries(String userId, String resourceType, List<DoraScopeEntryDTO> entries) {
        validateUserId(userId);
        validateResourceType(resourceType);
        // A null list is treated as empty: it passes validation, and the delete below then removes
        // every entry the user had for this resource type.
        List<DoraScopeEntryDTO> safeEntries = entries == null ? Collections.emptyList() : entries;
        // All entries are checked before the delete, so one bad entry leaves the stored ones
        // unchanged.
        validateScopeEntries(userId, resourceType, safeEntries);

        // Only rows for this user and resource type are removed; the user's entries for the other
        // types stay as they are.
        principalScopeEntryRepo.deleteByPrincipalAndResourceType(DoraPrincipalType.USER, userId, resourceType);
        for (DoraScopeEntryDTO entryDTO : safeEntries) {
            DoraPrincipalScopeEntryEntity entity = new DoraPrincipalScopeEntryEntity();
            entity.setId(UUID.randomUUID().toString());
            // Principal and resource type come from the method arguments, not the DTO, whose
            // optional fields only had to match them.
            entity.setPrincipalType(DoraPrincipalType.USER);
            entity.setPrincipalId(userId);
            entity.setResourceType(resourceType);
            entity.setScope(entryDTO.getScope());
            entity.setEffect(entryDTO.getEffect());
            principalScopeEntryRepo.save(entity);
        }
    }

    /**
     * Looks up by id first and falls back to role code only when the id is null or unknown. A
     * match keeps its code and type, takes only name, description and enabled flag from the DTO,
     * and throws if BUILTIN. Otherwise a new CUSTOM role is built, reusing the DTO id when given.
     * Example: DTO id null with code analyst matching a stored custom role updates that role's
     * name in place.
     */
    private DoraRoleEntity resolveRoleEntityForSave(DoraRoleDTO roleDTO) {
        DoraRoleEntity existing = null;
        if (roleDTO.getId() != null) {
            existing = roleRepo.findById(roleDTO.getId()).orElse(null);
        }
        if (existing == null && roleDTO.getRoleCode() != null) {
            existing = roleRepo.findByCode(roleDTO.getRoleCode()).orElse(null);
        }
        if (existing != null) {
            validateMutableRole(existing);
            existing.setRoleName(roleDTO.getRoleName());
            existing.setDescription(roleDTO.getDescription());
            existing.setEnabled(roleDTO.isEnabled());
            return existing;
        }

        DoraRoleEntity entity = new DoraRoleEntity();
        entity.setId(roleDTO.getId() != null ? roleDTO.getId() : UUID.randomUUID().toString());
        entity.setRoleCode(roleDTO.getRoleCode());
        entity.setRoleName(roleDTO.getRoleName());
        entity.setDescription(roleDTO.getDescription());
        entity.setRoleType(DoraRoleType.CUSTOM);
        entity.setEnabled(roleDTO.isEnabled());
        return entity;
    }

    /**
     * Throws with the missing id in the message when findById returns empty.
     */
    private DoraRoleEntity requireRole(String roleId) {
        return roleRepo.findById(roleId)
                .orElseThrow(() -> new IllegalArgumentException("Role not found: " + roleId));
    }

    /**
     * Counts results against distinct ids, so any unknown id fails the whole request: three ids
     * with two roles found throws Some roles not found.
     */
    private List<DoraRoleEntity> requireRoles(List<String> roleIds) {
        List<String> ids = distinctNonBlank(roleIds, "Role ids cannot be empty");
        List<DoraRoleEntity> roles = roleRepo.findByIds(ids);
        if (roles.size() != ids.size()) {
            throw new IllegalArgumentException("Some roles not found");
        }
        return roles;
    }

    /**
     * Same count check as requireRoles: ids a, b and c with only a and b stored throws Some
     * permissions not found.
     */
    private List<DoraPermissionEntity> requirePermissions(List<String> permissionIds) {
        List<String> ids = distinctNonBlank(permissionIds, "Permission ids cannot be empty");
        List<DoraPermissionEntity> permissions = permissionRepo.findByIds(ids);
        if (permissions.size() != ids.size()) {
            throw new IllegalArgumentException("Some permissions not found");
        }
        return permissions;
    }

    /**
     * The role type may be omitted; only an explicit non-CUSTOM type is refused. The DTO's type is
     * never copied, since resolveRoleEntityForSave keeps an existing role's type and forces CUSTOM
     * for new ones.
     */
    private void validateRole(DoraRoleDTO roleDTO) {
        if (roleDTO == null) {
            throw new IllegalArgumentException("Role config cannot be null");
        }
        if (isBlank(roleDTO.getRoleCode()) || isBlank(roleDTO.getRoleName())) {
            throw new IllegalArgumentException("Role code or role name cannot be empty");
        }
        if (roleDTO.getRoleType() != null && roleDTO.getRoleType() != DoraRoleType.CUSTOM) {
            throw new IllegalArgumentException("Only custom role is mutable in stage 2");
        }
    }

    /**
     * Only BUILTIN is blocked; any other role type, including null, counts as mutable.
     */
    private void validateMutableRole(DoraRoleEntity roleEntity) {
        if (roleEntity.getRoleType() == DoraRoleType.BUILTIN) {
            throw new IllegalArgumentException("Builtin role is read only: " + roleEntity.getRoleCode());
        }
    }

    private void validateUserId(String userId) {
        if (isBlank(userId)) {
            throw new IllegalArgumentException("User id cannot be empty");
        }
    }

    /**
     * Matches names in DEVELOPER_PERMISSION_RESOURCE_TYPES exactly, so a different case or
     * surrounding spaces make a type unsupported.
     */
    private void validateResourceType(String resourceType) {
        if (isBlank(resourceType)) {
            throw new IllegalArgumentException("Resource type cannot be empty");
        }
        if (!DEVELOPER_PERMISSION_RESOURCE_TYPES.contains(resourceType)) {
            throw new IllegalArgumentException("Unsupported resource type: " + resourceType);
        }
    }

    /**
     * Each entry needs a non-blank USER principal and an effect. The signature is type plus id, so
     * the same user twice fails even with different effects: u1 ALLOW then u1 DENY both give
     * USER:u1, and the second throws. SELECTED needs at least one entry.
     */
    private void validateReachability(DoraAgentReachabilityRuleDTO ruleDTO) {
        if (ruleDTO == null || isBlank(ruleDTO.getAgentId()) || ruleDTO.getBaseMode() == null) {
            throw new IllegalArgumentException("Invalid agent reachability config");
        }

        Set<String> signatures = new HashSet<>();
        for (DoraAgentReachabilityEntryDTO entry : safeList(ruleDTO.getEntries())) {
            if (entry == null || isBlank(entry.getPrincipalId()) || entry.getEffect() == null) {
                throw new IllegalArgumentException("Invalid agent reachability entry");
            }
            if (entry.getPrincipalType() == null || entry.getPrincipalType() != DoraPrincipalType.USER) {
                throw new IllegalArgumentException("Stage 2 only supports USER reachability entry");
            }
            String signature = entry.getPrincipalType().name() + ":" + entry.getPrincipalId();
            if (!signatures.add(signature)) {
                throw new IllegalArgumentException("Duplicated reachability entry: " + signature);
            }
        }

        if (ruleDTO.getBaseMode() == DoraAgentReachabilityBaseMode.SELECTED && safeList(ruleDTO.getEntries()).isEmpty()) {
            throw new IllegalArgumentException("SELECTED reachability requires at least one entry");
        }
    }

    /**
     * Each DTO's principal type, principal id and resource type may be null, but when set must
     * equal USER, the target user and the target type. Duplicates are detected by scope name alone
     * because all entries share one type, so a request holds at most one entry per scope;
     * agent_monitor and open_center accept SELF only, hence at most one entry.
     */
    private void validateScopeEntries(String userId, String resourceType, List<DoraScopeEntryDTO> entries) {
        Set<String> signatures = new HashSet<>();
        for (DoraScopeEntryDTO entry : entries) {
            if (entry == null || entry.getScope() == null || entry.getEffect() == null) {
                throw new IllegalArgumentException("Invalid scope entry payload");
            }
            if (entry.getPrincipalType() != null && entry.getPrincipalType() != DoraPrincipalType.USER) {
                throw new IllegalArgumentException("Stage 2 only supports USER scope entry");
            }
            if (entry.getPrincipalId() != null && !userId.equals(entry.getPrincipalId())) {
                throw new IllegalArgumentException("Scope entry principal mismatch");
            }
            if (entry.getResourceType() != null && !resourceType.equals(entry.getResourceType())) {
                throw new IllegalArgumentException("Scope entry resource type mismatch");
            }
            if (SELF_ONLY_RESOURCE_TYPES.contains(resourceType) && entry.getScope() != DoraResourceScope.SELF) {
                throw new IllegalArgumentException("Resource only supports SELF scope: " + resourceType);
            }
            String signature = entry.getScope().name();
            if (!signatures.add(signature)) {
                throw new IllegalArgumentException("Duplicated scope entry: " + signature);
            }
        }
    }

    /**
     * Rejects a null or empty list and any blank id with the caller's message, and any repeated id
     * with its own message. The ids come back from a HashSet, so their order need not match the
     * request; callers use them only for lookups and counts.
     */
    private List<String> distinctNonBlank(List<String> ids, String emptyMessage) {
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException(emptyMessage);
        }
        Set<String> normalized = new HashSet<>();
        for (String id : ids) {
            if (isBlank(id)) {
                throw new IllegalArgumentException(emptyMessage);
            }
            if (!normalized.add(id)) {
                throw new IllegalArgumentException("Duplicated id in request: " + id);
            }
        }
        return new ArrayList<>(normalized);
    }

    /**
     * Trims before checking, so whitespace-only strings count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Asks the authorization service about each DoraPermissionCode separately; with a single code,
     * the AND strategy means just that code must be held. One check runs per enum value, and the
     * result is an unordered set.
     */
    private Set<DoraPermissionCode> listEffectivePermissions(UserAuthority userAuthority) {
        Set<DoraPermissionCode> permissions = new HashSet<>();
        for (DoraPermissionCode permissionCode : DoraPermissionCode.values()) {
            if (authorizationService.hasPermission(userAuthority, new DoraPermissionCode[]{permissionCode}, DoraPermissionStrategy.AND)) {
                permissions.add(permissionCode);
            }
        }
        return permissions;
    }

    /**
     * Goes from enabled bindings to role ids, then keeps codes only of roles that are themselves
     * enabled and have a non-empty code. The result is distinct and sorted, so two bindings to one
     * role, or two roles sharing a code, yield that code once.
     */
    private List<String> listCurrentUserRoleCodes(String userId) {
        List<DoraPrincipalRoleBindingEntity> bindings = principalRoleBindingRepo.listEnabledByPrincipal(
                DoraPrincipalType.USER,
                userId
        );
        if (bindings == null || bindings.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> roleIds = bindings.stream()
                .map(DoraPrincipalRoleBindingEntity::getRoleId)
                .distinct()
                .collect(Collectors.toList());
        return roleRepo.findByIds(roleIds).stream()
                .filter(DoraRoleEntity::isEnabled)
                .map(DoraRoleEntity::getRoleCode)
                .filter(roleCode -> !StringUtils.isEmpty(roleCode))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * A type is listed when its normalized entries contain any ALLOW. Because a missing SELF entry
     * defaults to ALLOW, a user with no stored entries gets all seven types, sorted as agent,
     * agent_monitor, data, knowledge, model, open_center, skill. A type drops out only when SELF
     * is stored with a non-ALLOW effect and no PUBLIC ALLOW exists.
     */
    private List<String> listCurrentUserScopeResourceTypes(String userId) {
        List<DoraPrincipalScopeEntryEntity> entries = principalScopeEntryRepo
                .listByPrincipal(DoraPrincipalType.USER, userId);
        return DEVELOPER_PERMISSION_RESOURCE_TYPES.stream()
                .filter(resourceType -> hasAnyAllowedScope(resourceType, entries))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Unlike getUserScopePermissionDetail, every item is filled with defaults, so each type has a
     * SELF entry and each public-configurable type also has a PUBLIC entry.
     */
    private List<DoraDeveloperPermissionConfigDTO> buildCurrentUserScopeItems(String userId) {
        List<DoraPrincipalScopeEntryEntity> entries = principalScopeEntryRepo
                .listByPrincipal(DoraPrincipalType.USER, userId);
        return DEVELOPER_PERMISSION_RESOURCE_TYPES.stream()
                .map(resourceType -> DoraDeveloperPermissionConfigDTO.builder()
                        .resourceType(resourceType)
                        .entries(buildNormalizedScopeEntries(resourceType, entries))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Returns true at the first ALLOW among the normalized entries; null elements are ignored.
     */
    private boolean hasAnyAllowedScope(String resourceType, List<DoraPrincipalScopeEntryEntity> entries) {
        List<DoraScopeEntryDTO> scopeEntries = buildNormalizedScopeEntries(resourceType, entries);
        if (scopeEntries.isEmpty()) {
            return false;
        }
        for (DoraScopeEntryDTO entry : scopeEntries) {
            if (entry != null && entry.getEffect() == DoraAuthEffect.ALLOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an immutable empty list for null, so callers may iterate the result but must not add
     * to it.
     */
    private <T> List<T> safeList(List<T> items) {
        return items == null ? Collections.emptyList() : items;
    }

    /**
     * Emits SELF when a stored entry exists, then PUBLIC only for public-configurable types with a
     * stored entry; nothing is defaulted, so a type with no stored rows yields an empty entry
     * list.
     */
    private DoraDeveloperPermissionConfigDTO toDeveloperPermissionConfig(String resourceType,
                                                                         List<DoraPrincipalScopeEntryEntity> entries) {
        List<DoraScopeEntryDTO> scopeEntries = new ArrayList<>();
        DoraAuthEffect selfEffect = findScopeEffect(entries, resourceType, DoraResourceScope.SELF);
        if (selfEffect != null) {
            scopeEntries.add(DoraScopeEntryDTO.builder()
                    .resourceType(resourceType)
                    .scope(DoraResourceScope.SELF)
                    .effect(selfEffect)
                    .build());
        }
        if (PUBLIC_CONFIGURABLE_RESOURCE_TYPES.contains(resourceType)) {
            DoraAuthEffect publicEffect = findScopeEffect(entries, resourceType, DoraResourceScope.PUBLIC);
            if (publicEffect != null) {
                scopeEntries.add(DoraScopeEntryDTO.builder()
                        .resourceType(resourceType)
                        .scope(DoraResourceScope.PUBLIC)
                        .effect(publicEffect)
                        .build());
            }
        }

        return DoraDeveloperPermissionConfigDTO.builder()
                .resourceType(resourceType)
                .entries(scopeEntries)
                .build();
    }

    /**
     * Always emits SELF, defaulting to ALLOW, and for public-configurable types also PUBLIC,
     * defaulting to DENY. Example: skill with only a stored PUBLIC ALLOW gives SELF ALLOW and
     * PUBLIC ALLOW; model with no rows gives SELF ALLOW and PUBLIC DENY.
     */
    private List<DoraScopeEntryDTO> buildNormalizedScopeEntries(String resourceType,
                                                                List<DoraPrincipalScopeEntryEntity> entries) {
        List<DoraScopeEntryDTO> scopeEntries = new ArrayList<>();
        DoraAuthEffect selfEffect = findScopeEffect(entries, resourceType, DoraResourceScope.SELF);
        scopeEntries.add(DoraScopeEntryDTO.builder()
                .resourceType(resourceType)
                .scope(DoraResourceScope.SELF)
                .effect(selfEffect == null ? DoraAuthEffect.ALLOW : selfEffect)
                .build());

        if (PUBLIC_CONFIGURABLE_RESOURCE_TYPES.contains(resourceType)) {
            DoraAuthEffect publicEffect = findScopeEffect(entries, resourceType, DoraResourceScope.PUBLIC);
            scopeEntries.add(DoraScopeEntryDTO.builder()
                    .resourceType(resourceType)
                    .scope(DoraResourceScope.PUBLIC)
                    .effect(publicEffect == null ? DoraAuthEffect.DENY : publicEffect)
                    .build());
        }
        return scopeEntries;
    }

    /**
     * Writes a USER principal with a fresh UUID through saveOrUpdateByAgentAndPrincipal; every
     * single-user reachability write in updateUserAgentReachability goes through here.
     */
    private void saveReachabilityEntry(String userId, String agentId, DoraAuthEffect effect) {
        DoraAgentReachabilityEntryEntity entity = new DoraAgentReachabilityEntryEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setAgentId(agentId);
        entity.setPrincipalType(DoraPrincipalType.USER);
        entity.setPrincipalId(userId);
        entity.setEffect(effect);
        agentReachabilityEntryRepo.saveOrUpdateByAgentAndPrincipal(entity);
    }

    /**
     * Returns the effect of the first entry matching both resource type and scope, or null when
     * none matches, so a later duplicate row for the same pair is never seen. The list must not be
     * null, but null elements are skipped.
     */
    private DoraAuthEffect findScopeEffect(List<DoraPrincipalScopeEntryEntity> entries,
                                           String resourceType,
                                           DoraResourceScope scope) {
        for (DoraPrincipalScopeEntryEntity entry : entries) {
            if (entry == null) {
                continue;
            }
            if (!resourceType.equals(entry.getResourceType())) {
                continue;
            }
            if (entry.getScope() != scope) {
                continue;
            }
            return entry.getEffect();
        }
        return null;
    }
}
