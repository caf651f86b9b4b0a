/*
 * Serves REST endpoints under /ai/model/config that read, save and test the chat-model settings
 * and the rule-model host and port. Each endpoint delegates to LLMConfService inside
 * ExceptionHandler.handleException, which receives a lambda and an error message. The read
 * endpoint returns the stored provider, base URL, model and context size, but puts a fixed literal
 * where the API key would go. The chat-model test recognises that same literal and substitutes the
 * stored key. Request bodies arrive as LLMConfDto, which toBean copies field by field into an
 * LLMConfBean.
 */
package com.solberix.plugin.assistant.general;

import com.solberix.plugin.assistant.config.LLMConfBean;
import com.solberix.plugin.assistant.config.RuleModelConfigBean;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.LLMConfService;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模型配置
 *
 */
@RestController
@RequestMapping("/ai/model/config")
public class AIModelConfigController {
    /**
     * Both collaborators are looked up once, when the controller is constructed, so
     * ConversationContext must already hold them by then.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final LLMConfService llmConfService = ConversationContext.getBean(LLMConfService.class);
    @ConversationVisitRefer(refer = "plugin-bi-ai-assistant-config")
    @GetMapping("/get")
    public Response listModels() {
        return aiExceptionHandler.handleException(() -> {
            LLMConfBean llmConfBean = llmConfService.getLLMConf();
            // The stored key is never put in the response; FineLLMConfService.testLLMConf compares
            // the incoming key against this exact literal, so the two strings have to stay
            // identical.
            return Response.ok(new LLMConfDto(llmConfBean.getProvider(), "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7",
                    llmConfBean.getBaseUrl(), llmConfBean.getModel(), llmConfBean.getMaxContextSize()));
        }, "get llm config list error");
    }

    @ConversationVisitRefer(refer = "plugin-bi-ai-assistant-config")
    @PostMapping("/update")
    public Response updateModel(@RequestBody LLMConfDto model) {
        return aiExceptionHandler.handleException(() -> {
            // Whatever apiKey the client posts is passed on as given.
            llmConfService.updateLLMConf(model.toBean());
            return Response.success();
        }, "update llm config error");

    }


    @PostMapping("/llm/test")
    public Response testModel(@RequestBody LLMConfDto model) {
        // The body is ok with the boolean from testLLMConf; a base URL ending in /chat/completions
        // throws NotNeedChatSufferException inside the lambda instead, leaving the response to
        // handleException.
        return aiExceptionHandler.handleException(() -> Response.ok(llmConfService.testLLMConf(model.toBean())), "test llm config error");
    }

    @ConversationVisitRefer(refer = "plugin-bi-ai-assistant-config")
    @PostMapping("/rule/model")
    public Response setRuleModelConf(@RequestBody RuleModelConfigBean hostPortConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            // The bean from the request body goes to the service unchanged.
            llmConfService.setRuleModel(hostPortConfigBean);
            return Response.success();
        }, "config error");

    }

    @GetMapping("/rule/model")
    public Response getRuleModelConf() {
        // When no port is stored, the service reports port 0.
        return aiExceptionHandler.handleException(() -> Response.ok(llmConfService.getRuleModel()), "config error");
    }


    @PostMapping("/rule/model/test")
    public Response testRuleModelConf(@RequestBody RuleModelConfigBean hostPortConfigBean) {
        // testRoleModelConf turns an AIServerError into false, so an unreachable host yields
        // ok(false), not an error response.
        return aiExceptionHandler.handleException(() -> Response.ok(llmConfService.testRoleModelConf(hostPortConfigBean)), "test rule model error");

    }


    /**
     * Lombok generates the accessors and both constructors; the no-argument one lets the request
     * body be bound into this class.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class LLMConfDto {
        private String provider;
        private String apiKey;
        private String baseUrl;
        private String model;
        private int maxContextSize;

        /**
         * Produces a new bean on each call, with all five fields copied as they are, null ones
         * included.
         */
        public LLMConfBean toBean() {
            LLMConfBean bean = new LLMConfBean();
            bean.setProvider(provider);
            bean.setApiKey(apiKey);
            bean.setBaseUrl(baseUrl);
            bean.setModel(model);
            bean.setMaxContextSize(maxContextSize);
            return bean;
        }

    }
}
