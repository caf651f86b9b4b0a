/*
 * Manages stored report-server connection records through a repository taken from
 * ConversationContext when the service is built. Create and update both run validate first, then
 * check the name against findByName before saving. Create gives the record a fresh random UUID as
 * its id. Update copies only the name, base URL and CSP hint onto the stored record. The overloads
 * that take a UserAuthority run requireAdmin and then delegate to the unchecked versions. Delete
 * looks the record up first, so it can log that record's name and base URL along with the operator
 * after removal.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

@AutoBind
public class FineFRConnectionManageService {

    /**
     * Looked up once in the constructor and shared by every method below.
     */
    private final FRConnectionRepo repo;

    public FineFRConnectionManageService() {
        this.repo = ConversationContext.getBean(FRConnectionRepo.class);
    }

    /**
     * Any id already on the entity is overwritten with a random UUID, and the same instance is
     * saved and returned. Invalid input or a taken name throws IllegalArgumentException before
     * anything is saved.
     */
    public FRConnectionEntity createConnection(FRConnectionEntity entity) {
        validate(entity);
        // Name uniqueness is checked against an exact match from findByName.
        Optional<FRConnectionEntity> existing = repo.findByName(entity.getName());
        if (existing.isPresent()) {
            throw new IllegalArgumentException("connection name already exists: " + entity.getName());
        }
        entity.setId(UUID.randomUUID().toString());
        repo.save(entity);
        return entity;
    }

    public List<FRConnectionEntity> listConnections() {
        return repo.findAll();
    }

    /**
     * The whole patch is validated, so name and base URL must be sent even when unchanged. Fields
     * other than name, baseUrl and cspHint keep their stored values.
     */
    public FRConnectionEntity updateConnection(String id, FRConnectionEntity patch) {
        validate(patch);
        FRConnectionEntity existing = repo.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("connection not found: " + id));
        Optional<FRConnectionEntity> sameName = repo.findByName(patch.getName());
        // A name match on the record being updated is allowed. For example, updating record A with
        // A's own name finds A and continues, while a name held by record B throws.
        if (sameName.isPresent() && !id.equals(sameName.get().getId())) {
            throw new IllegalArgumentException("connection name already exists: " + patch.getName());
        }
        existing.setName(patch.getName());
        existing.setBaseUrl(patch.getBaseUrl());
        existing.setCspHint(patch.getCspHint());
        repo.save(existing);
        return existing;
    }

    /**
     * Admin check comes first, so a non-admin never reaches validation or the repository.
     */
    public FRConnectionEntity createConnection(UserAuthority admin, FRConnectionEntity entity) {
        requireAdmin(admin);
        return createConnection(entity);
    }

    public List<FRConnectionEntity> listConnections(UserAuthority admin) {
        requireAdmin(admin);
        return listConnections();
    }

    public FRConnectionEntity updateConnection(UserAuthority admin, String id, FRConnectionEntity patch) {
        requireAdmin(admin);
        return updateConnection(id, patch);
    }

    /**
     * A null authority is reported as a bad argument and a non-admin as an illegal state, so the
     * two refusals surface as different exception types.
     */
    private static void requireAdmin(UserAuthority userAuthority) {
        if (userAuthority == null) {
            throw new IllegalArgumentException("user authority required");
        }
        if (!UserAuthorityUtil.isAdmin(userAuthority)) {
            throw new IllegalStateException("admin privilege required");
        }
    }

    /**
     * The lookup runs before the delete, so an unknown id throws instead of silently doing
     * nothing. It also keeps the removed record's name and URL available for the log line. The
     * operator may be null.
     */
    public void deleteConnection(UserAuthority operator, String id) {
        FRConnectionEntity existing = repo.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("connection not found: " + id));
        repo.deleteById(id);
        FineLoggerFactory.getLogger().info(
                "delete FR connection: id={}, name={}, baseUrl={}, operator={}",
                id, existing.getName(), existing.getBaseUrl(), describeOperator(operator));
    }

    /**
     * Gives name(id) when a user name is present and otherwise the bare user id. For example, name
     * N and id 7 give "N(7)", and a null operator gives "unknown".
     */
    private static String describeOperator(UserAuthority operator) {
        if (operator == null) {
            return "unknown";
        }
        String name = operator.getUserName();
        return StringUtils.isNotBlank(name) ? name + "(" + operator.getUserId() + ")" : operator.getUserId();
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
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new IllegalArgumentException("baseUrl must start with http:// or https://");
        }
    }
}
