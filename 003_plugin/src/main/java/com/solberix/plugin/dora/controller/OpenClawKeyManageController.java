/*
 * Serves REST endpoints that let the logged-in user create, page through, delete one or all of,
 * and list the permissions for their OpenClaw keys. Each handler builds a UserAuthority from the
 * servlet request and runs its work inside aiExceptionHandler.handleException with an error
 * message. The three write endpoints also pass their work through auditLogService.record. Each
 * builds an AuditCommand before the action and fills in the object id, the name and the modified
 * flag from inside the callback. The delete endpoints read the user's current keys first, so the
 * audit entry can carry the key's name and whether anything existed to remove.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyCreateResultDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyQueryDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawKeyManageService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.OpenClawKeyCreateRequest;
import com.solberix.plugin.dora.controller.request.OpenClawKeyQueryRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

@RestController
@RequestMapping(value = "/dora/config/openclaw/key")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class OpenClawKeyManageController {

    /**
     * The beans are looked up from ConversationContext once, when the controller is constructed,
     * not on each request.
     */
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final OpenClawKeyManageService openClawKeyManageService =
            ConversationContext.getBean(OpenClawKeyManageService.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);

    @PostMapping("/create")
    public Response create(@Valid @RequestBody OpenClawKeyCreateRequest request,
                           HttpServletRequest httpRequest) {
        // The lambda's Response is returned as is; errors are handed to aiExceptionHandler along
        // with the message given as the second argument.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The command is built before the key exists, so its objectId is null and its name
            // comes from the request; both are replaced after creation succeeds.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", null,
                    request == null ? null : request.getName(), "CREATE");
            return auditLogService.record(command, () -> {
                // The null check runs inside the record callback, after the command has already
                // been built with a null name for a null request.
                if (request == null) {
                    throw new IllegalArgumentException("OpenClaw key request cannot be null");
                }
                // The permission codes are copied into a LinkedHashSet, which drops duplicates but
                // keeps their first-seen order, so [A, B, A] becomes [A, B]. A null list stays
                // null and is not turned into an empty set.
                OpenClawKeyCreateResultDTO result = openClawKeyManageService.createKey(
                        userAuthority,
                        request.getName(),
                        request.getPermissionCodes() == null ? null : new LinkedHashSet<>(request.getPermissionCodes()),
                        request.getExpiresIn());
                // The audit entry takes its id and name from the service's result, not from the
                // request, and is always marked modified.
                command.setObjectId(result.getId());
                command.setObjectName(result.getName());
                command.setModified(true);
                return Response.ok(result);
            });
        }, "create openclaw key error");
    }

    @GetMapping("/query")
    public Response query(OpenClawKeyQueryRequest request,
                          HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Any page, size, keyword or sort values the request holds are passed through
            // toQueryDTO without being checked here.
            return Response.ok(openClawKeyManageService.queryKeyPage(userAuthority, toQueryDTO(request)));
        }, "query openclaw keys error");
    }

    @PostMapping("/delete/{id}")
    public Response delete(@PathVariable("id") String id,
                           HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The id is trimmed, so " abc " matches a key whose id is "abc"; a null id stays null.
            String normalizedId = id == null ? null : id.trim();
            // The lookup runs before the deletion so the audit entry can record the key's name; it
            // yields null for a blank id or an id not in the user's list.
            OpenClawKeyDTO existing = findOpenClawKey(userAuthority, normalizedId);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", normalizedId,
                    existing == null ? null : existing.getName(), "DELETE");
            return auditLogService.record(command, () -> {
                // A blank id is rejected inside the audited callback, after the command has been
                // built with that id.
                if (StringUtils.isBlank(normalizedId)) {
                    throw new IllegalArgumentException("OpenClaw key id cannot be empty");
                }
                openClawKeyManageService.deleteKey(userAuthority, normalizedId);
                // deleteKey is called even when the id was not found; the request still returns
                // success, but the audit entry is marked modified only if the key existed
                // beforehand.
                command.setModified(existing != null);
                return Response.success();
            });
        }, "delete openclaw key error");
    }

    @PostMapping("/delete/all")
    public Response deleteAll(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The keys are read before the bulk delete so the audit can tell whether there was
            // anything to remove.
            List<OpenClawKeyDTO> existingKeys = openClawKeyManageService.queryKeys(userAuthority);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", userAuthority.getUserId(), "OpenClaw keys", "DELETE");
            return auditLogService.record(command, () -> {
                openClawKeyManageService.deleteAllKeys(userAuthority);
                command.setModified(CollectionUtils.isNotEmpty(existingKeys));
                return Response.success();
            });
        }, "delete all openclaw keys error");
    }

    @GetMapping("/permissions")
    public Response permissions(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The locale is worked out from both the user and the request and is passed to
            // listPermissions along with the user.
            Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
            return Response.ok(openClawKeyManageService.listPermissions(userAuthority, locale));
        }, "query openclaw key permissions error");
    }

    /**
     * A null request gives a DTO built by the no-arg constructor; otherwise the paging and sort
     * fields are copied one to one.
     */
    private OpenClawKeyQueryDTO toQueryDTO(OpenClawKeyQueryRequest request) {
        if (request == null) {
            return new OpenClawKeyQueryDTO();
        }
        return OpenClawKeyQueryDTO.builder()
                .page(request.getPage())
                .pageSize(request.getPageSize())
                .keyword(request.getKeyword())
                .sortField(request.getSortField())
                .sortOrder(request.getSortOrder())
                .build();
    }

    /**
     * Scans the user's full key list one by one for an exact id match and skips null entries. It
     * returns null for a blank id, an empty or null list, or no match.
     */
    private OpenClawKeyDTO findOpenClawKey(UserAuthority userAuthority, String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        List<OpenClawKeyDTO> keys = openClawKeyManageService.queryKeys(userAuthority);
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        for (OpenClawKeyDTO key : keys) {
            if (key != null && id.equals(key.getId())) {
                return key;
            }
        }
        return null;
    }
}
