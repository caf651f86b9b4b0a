/*
 * REST endpoints under /dora/config/llm list, create, update and delete LLM model configurations,
 * run a streamed connection test, and fetch a model's available model list. Each handler builds
 * the caller's UserAuthority from the servlet request. Every handler except the streamed test runs
 * its body inside aiExceptionHandler.handleException with an error label. Create, update and
 * delete run the service call inside auditLogService.record, and the AuditCommand's id, name and
 * modified flag are filled in from within that callback. When a client sends the masked API-key
 * placeholder, restoreMaskedApiKeyForUnchangedTarget swaps in the stored key, but only if the
 * endpoint, protocol and API version match the saved config.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.audit.LLMConfigAuditHelper;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.dto.LLMConfigDTO;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConnectionCheckService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.controller.request.LLMConfigRequest;
import com.solberix.plugin.dora.controller.request.LLMConnectionCheckRequest;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for LLM configuration management
 */
@RestController
@RequestMapping("/dora/config")
@DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
public class LLMConfigController {

    private final LLMConfigService llmService;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final ExceptionHandler aiExceptionHandler;
    private final DoraAuditLogService auditLogService;
    private final LLMConnectionCheckService connectionCheckService;

    /**
     * Collaborators are pulled from ConversationContext at construction rather than injected, so
     * the context must already hold all five beans when this controller is instantiated.
     */
    public LLMConfigController() {
        this.llmService = ConversationContext.getBean(LLMConfigService.class);
        this.bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.auditLogService = ConversationContext.getBean(DoraAuditLogService.class);
        this.connectionCheckService = ConversationContext.getBean(LLMConnectionCheckService.class);
    }

    /**
     * Query LLM configurations by scope
     */
    @GetMapping("/llm/query")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
    public Response queryLLMConfigList(@RequestParam(value = "scope", required = false, defaultValue = "PUBLIC") String scope,
                                       HttpServletRequest httpReq) {
        // The scope parameter falls back to PUBLIC when absent. Each service bean is mapped
        // one-to-one to a DTO, so an empty result still yields an ok response carrying an empty
        // list.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            List<LLMConfigBean> llmConfigs = llmService.queryLLMConfigsByScope(scope, userAuthority);
            List<LLMConfigDTO> result = llmConfigs.stream()
                    .map(LLMConfigDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "query llm configs error");
    }

