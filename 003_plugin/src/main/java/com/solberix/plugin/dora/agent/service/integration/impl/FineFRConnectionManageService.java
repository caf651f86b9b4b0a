/*
 * Provides admin-only create, list, update and delete for connection records held in
 * FRConnectionRepo. Every public method calls requireAdmin first, and the writing ones then run
 * validate, so a caller without admin rights fails before any repository read. Names are kept
 * unique by looking them up before each save. Ids are random UUIDs assigned at creation.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * FR 连接元数据维护服务（admin-only，CRUD 管理 FR 连接配置）。
 *
 */
@AutoBind
public class FineFRConnectionManageService {

    private final FRConnectionRepo repo = ConversationContext.getBean(FRConnectionRepo.class);

    public FRConnectionEntity createConnection(UserAuthority admin, FRConnectionEntity entity) {
        requireAdmin(admin);
        validate(entity);
        Optional<FRConnectionEntity> existing = repo.findByName(entity.getName());
        if (existing.isPresent()) {
            throw new IllegalArgumentException("connection name already exists: " + entity.getName());
        }
        // Any id already on the incoming entity is overwritten, so callers cannot choose ids.
        entity.setId(UUID.randomUUID().toString());
        repo.save(entity);
        return entity;
    }

    public List<FRConnectionEntity> listConnections(UserAuthority admin) {
        requireAdmin(admin);
        return repo.findAll();
    }

    public FRConnectionEntity updateConnection(UserAuthority admin, String id, FRConnectionEntity patch) {
        requireAdmin(admin);
        validate(patch);
        FRConnectionEntity existing = repo.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("connection not found: " + id));
        Optional<FRConnectionEntity> sameName = repo.findByName(patch.getName());
        // A name match is allowed when it belongs to the record being updated, so saving a record
        // under its own current name passes.
        if (sameName.isPresent() && !id.equals(sameName.get().getId())) {
            throw new IllegalArgumentException("connection name already exists: " + patch.getName());
        }
        // Only name, baseUrl and cspHint are copied from the patch; other fields of the stored
        // record keep their values.
        existing.setName(patch.getName());
        existing.setBaseUrl(patch.getBaseUrl());
        existing.setCspHint(patch.getCspHint());
        repo.save(existing);
        return existing;
    }

    public void deleteConnection(UserAuthority admin, String id) {
        requireAdmin(admin);
        // Existence is checked first so an unknown id raises IllegalArgumentException rather than
        // reaching deleteById.
        if (!repo.findById(id).isPresent()) {
            throw new IllegalArgumentException("connection not found: " + id);
        }
        repo.deleteById(id);
    }

    private static void requireAdmin(UserAuthority userAuthority) {
        // A null authority is an argument error, while a non-admin one is a state error, so
        // callers can tell the two cases apart by exception type.
        if (userAuthority == null) {
            throw new IllegalArgumentException("user authority required");
        }
        if (!UserAuthorityUtil.isAdmin(userAuthority)) {
            throw new IllegalStateException("admin privilege required");
        }
    }

    private static void validate(FRConnectionEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity required");
        }
        if (StringUtils.isBlank(entity.getName())) {
            throw new IllegalArgumentException("name required");
        }
        if (StringUtils.isBlank(entity.getBaseUrl())) {
            throw new IllegalArgumentException("baseUrl required");
        }
        String url = entity.getBaseUrl().trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("baseUrl must start with http:// or https://");
        }
    }
}
