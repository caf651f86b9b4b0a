/*
 * Stores and manages LLM connection configurations, and decides which users may see, create, edit
 * or delete each one based on the record's scope and creator. Raw persistence (save, delete,
 * reference cleanup) sits underneath a managed layer. The managed layer first checks permissions,
 * then fixes the scope and creator on the bean and delegates to the raw methods. Scope strings are
 * always passed through normalizeScope and compared against the enum names held in the constants.
 * Per-user scope permissions come from the auth query service, with a default that allows SELF but
 * not PUBLIC.
 */
package com.solberix.plugin.dora.agent.service.llm.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import com.solberix.plugin.dora.agent.repository.LLMConfigRepo;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineLLMConfigService implements LLMConfigService {
    /**
     * Resource type passed to the auth query service, so only scope entries for models are
     * considered.
     */
    private static final String MODEL_RESOURCE_TYPE = "model";
    /**
     * Scope constants are enum names, so they can be compared directly with normalizeScope results
     * using equals.
     */
    private static final String MODEL_SCOPE_PUBLIC = DoraResourceScope.PUBLIC.name();
    private static final String MODEL_SCOPE_SELF = DoraResourceScope.SELF.name();

    /**
     * Collaborators are looked up once, when the service instance is constructed, rather than on
     * each call.
     */
    private final LLMConfigRepo llmConfigRepo = ConversationContext.getBean(LLMConfigRepo.class);
    private final AgentRepo agentRepo = ConversationContext.getBean(AgentRepo.class);
    private final DoraAuthQueryService authQueryService = ConversationContext.getBean(DoraAuthQueryService.class);

    /**
     * Returns every stored config with no permission filtering; permission-aware callers use
     * queryLLMConfigsByScope instead.
     */
    @Override
    public List<LLMConfigBean> getAllLLMConfigs() {
        List<LLMConfigEntity> entities = llmConfigRepo.findAll();
        return entities.stream()
                .map(LLMConfigBean::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public LLMConfigBean getLLMConfigById(String id) {
        LLMConfigEntity llmConfigEntity = llmConfigRepo.findById(id);

        return LLMConfigBean.fromEntity(llmConfigEntity);
    }

    /**
     * Upsert with validation; the managed create and update methods call this only after their
     * permission checks.
     */
    @Override
    public void saveLLMConfig(LLMConfigBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("LLM config cannot be null");
        }
        if (StringUtils.isBlank(bean.getProtocol())) {
            throw new IllegalArgumentException("Protocol cannot be empty");
        }
        if (StringUtils.isBlank(bean.getName())) {
            throw new IllegalArgumentException("LLM name cannot be empty");
        }
        if (StringUtils.isBlank(bean.getApiKey())) {
            throw new IllegalArgumentException("API Key cannot be empty");
        }
        if (StringUtils.isBlank(bean.getEndPoint())) {
            throw new IllegalArgumentException("API endpoint cannot be empty");
        }
        // A null token count is accepted, but zero or a negative value is rejected before anything
        // is written.
        validateContextWindowTokens(bean.getContextWindowTokens());

        long now = System.currentTimeMillis();
        LLMConfigEntity entity;
        // A blank id means a new record; the generated UUID is written back to the bean so
        // createManagedLLMConfig can return it.
        if (StringUtils.isBlank(bean.getId())) {
            entity = new LLMConfigEntity();
            bean.setId(UUID.randomUUID().toString());
            entity.setId(bean.getId());
            entity.setCreatedAt(now);
        } else {
            entity = llmConfigRepo.findById(bean.getId());
            // An unknown non-blank id creates a new record under the caller-supplied id, instead
            // of failing.
            if (entity == null) {
                entity = new LLMConfigEntity();
                entity.setId(bean.getId());
                entity.setCreatedAt(now);
            }
        }
        // updatedAt is refreshed on every save, while createdAt is set only when the record is
        // new.
        entity.setUpdatedAt(now);

        entity.setProvider(bean.getProtocol());
        entity.setName(bean.getName());
        entity.setApiKey(bean.getApiKey());
        entity.setApiEndpoint(bean.getEndPoint());
        entity.setApiVersion(bean.getApiVersion());
        entity.setContextWindowTokens(bean.getContextWindowTokens());
        entity.setScope(normalizeScope(bean.getScope()));
        // createdBy is copied from the bean as-is, so a direct call with a null creator leaves the
        // stored record without an owner.
        entity.setCreatedBy(bean.getCreatedBy());
        llmConfigRepo.save(entity);
    }

    @Override
    public void deleteLLMConfig(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("llm config id cannot be null or empty");
        }

        llmConfigRepo.remove(id);
    }

    @Override
    public boolean isLLMConfigReferenced(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("llm config id cannot be null or empty");
        }

        // Trims the id before looking up agents; any agent bound to the id counts as a reference.
        return !findAgentsReferencingLLMConfig(id.trim()).isEmpty();
    }

    @Override
    public void clearLLMConfigReference(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("llm config id cannot be null or empty");
        }

        // Each referencing agent is detached and saved one at a time, so a failure partway through
        // leaves earlier agents already cleared.
        List<AgentEntity> agents = agentRepo.findByLLMConfigId(id.trim());
        if (agents == null) {
            return;
        }
        for (AgentEntity agent : agents) {
            if (agent == null) {
                continue;
            }
            agent.setLlmConfigId(null);
            agentRepo.save(agent);
            FineLoggerFactory.getLogger().info(
                    "Cleared llmConfigId for agent {}, llmConfigId={}",
                    agent.getId(),
                    id
            );
        }
    }

    /**
     * Filters all configs down to one scope for the caller, then marks each result with whether
     * the caller may edit or delete it.
     */
    @Override
    public List<LLMConfigBean> queryLLMConfigsByScope(String scope, UserAuthority userAuthority) {
        String normalizedScope = normalizeScope(scope);
        boolean hasSelfPermission = hasModelScopePermission(userAuthority, DoraResourceScope.SELF);
        boolean hasPublicPermission = hasModelScopePermission(userAuthority, DoraResourceScope.PUBLIC);

        // The early exits mirror canReadModelScope. For example, a user with no scope entries gets
        // SELF=true by default and PUBLIC=false, so a PUBLIC query still passes because self
        // permission is enough.
        if (!UserAuthorityUtil.isAdmin(userAuthority)) {
            if (MODEL_SCOPE_SELF.equals(normalizedScope) && !hasSelfPermission) {
                FineLoggerFactory.getLogger().debug("no permission to query self model");
                return Collections.emptyList();
            }
            if (MODEL_SCOPE_PUBLIC.equals(normalizedScope) && !hasSelfPermission && !hasPublicPermission) {
                FineLoggerFactory.getLogger().debug("no permission to query self model");
                return Collections.emptyList();
            }
        }

        return llmConfigRepo.findAll().stream()
                .filter(entity -> isVisibleModel(entity, normalizedScope, userAuthority))
                .map(LLMConfigBean::fromEntity)
                .map(bean -> fillModelPermissionFlags(bean, userAuthority))
                .collect(Collectors.toList());
    }

    /**
     * Creates a config, or overwrites an existing one when the bean names an existing id. The
     * caller needs create permission for the requested scope, plus edit permission on the existing
     * record if there is one.
     */
    @Override
    public String createManagedLLMConfig(LLMConfigBean bean, UserAuthority userAuthority) {
        // The create check runs before the null check, so a null bean is checked against whatever
        // scope normalizeScope derives from null.
        String normalizedScope = normalizeScope(bean == null ? null : bean.getScope());
        requireModelScopeCreatePermission(userAuthority, normalizedScope);
        if (bean == null) {
            throw new IllegalArgumentException("LLM config cannot be null");
        }
        if (StringUtils.isNotBlank(bean.getId())) {
            LLMConfigEntity existing = llmConfigRepo.findById(bean.getId());
            if (existing != null) {
                requireModelModificationPermission(existing, userAuthority, DoraPermissionCode.MODEL_MANAGE_EDIT);
            }
        }
        bean.setScope(normalizedScope);
        // Ownership is set to the caller, including when the id points to an existing record.
        bean.setCreatedBy(userAuthority == null ? null : userAuthority.getUserId());
        saveLLMConfig(bean);
        return bean.getId();
    }

    /**
     * Keeps the stored scope and creator, so an update cannot move a model between scopes or
     * change its owner, whatever the bean carries.
     */
    @Override
    public void updateManagedLLMConfig(LLMConfigBean bean, UserAuthority userAuthority) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            throw new IllegalArgumentException("LLM config id cannot be empty");
        }

        LLMConfigEntity existing = llmConfigRepo.findById(bean.getId());
        if (existing == null) {
            throw new IllegalArgumentException("LLM config not found: " + bean.getId());
        }

        requireModelModificationPermission(existing, userAuthority, DoraPermissionCode.MODEL_MANAGE_EDIT);
        bean.setScope(resolveScope(existing));
        bean.setCreatedBy(existing.getCreatedBy());
        saveLLMConfig(bean);
    }

    @Override
    public void deleteManagedLLMConfig(String id, UserAuthority userAuthority) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("llm config id cannot be null or empty");
        }
        LLMConfigEntity existing = llmConfigRepo.findById(id);
        if (existing == null) {
            throw new IllegalArgumentException("LLM config not found: " + id);
        }

        // Agent references are cleared before removal, so no agent is left pointing at a deleted
        // config id.
        requireModelModificationPermission(existing, userAuthority, DoraPermissionCode.MODEL_MANAGE_DELETE);
        clearLLMConfigReference(id);
        deleteLLMConfig(id);
    }

    /**
     * After checking delete permission, returns whether any agent still references the config; it
     * does not by itself decide deletability.
     */
    @Override
    public boolean canDeleteManagedLLMConfig(String id, UserAuthority userAuthority) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("llm config id cannot be null or empty");
        }
        LLMConfigEntity existing = llmConfigRepo.findById(id);
        if (existing == null) {
            throw new IllegalArgumentException("LLM config not found: " + id);
        }

        requireModelModificationPermission(existing, userAuthority, DoraPermissionCode.MODEL_MANAGE_DELETE);
        return isLLMConfigReferenced(id);
    }


    /**
     * Checks permission without performing the action. When an id is given, the stored record's
     * scope replaces the scope argument.
     */
    @Override
    public void checkManagedLLMConfigPermission(
            String id,
            String scope,
            DoraPermissionCode permissionCode,
            UserAuthority userAuthority
    ) {
        String normalizedScope = normalizeScope(scope);
        if (StringUtils.isNotBlank(id)) {
            LLMConfigEntity existing = llmConfigRepo.findById(id);
            if (existing == null) {
                throw new IllegalArgumentException("LLM config not found: " + id);
            }
            normalizedScope = resolveScope(existing);
            // Reading a SELF record requires being its creator, even for users who hold SELF scope
            // permission.
            if (permissionCode == DoraPermissionCode.MODEL_MANAGE_READ
                    && MODEL_SCOPE_SELF.equals(normalizedScope)
                    && (userAuthority == null
                    || userAuthority.getUserId() == null
                    || !userAuthority.getUserId().equals(existing.getCreatedBy()))) {
                throw new SecurityException("No permission to read others' private model");
            }
            // Edit and delete go through the ownership-aware check and return early, so the
            // scope-level checks below apply only to create, read, or a call with no id.
            if (permissionCode == DoraPermissionCode.MODEL_MANAGE_EDIT
                    || permissionCode == DoraPermissionCode.MODEL_MANAGE_DELETE) {
                requireModelModificationPermission(existing, userAuthority, permissionCode);
                return;
            }
        }

        if (permissionCode == DoraPermissionCode.MODEL_MANAGE_CREATE) {
            requireModelScopeCreatePermission(userAuthority, normalizedScope);
            return;
        }
        if (permissionCode == DoraPermissionCode.MODEL_MANAGE_READ
                && !canReadModelScope(userAuthority, normalizedScope)) {
            throw new SecurityException("No permission to read model scope: " + normalizedScope);
        }
    }

    /**
     * Collects display names of referencing agents, falling back to the agent id when the name is
     * null; null agents are skipped.
     */
    private List<String> findAgentsReferencingLLMConfig(String id) {

        List<String> agentNames = new ArrayList<>();

        List<AgentEntity> agents = agentRepo.findByLLMConfigId(id);
        if (agents == null) {
            return agentNames;
        }
        for (AgentEntity agent : agents) {

            if (agent == null) {
                continue;
            }

            String agentName = agent.getName();
            agentNames.add(agentName == null ? agent.getId() : agentName);
        }

        return agentNames;
    }

    /**
     * Normalizes the bean's scope and sets deletable equal to editable. Admins can always edit;
     * public models need PUBLIC permission; anything else needs SELF permission and the caller
     * being the creator.
     */
    private LLMConfigBean fillModelPermissionFlags(LLMConfigBean bean, UserAuthority userAuthority) {
        if (bean == null) {
            return null;
        }

        String normalizedScope = normalizeScope(bean.getScope());
        bean.setScope(normalizedScope);

        boolean editable;
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            editable = true;
        } else if (MODEL_SCOPE_PUBLIC.equals(normalizedScope)) {
            editable = hasModelScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        } else {
            editable = hasModelScopePermission(userAuthority, DoraResourceScope.SELF)
                    && userAuthority != null
                    && userAuthority.getUserId() != null
                    && userAuthority.getUserId().equals(bean.getCreatedBy());
        }

        bean.setEditable(editable);
        bean.setDeletable(editable);
        return bean;
    }

    /**
     * A PUBLIC request matches only public records. Any other requested scope matches only SELF
     * records whose creator equals the caller's user id, so other users' private models are never
     * listed.
     */
    private boolean isVisibleModel(LLMConfigEntity entity, String scope, UserAuthority userAuthority) {
        String normalizedScope = resolveScope(entity);
        if (MODEL_SCOPE_PUBLIC.equals(scope)) {
            return MODEL_SCOPE_PUBLIC.equals(normalizedScope);
        }
        return MODEL_SCOPE_SELF.equals(normalizedScope)
                && entity.getCreatedBy() != null
                && userAuthority != null
                && userAuthority.getUserId() != null
                && userAuthority.getUserId().equals(entity.getCreatedBy());
    }

    /**
     * Any scope other than PUBLIC is checked as SELF, so creating a private model needs only SELF
     * permission.
     */
    private void requireModelScopeCreatePermission(UserAuthority userAuthority, String scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        DoraResourceScope resourceScope = MODEL_SCOPE_PUBLIC.equals(scope)
                ? DoraResourceScope.PUBLIC
                : DoraResourceScope.SELF;
        if (!hasModelScopePermission(userAuthority, resourceScope)) {
            throw new SecurityException("No permission to create model in scope: " + scope);
        }
    }

    /**
     * Public models are readable with either permission, while private scope requires SELF
     * permission.
     */
    private boolean canReadModelScope(UserAuthority userAuthority, String scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        boolean hasSelfPermission = hasModelScopePermission(userAuthority, DoraResourceScope.SELF);
        boolean hasPublicPermission = hasModelScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        if (MODEL_SCOPE_PUBLIC.equals(scope)) {
            return hasSelfPermission || hasPublicPermission;
        }
        return hasSelfPermission;
    }

    /**
     * Any holder of PUBLIC permission may modify any public model. A private model additionally
     * requires that the caller created it.
     */
    private void requireModelModificationPermission(
            LLMConfigEntity entity,
            UserAuthority userAuthority,
            DoraPermissionCode permissionCode
    ) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        String normalizedScope = resolveScope(entity);
        if (MODEL_SCOPE_PUBLIC.equals(normalizedScope)) {
            if (!hasModelScopePermission(userAuthority, DoraResourceScope.PUBLIC)) {
                throw new SecurityException("No permission to modify public model");
            }
            return;
        }
        if (!hasModelScopePermission(userAuthority, DoraResourceScope.SELF)) {
            throw new SecurityException("No permission to modify my model");
        }
        // A record with a null creator cannot be modified by non-admins, because the equals
        // comparison then always fails.
        if (userAuthority == null
                || userAuthority.getUserId() == null
                || !userAuthority.getUserId().equals(entity.getCreatedBy())) {
            throw new SecurityException("No permission to modify others' private model");
        }
    }

    /**
     * Admins always pass, and callers with no user id always fail. Otherwise, the first scope
     * entry matching the requested scope decides, by whether its effect is ALLOW.
     */
    private boolean hasModelScopePermission(UserAuthority userAuthority, DoraResourceScope scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return false;
        }

        List<DoraPrincipalScopeEntryEntity> entries = authQueryService.listScopeEntriesForUser(
                userAuthority.getUserId(),
                MODEL_RESOURCE_TYPE
        );
        for (DoraPrincipalScopeEntryEntity entry : entries) {
            // Enum identity comparison is used, and only the first matching entry counts, so a
            // later conflicting entry for the same scope is ignored.
            if (entry != null && entry.getScope() == scope) {
                return entry.getEffect() == DoraAuthEffect.ALLOW;
            }
        }
        // without an explicit entry, users may manage their own models but not public ones
        return scope == DoraResourceScope.SELF;
    }

    /**
     * Every scope string, including null, is funneled through the enum parser so that comparisons
     * use canonical enum names.
     */
    private String normalizeScope(String scope) {
        return DoraResourceScope.parser(scope).name();
    }

    private void validateContextWindowTokens(Integer contextWindowTokens) {
        if (contextWindowTokens == null) {
            return;
        }
        if (contextWindowTokens <= 0) {
            throw new IllegalArgumentException("Context window tokens must be a positive integer");
        }
    }

    /**
     * Tolerates a null entity by normalizing a null scope, so callers get a normalized name either
     * way.
     */
    private String resolveScope(LLMConfigEntity entity) {
        return normalizeScope(entity == null ? null : entity.getScope());
    }
}
