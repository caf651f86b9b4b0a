/*
 * Enforces per-user access to knowledge spaces on top of the knowledge hub provider, which stores
 * and lists them. Scope strings go through DoraResourceScope.parser. Access then rests on two
 * grants, PUBLIC and SELF, which hasKnowledgeScopePermission reads from the auth query service,
 * and admins get both without a lookup. Reads filter provider.getAllSpaces and mark each returned
 * bean editable or not. Writes check permission against the stored record. On update, the stored
 * scope and creator are copied back, so a caller cannot change them. Modifying a public space
 * needs the PUBLIC grant; a self space needs the SELF grant and a matching creator id.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubManagedService;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubProvider;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineKnowledgeHubManagedService implements KnowledgeHubManagedService {
    /**
     * Resource type key under which the auth query service lists knowledge scope grants.
     */
    private static final String KNOWLEDGE_RESOURCE_TYPE = "knowledge";
    /**
     * Scopes are compared as enum names, so stored and queried scope strings pass through
     * normalizeScope before any comparison.
     */
    private static final String KNOWLEDGE_SCOPE_PUBLIC = DoraResourceScope.PUBLIC.name();
    private static final String KNOWLEDGE_SCOPE_SELF = DoraResourceScope.SELF.name();

    /**
     * Both collaborators are fetched from ConversationContext once, when the instance is
     * constructed, not on each call.
     */
    private final KnowledgeHubProvider provider = ConversationContext.getBean(FineKnowledgeHubProvider.class);
    private final DoraAuthQueryService authQueryService = ConversationContext.getBean(DoraAuthQueryService.class);

    @Override
    public List<KnowledgeBaseBean> queryKnowledgeSpacesByScope(String scope, UserAuthority userAuthority) {
        String normalizedScope = normalizeScope(scope);
        boolean hasSelfPermission = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.SELF);
        boolean hasPublicPermission = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        // A non-admin asking for SELF needs the SELF grant. Asking for PUBLIC needs either grant,
        // so a SELF grant alone still lists public spaces. A refusal returns an empty list rather
        // than throwing.
        if (!UserAuthorityUtil.isAdmin(userAuthority)) {
            if (KNOWLEDGE_SCOPE_SELF.equals(normalizedScope) && !hasSelfPermission) {
                FineLoggerFactory.getLogger().debug("no permission to query self knowledge");
                return Collections.emptyList();
            }
            if (KNOWLEDGE_SCOPE_PUBLIC.equals(normalizedScope) && !hasSelfPermission
                    && !hasPublicPermission) {
                FineLoggerFactory.getLogger().debug("no permission to query public knowledge");
                return Collections.emptyList();
            }
        }
        // Admins skip the grant checks but not the visibility filter, so a SELF query still
        // returns only spaces the caller created. Each kept bean is changed in place to hold a
        // normalized scope and an editable flag.
        return provider.getAllSpaces().stream()
                .filter(bean -> isVisibleSpace(bean, normalizedScope, userAuthority))
                .map(bean -> fillKnowledgePermissionFlags(bean, userAuthority))
                .collect(Collectors.toList());
    }

    @Override
    public List<KnowledgeBaseBean> queryAvailableKnowledgeSpaces(UserAuthority userAuthority) {
        // Insertion order puts public spaces first. An id seen in both lists keeps its first
        // position, but the SELF-query bean replaces the stored value.
        Map<String, KnowledgeBaseBean> merged = new LinkedHashMap<>();
        appendVisibleSpaces(merged, queryKnowledgeSpacesByScope(KNOWLEDGE_SCOPE_PUBLIC, userAuthority));
        appendVisibleSpaces(merged, queryKnowledgeSpacesByScope(KNOWLEDGE_SCOPE_SELF, userAuthority));
        return new ArrayList<>(merged.values());
    }

    /**
     * A null list, null beans and beans with blank ids are skipped, so none of them reach the
     * merged result.
     */
    private void appendVisibleSpaces(Map<String, KnowledgeBaseBean> merged, List<KnowledgeBaseBean> spaces) {
        if (spaces == null) {
            return;
        }
        for (KnowledgeBaseBean bean : spaces) {
            if (bean == null || StringUtils.isBlank(bean.getId())) {
                continue;
            }
            merged.put(bean.getId(), bean);
        }
    }

    @Override
    public String createManagedKnowledgeSpace(KnowledgeBaseBean bean, UserAuthority userAuthority) {
        // The scope permission check runs before the null test on the bean.
        String normalizedScope = normalizeScope(bean == null ? null : bean.getScope());
        requireKnowledgeScopeCreatePermission(userAuthority, normalizedScope);
        if (bean == null) {
            throw new IllegalArgumentException("Knowledge space cannot be null");
        }
        // A blank id gets a fresh random UUID. A supplied id must not exist yet, so create never
        // overwrites a stored space.
        if (StringUtils.isBlank(bean.getId())) {
            bean.setId(UUID.randomUUID().toString());
        } else if (provider.getSpace(bean.getId()) != null) {
            throw new IllegalArgumentException("Knowledge space already exists: " + bean.getId());
        }
        long now = System.currentTimeMillis();
        // Scope is stored normalized, and the creator is always the caller's user id, or null when
        // there is no authority. A caller-supplied createdAt is kept, while updatedAt is set to
        // the same now.
        bean.setScope(normalizedScope);
        bean.setCreatedBy(userAuthority == null ? null : userAuthority.getUserId());
        if (bean.getCreatedAt() == null) {
            bean.setCreatedAt(now);
        }
        bean.setUpdatedAt(now);
        provider.saveSpace(bean);
        return bean.getId();
    }

    @Override
    public void updateManagedKnowledgeSpace(KnowledgeBaseBean bean, UserAuthority userAuthority) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            throw new IllegalArgumentException("Knowledge space id cannot be empty");
        }
        KnowledgeBaseBean existing = provider.getSpace(bean.getId());
        if (existing == null) {
            throw new IllegalArgumentException("Knowledge space not found: " + bean.getId());
        }
        // Permission is judged on the stored space, not the incoming bean, so a scope change in
        // the request cannot grant rights.
        requireKnowledgeModificationPermission(existing, userAuthority);
        // Scope, creator and creation time come from the stored record, so an update cannot move a
        // space between scopes or change its owner; only updatedAt changes.
        bean.setScope(resolveScope(existing));
        bean.setCreatedBy(existing.getCreatedBy());
        bean.setCreatedAt(existing.getCreatedAt());
        bean.setUpdatedAt(System.currentTimeMillis());
        provider.saveSpace(bean);
    }

    @Override
    public void deleteManagedKnowledgeSpace(String id, UserAuthority userAuthority) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("Knowledge space id cannot be null or empty");
        }
        KnowledgeBaseBean existing = provider.getSpace(id);
        if (existing == null) {
            throw new IllegalArgumentException("Knowledge space not found: " + id);
        }
        // Same rule as update: a public space needs the PUBLIC grant, and a self space needs the
        // SELF grant and a creator match.
        requireKnowledgeModificationPermission(existing, userAuthority);
        provider.removeSpace(id);
    }

    @Override
    public void checkManagedKnowledgeSpacePermission(String id,
                                                     String scope,
                                                     DoraPermissionCode permissionCode,
                                                     UserAuthority userAuthority) {
        String normalizedScope = normalizeScope(scope);
        if (StringUtils.isNotBlank(id)) {
            KnowledgeBaseBean existing = provider.getSpace(id);
            if (existing == null) {
                throw new IllegalArgumentException("Knowledge space not found: " + id);
            }
            // When an id is given, the stored space's scope replaces the scope argument.
            normalizedScope = resolveScope(existing);
            // This private-read test runs before any admin check, so it applies to admins too.
            // Example: user u2 reading a SELF space created by u1 is rejected here.
            if (permissionCode == DoraPermissionCode.KNOWLEDGE_MANAGE_READ
                    && KNOWLEDGE_SCOPE_SELF.equals(normalizedScope)
                    && (userAuthority == null || userAuthority.getUserId() == null
                    || !userAuthority.getUserId().equals(existing.getCreatedBy()))) {
                throw new SecurityException("No permission to read others' private knowledge space");
            }
            // EDIT and DELETE on an existing space use the modification rule and end the check
            // there.
            if (permissionCode == DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT
                    || permissionCode == DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE) {
                requireKnowledgeModificationPermission(existing, userAuthority);
                return;
            }
        }
        // CREATE is judged by scope alone: PUBLIC needs the PUBLIC grant, and any other scope
        // needs the SELF grant.
        if (permissionCode == DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE) {
            requireKnowledgeScopeCreatePermission(userAuthority, normalizedScope);
            return;
        }
        // READ also needs the scope-level grant: either grant for PUBLIC, and SELF for any other
        // scope.
        if (permissionCode == DoraPermissionCode.KNOWLEDGE_MANAGE_READ
                && !canReadKnowledgeScope(userAuthority, normalizedScope)) {
            throw new SecurityException("No permission to read knowledge scope: " + normalizedScope);
        }
    }

    @Override
    public KnowledgeBaseBean getReadableManagedKnowledgeSpace(String id, UserAuthority userAuthority) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("Knowledge space id cannot be empty");
        }
        KnowledgeBaseBean existing = provider.getSpace(id);
        if (existing == null) {
            throw new IllegalArgumentException("Knowledge space not found: " + id);
        }
        // The existence test above is repeated inside this call. A null scope is passed because a
        // non-blank id makes the stored scope win.
        checkManagedKnowledgeSpacePermission(id, null, DoraPermissionCode.KNOWLEDGE_MANAGE_READ, userAuthority);
        return fillKnowledgePermissionFlags(existing, userAuthority);
    }

    private KnowledgeBaseBean fillKnowledgePermissionFlags(KnowledgeBaseBean bean, UserAuthority userAuthority) {
        if (bean == null) {
            return null;
        }
        String normalizedScope = normalizeScope(bean.getScope());
        // Writes the normalized scope back onto the bean, so callers see the enum name whatever
        // form was stored.
        bean.setScope(normalizedScope);
        boolean editable;
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            editable = true;
        } else if (KNOWLEDGE_SCOPE_PUBLIC.equals(normalizedScope)) {
            editable = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        } else {
            // For a non-public space, editable needs the SELF grant and the caller as creator.
            // Example: with the default SELF grant, u1 sees its own space as editable and u2's as
            // not.
            editable = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.SELF)
                    && userAuthority != null
                    && userAuthority.getUserId() != null
                    && userAuthority.getUserId().equals(bean.getCreatedBy());
        }
        bean.setEditable(editable);
        return bean;
    }

    private boolean isVisibleSpace(KnowledgeBaseBean bean, String queryScope, UserAuthority userAuthority) {
        if (bean == null) {
            return false;
        }
        String normalizedScope = resolveScope(bean);
        // A PUBLIC query keeps only public spaces. Any other query scope keeps only SELF spaces
        // created by the caller, with no admin exception.
        if (KNOWLEDGE_SCOPE_PUBLIC.equals(queryScope)) {
            return KNOWLEDGE_SCOPE_PUBLIC.equals(normalizedScope);
        }
        return KNOWLEDGE_SCOPE_SELF.equals(normalizedScope)
                && bean.getCreatedBy() != null
                && userAuthority != null
                && userAuthority.getUserId() != null
                && userAuthority.getUserId().equals(bean.getCreatedBy());
    }

    private void requireKnowledgeScopeCreatePermission(UserAuthority userAuthority, String scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        // Any scope other than PUBLIC is checked as SELF.
        DoraResourceScope resourceScope = KNOWLEDGE_SCOPE_PUBLIC.equals(scope)
                ? DoraResourceScope.PUBLIC
                : DoraResourceScope.SELF;
        if (!hasKnowledgeScopePermission(userAuthority, resourceScope)) {
            throw new SecurityException("No permission to create knowledge in scope: " + scope);
        }
    }

    private boolean canReadKnowledgeScope(UserAuthority userAuthority, String scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        boolean hasSelfPermission = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.SELF);
        boolean hasPublicPermission = hasKnowledgeScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        if (KNOWLEDGE_SCOPE_PUBLIC.equals(scope)) {
            return hasSelfPermission || hasPublicPermission;
        }
        return hasSelfPermission;
    }

    private void requireKnowledgeModificationPermission(KnowledgeBaseBean bean, UserAuthority userAuthority) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        String normalizedScope = resolveScope(bean);
        if (KNOWLEDGE_SCOPE_PUBLIC.equals(normalizedScope)) {
            if (!hasKnowledgeScopePermission(userAuthority, DoraResourceScope.PUBLIC)) {
                throw new SecurityException("No permission to modify public knowledge space");
            }
            return;
        }
        if (!hasKnowledgeScopePermission(userAuthority, DoraResourceScope.SELF)) {
            throw new SecurityException("No permission to modify my knowledge space");
        }
        // A null authority or user id never matches the creator, so this ends in the final
        // SecurityException.
        if (userAuthority != null && userAuthority.getUserId() != null
                && userAuthority.getUserId().equals(bean.getCreatedBy())) {
            return;
        }
        throw new SecurityException("No permission to modify others' private knowledge space");
    }

    private boolean hasKnowledgeScopePermission(UserAuthority userAuthority, DoraResourceScope scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        // With no user id there is nothing to look up, so both scopes are denied.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return false;
        }
        List<DoraPrincipalScopeEntryEntity> entries = authQueryService.listScopeEntriesForUser(
                userAuthority.getUserId(),
                KNOWLEDGE_RESOURCE_TYPE
        );
        // The first entry for the requested scope decides, by whether its effect is ALLOW; later
        // entries for that scope are ignored. Example: entries [SELF DENY, SELF ALLOW] deny SELF.
        for (DoraPrincipalScopeEntryEntity entry : entries) {
            if (entry != null && entry.getScope() == scope) {
                return entry.getEffect() == DoraAuthEffect.ALLOW;
            }
        }
        // With no matching entry, SELF defaults to allowed and every other scope to denied, so
        // users manage their own spaces unless explicitly denied.
        return scope == DoraResourceScope.SELF;
    }

    private String normalizeScope(String scope) {
        // The enum name returned here is the canonical string that every scope comparison in this
        // class uses.
        return DoraResourceScope.parser(scope).name();
    }

    private String resolveScope(KnowledgeBaseBean bean) {
        // A null bean is treated as a null scope instead of failing.
        return normalizeScope(bean == null ? null : bean.getScope());
    }
}
