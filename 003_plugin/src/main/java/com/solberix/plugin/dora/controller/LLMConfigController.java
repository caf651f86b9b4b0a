/*
 * Exposes REST endpoints under /dora/config/llm that list, create, update and delete LLM
 * configurations, check whether one can be deleted, test a connection and fetch the model list.
 * Create, update, delete and test build an AuditCommand first, carrying actor, object type, object
 * id, name and action, then run the real work inside DoraAuditLogService.record or recordAttempt;
 * that work fills in the object id, name, modified flag or result. A request may send a fixed
 * masked placeholder instead of an API key; update, test and model fetch then reuse the stored
 * key, but only after checkUnchangedTarget confirms that endpoint, protocol and API version match
 * the stored config. Scope is set on create and copied from the stored config on update.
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
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmTestResult;
import com.solberix.plugin.dora.agent.service.dto.LLMConfigDTO;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.controller.request.LLMConfigRequest;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config")
@DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
public class LLMConfigController {

    /**
     * Beans are looked up from ConversationContext once, when the controller is constructed.
     */
    private final LLMConfigService llmService =
            ConversationContext.getBean(LLMConfigService.class);

    private final AgentCoreBridgeConnector bridgeConnector =
            ConversationContext.getBean(AgentCoreBridgeConnector.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    private final DoraAuditLogService auditLogService =
            ConversationContext.getBean(DoraAuditLogService.class);

    /**
     * 查询LLM配置列表
     */
    @GetMapping("/llm/query")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
    public Response queryLLMConfigList(
            @RequestParam(value = "scope", required = false, defaultValue = "PUBLIC") String scope,
            HttpServletRequest httpReq) {
        // The scope parameter defaults to "PUBLIC"; the service filters by scope and by the
        // caller's authority, and each bean is mapped to an LLMConfigDTO before it is returned.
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
     * 创建LLM配置
     */
    @PostMapping("/llm/create")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_CREATE)
    public Response createLLMConfig(@RequestBody LLMConfigDTO dto, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // The null check must come before normalize(), and every later check runs on the
            // normalized values.
            if (dto == null) {
                throw new IllegalArgumentException("LLM config cannot be null");
            }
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
            // Create rejects the masked placeholder outright because no stored key exists to
            // substitute for it.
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
            // Any client-supplied id is cleared; the id returned by createManagedLLMConfig becomes
            // the new config's id.
            bean.setId(null);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The scope text is parsed through DoraResourceScope and stored as the enum constant
            // name, so only values the parser accepts are persisted.
            bean.setScope(DoraResourceScope.parser(dto.getScope()).name());
            // The object id is null here because the config does not exist yet; it is filled in
            // after creation succeeds.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority,
                    "MODEL",
                    "LLM_CONFIG",
                    null,
                    bean.getName(),
                    "CREATE");
            // Id, name and modified=true are set on the command only after createManagedLLMConfig
            // returns, so a failed create leaves the command unmodified.
            return auditLogService.record(command, () -> {
                String modelId = llmService.createManagedLLMConfig(bean, userAuthority);
                command.setObjectId(modelId);
                command.setObjectName(bean.getName());
                command.setModified(true);
                return Response.ok(modelId);
            });
        }, "create llm config error");
    }

    /**
     * 更新LLM配置
     */
    @PostMapping("/llm/update")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_EDIT)
    public Response updateLLMConfig(@RequestBody LLMConfigRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("LLM config cannot be null");
            }
            request.normalize();
            String id = request.getId();
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("LLM config id cannot be empty");
            }
            request.setId(id);
            // The stored config is needed both for masked-key substitution and to keep the scope;
            // an unknown id is rejected before anything is audited.
            LLMConfigBean existing = llmService.getLLMConfigById(id);
            if (existing == null) {
                throw new IllegalArgumentException("LLM config not found: " + id);
            }
            // With the masked placeholder, the stored key is copied in only if the target is
            // unchanged. Otherwise checkUnchangedTarget throws and the user must re-enter the key.
            if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                    .equals(request.getApiKey())) {
                checkUnchangedTarget(request, existing);
                request.setApiKey(existing.getApiKey());
            }
            LLMConfigBean bean = request.toBean();
            // The scope is always taken from the stored config, so an update cannot move a config
            // to another scope.
            bean.setScope(existing.getScope());
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority,
                    "MODEL",
                    "LLM_CONFIG",
                    id,
                    bean.getName(),
                    "UPDATE");
            return auditLogService.record(command, () -> {
                // Because a masked key was replaced by the stored key, an unchanged key does not
                // count as a difference. When isModified reports no change, the service update is
                // skipped, but the audit entry is still recorded with modified=false.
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
     * 删除LLM配置
     */
    @PostMapping("/llm/delete/{id}")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_DELETE)
    public Response deleteLLMConfig(@PathVariable("id") String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The existing config is read only for the audit name. The delete call runs even when
            // it is null, and modified records whether a config actually existed.
            LLMConfigBean existing = llmService.getLLMConfigById(id);
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority,
                    "MODEL",
                    "LLM_CONFIG",
                    id,
                    existing == null ? null : existing.getName(),
                    "DELETE");
            return auditLogService.record(command, () -> {
                llmService.deleteManagedLLMConfig(id, userAuthority);
                command.setModified(existing != null);
                return Response.success();
            });
        }, "delete llm config error");
    }

    /**
     * 检测LLM配置是否可以删除
     */
    @GetMapping("/llm/delete/check/{id}")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_DELETE)
    public Response checkDeleteLLMConfig(@PathVariable("id") String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The check result from the service is returned as the payload; nothing is audited for
            // this read-only probe.
            return Response.ok(llmService.canDeleteManagedLLMConfig(id, userAuthority));
        }, "check delete llm config error");
    }

    /**
     * 测试LLM配置
     */
    @PostMapping("/llm/test")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_READ)
    public Response testLLMConfig(@RequestBody LLMConfigRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The audit command is built before the null check, so even a null body goes through
            // recordAttempt, with an object id the helper derives from null id and name.
            AuditCommand command = DoraAuditCommandFactory.of(
                    userAuthority,
                    "MODEL",
                    "LLM_CONFIG",
                    LLMConfigAuditHelper.resolveTestObjectId(
                            request == null ? null : request.getId(),
                            request == null ? null : request.getName()),
                    request == null ? null : request.getName(),
                    "TEST");
            return auditLogService.recordAttempt(command, () -> {
                if (request == null) {
                    throw new IllegalArgumentException("LLM config cannot be null");
                }
                request.normalize();
                // storedConfig is set only in the masked-key branch; with a plaintext key it stays
                // null and the permission check below always asks for READ.
                LLMConfigBean storedConfig = null;
                if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                        .equals(request.getApiKey())) {
                    if (StringUtils.isEmpty(request.getId())) {
                        throw new IllegalArgumentException("id is required when apiKey is masked");
                    }
                    LLMConfigBean existing = llmService.getLLMConfigById(request.getId());
                    if (existing == null) {
                        throw new IllegalArgumentException("LLM config not found: " + request.getId());
                    }
                    storedConfig = existing;
                    checkUnchangedTarget(request, existing);
                    request.setApiKey(existing.getApiKey());
                    // When the request has no name, the stored name is used, so the audit entry
                    // and the test carry a readable name.
                    if (StringUtils.isEmpty(request.getName())) {
                        request.setName(existing.getName());
                    }
                }
                // Scope is required only for an unsaved config, one without an id; a saved config
                // keeps whatever scope toBean produced.
                if (StringUtils.isEmpty(request.getId()) && StringUtils.isEmpty(request.getScope())) {
                    throw new IllegalArgumentException("LLM config scope cannot be empty");
                }
                LLMConfigBean llmConfig = request.toBean();
                llmConfig.setScope(StringUtils.isEmpty(request.getId())
                        ? DoraResourceScope.parser(request.getScope()).name()
                        : llmConfig.getScope());
                // The object id and name are recomputed because the name may have been filled in
                // from the stored config after the command was first built.
                command.setObjectId(LLMConfigAuditHelper.resolveTestObjectId(
                        request.getId(),
                        request.getName()));
                command.setObjectName(request.getName());
                // The required permission depends on whether a stored config differs from what is
                // tested. For example, testing a saved config with the masked key and identical
                // values needs only MODEL_MANAGE_READ. If isModified reports a changed field,
                // MODEL_MANAGE_EDIT is required, since the stored key would be used with edited
                // settings.
                llmService.checkManagedLLMConfigPermission(request.getId(), llmConfig.getScope(),
                        storedConfig != null && LLMConfigAuditHelper.isModified(storedConfig, llmConfig)
                                ? DoraPermissionCode.MODEL_MANAGE_EDIT
                                : DoraPermissionCode.MODEL_MANAGE_READ,
                        userAuthority);
                AgentCoreBridgeLlmTestResult testResult = bridgeConnector.testLLMConfig(llmConfig);
                // A null result, or a null or false success flag, counts as a failure in the audit
                // result.
                boolean connected = testResult != null && Boolean.TRUE.equals(testResult.getSuccess());
                command.setResult(connected ? "SUCCESS" : "FAILURE");
                // modified is set to true for every test that reaches the bridge, whether it
                // succeeds or fails.
                command.setModified(true);
                return Response.ok(testResult);
            });
        }, "test llm config error");
    }


    /**
     * 获取LLM模型列表
     * @param request 请求参数
     * @param httpReq 请求上下文
     * @return 模型列表
     */
    @PostMapping("/llm/models")
    @DoraPermission(DoraPermissionCode.MODEL_MANAGE_EDIT)
    public Response fetchLLMModels(@RequestBody LLMConfigRequest request, HttpServletRequest httpReq) {
        // Follows the same masked-key, scope and permission steps as testLLMConfig, but without an
        // audit record. The method-level annotation already demands MODEL_MANAGE_EDIT before the
        // inner check runs.
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("LLM config cannot be null");
            }
            final UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            request.normalize();
            LLMConfigBean storedConfig = null;
            if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                    .equals(request.getApiKey())) {
                if (StringUtils.isEmpty(request.getId())) {
                    throw new IllegalArgumentException("id is required when apiKey is masked");
                }
                LLMConfigBean existing = llmService.getLLMConfigById(request.getId());
                if (existing == null) {
                    throw new IllegalArgumentException("LLM config not found: " + request.getId());
                }
                storedConfig = existing;
                checkUnchangedTarget(request, existing);
                request.setApiKey(existing.getApiKey());
            }
            if (StringUtils.isEmpty(request.getId()) && StringUtils.isEmpty(request.getScope())) {
                throw new IllegalArgumentException("LLM config scope cannot be empty");
            }
            LLMConfigBean llmConfig = request.toBean();
            llmConfig.setScope(StringUtils.isEmpty(request.getId())
                    ? DoraResourceScope.parser(request.getScope()).name()
                    : llmConfig.getScope());
            llmService.checkManagedLLMConfigPermission(request.getId(), llmConfig.getScope(),
                    storedConfig != null && LLMConfigAuditHelper.isModified(storedConfig, llmConfig)
                            ? DoraPermissionCode.MODEL_MANAGE_EDIT
                            : DoraPermissionCode.MODEL_MANAGE_READ,
                    userAuthority);
            return Response.ok(bridgeConnector.fetchLLMModels(llmConfig));
        }, "fetch llm models error");
    }

    /**
     * 掩码API Key仅在端点、协议和API版本未变时复用已存的Key，否则已存的密钥会被发往另一台服务器。
     */
    private void checkUnchangedTarget(LLMConfigRequest request, LLMConfigBean existing) {
        // The request protocol enum is compared by its name against the stored protocol string.
        // Endpoint and API version are compared after normalizeText, so null and empty are equal
        // and surrounding spaces are ignored. A request with no protocol never matches a stored
        // protocol, so the masked key is refused.
        String requestProtocol = request.getProtocol() == null ? null : request.getProtocol().name();
        if (!Objects.equals(normalizeText(request.getEndPoint()), normalizeText(existing.getEndPoint()))
                || !Objects.equals(requestProtocol, existing.getProtocol())
                || !Objects.equals(normalizeText(request.getApiVersion()), normalizeText(existing.getApiVersion()))) {
            throw new IllegalArgumentException("API Key must be re-entered when endpoint, protocol, or API version changes");
        }
    }

    /**
     * Maps null or empty to null and trims anything else: " v1 " becomes "v1", and "" becomes
     * null, which then equals a stored null.
     */
    private String normalizeText(String value) {
        return StringUtils.isEmpty(value) ? null : value.trim();
    }
}