    /**
     * Create a new LLM configuration
     */
    @PostMapping("/llm/create")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_CREATE)
    public Response createLLMConfig(@RequestBody LLMConfigDTO dto, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (dto == null) {
                throw new IllegalArgumentException("LLM config cannot be null");
            }
            // Normalization runs before the checks so that validation sees the normalized values.
            // StringUtils.isEmpty rejects both null and "" for every required text field below.
            dto.normalize();
            if (dto.getProtocol() == null) {
                throw new IllegalArgumentException("Protocol cannot be empty");
            }
            if (StringUtils.isEmpty(dto.getName())) {
                throw new IllegalArgumentException("LLM config name cannot be empty");
            }
            if (StringUtils.isEmpty(dto.getApiKey())) {
                throw new IllegalArgumentException("API Key cannot be empty");
            }
            // A new config has no stored key to fall back on, so the masked placeholder is refused
            // here rather than restored as it is on update.
            if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                    .equals(dto.getApiKey())) {
                throw new IllegalArgumentException("API Key cannot be masked");
            }
            if (StringUtils.isEmpty(dto.getEndPoint())) {
                throw new IllegalArgumentException("API endpoint cannot be empty");
            }
            if (StringUtils.isEmpty(dto.getScope())) {
                throw new IllegalArgumentException("LLM config scope cannot be empty");
            }

            LLMConfigBean bean = dto.toBean();
            // Clearing the id means any id the client put in the body is ignored, and the service
            // treats this as a fresh config.
            bean.setId(null);

            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The scope text is parsed through DoraResourceScope and stored as the enum constant's
            // name, so the bean holds the canonical form rather than the raw request string.
            bean.setScope(DoraResourceScope.parser(dto.getScope()).name());
            // The object id is null here because it only exists once the service has created the
            // config; it is set on the command inside the recorded action.
            final AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "MODEL", "LLM_CONFIG",
                    null, bean.getName(), "CREATE", httpReq);
            return auditLogService.record(command, () -> {
                // The id returned by the service is written onto the command before returning, so
                // the audit entry and the response carry the same new id.
                String modelId = llmService.createManagedLLMConfig(bean, userAuthority);
                command.setObjectId(modelId);
                command.setObjectName(bean.getName());
                command.setModified(true);
                return Response.ok(modelId);
            });
        }, "create llm config error");
    }

    /**
     * Update an existing LLM configuration
     */
    @PostMapping("/llm/update")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_EDIT)
    public Response updateLLMConfig(@RequestBody LLMConfigRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("LLM config cannot be null");
            }
            request.normalize();

            final String id = request.getId();
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("LLM config id cannot be empty");
            }
            request.setId(id);

            // The stored config is loaded first. It supplies the scope for the new bean and serves
            // as the baseline for the modified check.
            final LLMConfigBean existing = llmService.getLLMConfigById(id);
            if (existing == null) {
                throw new IllegalArgumentException("LLM config not found: " + id);
            }
            // On update the masked placeholder means "key unchanged", so the stored key is put
            // back before the bean is built, as long as the endpoint, protocol and API version are
            // unchanged.
            if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                    .equals(request.getApiKey())) {
                restoreMaskedApiKeyForUnchangedTarget(request);
            }

            final LLMConfigBean bean = request.toBean();
            // The scope always comes from the stored config, so an update cannot move a config
            // into another scope whatever the request says.
            bean.setScope(existing.getScope());
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            final AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "MODEL", "LLM_CONFIG",
                    id, bean.getName(), "UPDATE", httpReq);
            return auditLogService.record(command, () -> {
                // When LLMConfigAuditHelper reports no difference, the service is not called and
                // the audit records modified=false, but the client still gets success.
                boolean modified = LLMConfigAuditHelper.isModified(existing, bean);
                command.setModified(modified);
                if (modified) {
                    llmService.updateManagedLLMConfig(bean, userAuthority);
                }
                return Response.success();
            });
        }, "update llm config error");
    }

    /**
     * Delete an LLM configuration
     */
    @PostMapping("/llm/delete/{id}")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_DELETE)
    public Response deleteLLMConfig(@PathVariable("id") String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The lookup only provides a name for the audit entry. A missing config still reaches
            // deleteManagedLLMConfig, and the entry is then marked as unmodified.
            LLMConfigBean existing = llmService.getLLMConfigById(id);
            final AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority, "MODEL", "LLM_CONFIG",
                    id, existing == null ? null : existing.getName(),
                    "DELETE", httpReq);
            return auditLogService.record(command, () -> {
                llmService.deleteManagedLLMConfig(id, userAuthority);
                command.setModified(existing != null);
                return Response.success();
            });
        }, "delete llm config error");
    }

    /**
     * Check whether an LLM configuration can be deleted
     */
    @GetMapping("/llm/delete/check/{id}")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_DELETE)
    public Response checkDeleteLLMConfig(@PathVariable("id") String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(
                () -> {
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
                    // The service's answer is returned unchanged as the ok payload.
                    return Response.ok(llmService.canDeleteManagedLLMConfig(id, userAuthority));
                },
                "check delete llm config error"
        );
    }

    /**
     * Streams the connection check as server-sent events. This handler is not wrapped in
     * handleException, so a null body throws straight out of the method before any header is set.
     */
    @PostMapping("/llm/test/stream")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
    public SseEmitter streamLLMConnectionCheck(@RequestBody LLMConnectionCheckRequest request,
                                               HttpServletRequest httpReq,
                                               HttpServletResponse response) {
        if (request == null) {
            throw new IllegalArgumentException("LLM config cannot be null");
        }
        request.normalize();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        // The audit object id is derived by resolveCheckObjectId from both the request id and the
        // name. The command is handed to streamCheck rather than recorded here.
        final AuditCommand command = DoraAuditCommandFactory.of(
                userAuthority,
                "MODEL",
                "LLM_CONFIG",
                LLMConfigAuditHelper.resolveCheckObjectId(request.getId(), request.getName()),
                request.getName(),
                "TEST",
                httpReq
        );
        // These headers mark the response as a UTF-8 event stream and forbid caching.
        // X-Accel-Buffering: no asks nginx-style proxies not to buffer, so events reach the client
        // as they are emitted.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
        return connectionCheckService.streamCheck(request.toBean(), request.getConfigSource(),
                request.getStage(), userAuthority, command);
    }

    /**
     * Fetch available model list for an LLM config draft or saved config.
     */
    @PostMapping("/llm/models")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_EDIT)
    public Response fetchLLMModels(@RequestBody LLMConfigRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(
                () -> {
                    if (request == null) {
                        throw new IllegalArgumentException("LLM config cannot be null");
                    }

                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
                    request.normalize();
                    // The masked key is restored before the scope check. As a result, a masked key
                    // with no id fails with "id is required when apiKey is masked" before scope is
                    // even looked at.
                    if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                            .equals(request.getApiKey())) {
                        restoreMaskedApiKeyForUnchangedTarget(request);
                    }

                    // Scope is required only for an unsaved draft. For example, id="" with
                    // scope="" is rejected, while id="abc" with an empty scope passes and keeps
                    // whatever scope toBean produced.
                    if (StringUtils.isEmpty(request.getId()) && StringUtils.isEmpty(request.getScope())) {
                        throw new IllegalArgumentException("LLM config scope cannot be empty");
                    }
                    LLMConfigBean llmConfig = request.toBean();
                    llmConfig.setScope(StringUtils.isEmpty(request.getId())
                            ? DoraResourceScope.parser(request.getScope()).name()
                            : llmConfig.getScope());
                    // The service checks MODEL_MANAGE_READ against the id and the resolved scope
                    // before the bridge is contacted to list models.
                    llmService.checkManagedLLMConfigPermission(request.getId(),
                            llmConfig.getScope(), DoraPermissionCode.MODEL_MANAGE_READ, userAuthority);
                    return Response.ok(bridgeConnector.fetchLLMModels(llmConfig));
                },
                "fetch llm models error"
        );
    }

    private LLMConfigBean restoreMaskedApiKeyForUnchangedTarget(LLMConfigRequest request) {
        if (StringUtils.isEmpty(request.getId())) {
            throw new IllegalArgumentException("id is required when apiKey is masked");
        }
        final LLMConfigBean existing = llmService.getLLMConfigById(request.getId());
        if (existing == null) {
            throw new IllegalArgumentException("LLM config not found: " + request.getId());
        }

        final String requestProtocol = request.getProtocol() == null
                ? null
                : request.getProtocol().name();
        if (Objects.equals(normalizeText(request.getEndPoint()), normalizeText(existing.getEndPoint()))
                && Objects.equals(requestProtocol, existing.getProtocol())
                && Objects.equals(normalizeText(request.getApiVersion()), normalizeText(existing.getApiVersion()))) {
            request.setApiKey(existing.getApiKey());
            return existing;
        }

        throw new IllegalArgumentException("API Key must be re-entered when endpoint, protocol, or API version changes");
    }

    /**
     * Null and empty both map to null and other values are trimmed, so that a blank field and a
     * missing one compare equal in the target check.
     */
    private String normalizeText(String value) {
        return StringUtils.isEmpty(value) ? null : value.trim();
    }
}
