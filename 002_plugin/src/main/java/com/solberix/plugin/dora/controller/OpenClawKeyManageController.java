/*
 * Exposes REST endpoints that create, page through, delete one or all, and list permission options
 * for the calling user's OpenClaw keys. Each endpoint builds the caller's UserAuthority from the
 * servlet request and runs its body inside ExceptionHandler.handleException with its own error
 * message. The three mutating endpoints first build an AuditCommand and then call the key service
 * inside DoraAuditLogService.record. Inside that callback they fill in the object id, the name and
 * the modified flag once the outcome is known.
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

/**
 * OpenClaw 密钥管理接口。
 */
@RestController
@RequestMapping("/dora/config/openclaw/key")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class OpenClawKeyManageController {
    /**
     * Resolved once from ConversationContext when the controller instance is constructed, then
     * shared by every request this instance serves; the other three services below are obtained
     * the same way.
     */
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final OpenClawKeyManageService openClawKeyManageService =
            ConversationContext.getBean(OpenClawKeyManageService.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final DoraAuditLogService auditLogService =
            ConversationContext.getBean(DoraAuditLogService.class);

    @PostMapping("/create")
    public Response create(@Valid @RequestBody OpenClawKeyCreateRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The audit command is built before the null check, so a null body still reaches
            // auditLogService.record, with a null object name, before the IllegalArgumentException
            // below is thrown.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", null,
                    request == null ? null : request.getName(), "CREATE", httpRequest);
            return auditLogService.record(command, () -> {
                if (request == null) {
                    throw new IllegalArgumentException("OpenClaw key request cannot be null");
                }
                // Permission codes are copied into a LinkedHashSet, which drops duplicates and
                // keeps first-seen order, e.g. [read, write, read] becomes {read, write}; a null
                // list is passed on as null rather than an empty set.
                OpenClawKeyCreateResultDTO result = openClawKeyManageService.createKey(
                        userAuthority, request.getName(),
                        request.getPermissionCodes() == null ? null : new LinkedHashSet<>(request.getPermissionCodes()),
                        request.getExpiresIn()
                );
                // The command was built with a null object id, because the key does not exist
                // until createKey returns; these setters record the new key's id and name and mark
                // the operation as modified.
                command.setObjectId(result.getId());
                command.setObjectName(result.getName());
                command.setModified(true);
                return Response.ok(result);
            });
        }, "create openclaw key error");
    }

    /**
     * The request is bound from query parameters rather than a JSON body, and toQueryDTO maps a
     * null request to a default query DTO.
     */
    @GetMapping("/query")
    public Response query(OpenClawKeyQueryRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            return Response.ok(openClawKeyManageService.queryKeyPage(userAuthority, toQueryDTO(request)));
        }, "query openclaw keys error");
    }

    @PostMapping("/delete/{id}")
    public Response delete(@PathVariable("id") String id, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // Surrounding whitespace is trimmed, so both the lookup and the delete use the same
            // id, e.g. " k1 " becomes "k1".
            String normalizedId = id == null ? null : id.trim();
            // The key is looked up before deletion so the audit entry can carry its name; this is
            // null when the id is blank or matches none of the caller's keys.
            OpenClawKeyDTO existing = findOpenClawKey(userAuthority, normalizedId);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", normalizedId,
                    existing == null ? null : existing.getName(), "DELETE", httpRequest);
            return auditLogService.record(command, () -> {
                // The blank-id check runs inside the recorded callback, so an empty id is rejected
                // only after the audit command exists.
                if (StringUtils.isBlank(normalizedId)) {
                    throw new IllegalArgumentException("OpenClaw key id cannot be empty");
                }
                openClawKeyManageService.deleteKey(userAuthority, normalizedId);
                // The modified flag reflects whether the id matched one of the caller's keys
                // before deletion; an unknown id still returns success with modified false, as
                // long as deleteKey does not throw.
                command.setModified(existing != null);
                return Response.success();
            });
        }, "delete openclaw key error");
    }

    @PostMapping("/delete/all")
    public Response deleteAll(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The key list is taken before deletion and is used only to decide the audit modified
            // flag.
            List<OpenClawKeyDTO> existingKeys = openClawKeyManageService.queryKeys(userAuthority);
            // No single key is targeted here, so the caller's user id serves as the object id and
            // a fixed label serves as the object name.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "INTEGRATION", "OPENCLAW_KEY", userAuthority.getUserId(),
                    "OpenClaw keys", "DELETE", httpRequest);
            return auditLogService.record(command, () -> {
                openClawKeyManageService.deleteAllKeys(userAuthority);
                // The operation is marked modified only if at least one key existed beforehand; a
                // null or empty snapshot gives false.
                command.setModified(CollectionUtils.isNotEmpty(existingKeys));
                return Response.success();
            });
        }, "delete all openclaw keys error");
    }

    @GetMapping("/permissions")
    public Response permissions(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // The locale is resolved from the user's settings and the request, so the service can
            // return permission labels in that language.
            Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
            return Response.ok(openClawKeyManageService.listPermissions(userAuthority, locale));
        }, "query openclaw key permissions error");
    }

    /**
     * Scans all of the caller's keys and returns the first whose id equals the given id exactly.
     * It returns null for a blank id, a null or empty list, or no match, and skips null entries;
     * e.g. id "k2" with keys [k1, null, k2] returns k2.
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

    /**
     * A null request yields a default OpenClawKeyQueryDTO; otherwise the page, pageSize, keyword,
     * sortField and sortOrder values are copied unchanged, with no defaults applied here.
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
}
