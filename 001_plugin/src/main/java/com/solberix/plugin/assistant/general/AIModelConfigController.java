/*
 * REST endpoints under /ai/model/config that read, save and test the large-model settings, and
 * that set, read and test a separate rule-model setting, all through LLMConfService. Every handler
 * puts its work in a lambda and passes it to aiExceptionHandler.handleException with a short label
 * naming the operation, so failures are handled in one place. LLMConfDto carries the five model
 * fields between the request or response JSON and LLMConfBean, while the rule-model endpoints pass
 * RuleModelConfigBean straight through.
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
 * ai模型配置
 */

@RestController
@RequestMapping("/ai/model/config")
@ConversationVisitRefer(refer = "plugin-bi-ai-assistant-config")
public class AIModelConfigController {

    /**
     * Both services are looked up once, when the controller instance is built, so
     * ConversationContext must already be able to supply them at that moment.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final LLMConfService llmConfService = ConversationContext.getBean(LLMConfService.class);

    /**
     * 获取当前模型配置
     *
     * @return 模型配置
     */
    @GetMapping("/get")
    public Response listModels() {
        // The Response built inside the lambda is what the endpoint returns; the label string is
        // what the handler receives if the lambda throws.
        return aiExceptionHandler.handleException(() -> {
            LLMConfBean llmConfBean = llmConfService.getLLMConf();
            // The all-args constructor takes its arguments in field order, so provider, apiKey,
            // baseUrl, model and maxContextSize must stay in this sequence.
            return Response.ok(new LLMConfDto(
                    llmConfBean.getProvider(),
                    llmConfBean.getApiKey(),
                    llmConfBean.getBaseUrl(),
                    llmConfBean.getModel(),
                    llmConfBean.getMaxContextSize()
            ));
        }, "get llm config list error");
    }

    /**
     * 更新模型配置
     *
     * @param model 模型配置
     * @return 函数返回值
     */
    @PostMapping("/update")
    public Response updateModel(@RequestBody LLMConfDto model) {
        return aiExceptionHandler.handleException(() -> {
            // Only the five fields that toBean copies reach the service; a new bean is built for
            // each request.
            llmConfService.updateLLMConf(model.toBean());
            return Response.success();
        }, "update llm config error");
    }

    /**
     * 测试模型配置
     *
     * @param model 模型配置
     * @return 返回值
     */
    @PostMapping("/llm/test")
    public Response testModel(@RequestBody LLMConfDto model) {
        return aiExceptionHandler.handleException(() -> {
            // Tests the posted settings rather than the stored ones, and puts whatever testLLMConf
            // returns directly into the response.
            return Response.ok(llmConfService.testLLMConf(model.toBean()));
        }, "test llm config error");
    }

    /**
     * 配置规则模型
     */
    @PostMapping("/rule/model")
    public Response setRuleModelConf(@RequestBody RuleModelConfigBean hostPortConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            // No DTO is used here: the posted bean goes to the service unchanged.
            llmConfService.setRuleModel(hostPortConfigBean);
            return Response.success();
        }, "config error");
    }

    /**
     * 查询规则模型配置
     */
    @GetMapping("/rule/model")
    public Response getRuleModelConf() {
        return aiExceptionHandler.handleException(() -> {
            return Response.ok(llmConfService.getRuleModel());
        }, "config error");
    }

    /**
     * 测试规则模型是否通的
     */
    @PostMapping("/rule/model/test")
    public Response testRuleModelConf(@RequestBody RuleModelConfigBean hostPortConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            // Like testModel, this checks the posted rule-model settings, not the saved ones.
            return Response.ok(llmConfService.testRoleModelConf(hostPortConfigBean));
        }, "test rule model error");
    }
    /**
     * Lombok generates the getters, setters and both constructors; the no-argument one lets the
     * request body be bound field by field.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class LLMConfDto {
        private String provider;
        private String apiKey;
        private String baseUrl;
        private String model;
        /**
         * Primitive, so it can never be null; a value that is never set stays 0.
         */
        private int maxContextSize;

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
