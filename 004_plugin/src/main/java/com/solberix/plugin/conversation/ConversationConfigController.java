/*
 * Exposes the configuration HTTP endpoints under /ai/config for the conversational-query plugin,
 * covering synonym aliases, trending words, domain questions, model and LLM settings, knowledge
 * and pre-chat settings, analysis plans, home-page content, voice, agent, IM robots, business
 * rules and assorted switches. Almost every handler wraps its work in a lambda passed to
 * aiExceptionHandler.handleException together with a short error text, and returns the Response
 * that call yields; getModules and hasModule are the two that run unwrapped. Handlers needing the
 * caller's identity build a UserAuthority from the servlet request with
 * UserAuthorityUtil.constructUser and pass it to the service. The private nested Lombok classes at
 * the bottom are the JSON request and response shapes these handlers bind.
 */
package com.solberix.plugin.conversation;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dto.scenario.DashboardScenarioDTO;
import com.solberix.plugin.chat.dashboard.im.helper.IMRobotCommonHelper;
import com.solberix.plugin.conversation.bean.agent.AgentConfigData;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.knowledge.KnowledgeConfigBean;
import com.solberix.plugin.conversation.bean.prechat.PreChatConfigBean;
import com.solberix.plugin.conversation.bean.voice.VoiceConfigBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanConfigService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.business.BusinessRulesDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanConfigDTO;
import com.solberix.plugin.conversation.dto.home.CorporateStyleDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.DashboardRecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.dto.home.RecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.i18n.bean.SystemLanguageConfigBean;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.HomePageCustomConfigService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.type.RangeType;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.decision.webservice.Response;

import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.ResponseBody;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/config")
public class ConversationConfigController {

    /**
     * Each service is looked up once from ConversationContext when the controller instance is
     * constructed, so the context must already be able to supply these beans at that moment; the
     * final references are then shared by every request this instance serves.
     */
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * Every handler except getModules and hasModule routes its body through this handler, so
     * exceptions thrown inside those lambdas, including the RuntimeException wrappers below, reach
     * it instead of escaping directly.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    /**
     * Used only by getModules, to decide whether the caller may see the data-center module.
     */
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    /**
     * Backs every /analysis/plan endpoint: save, get, list, preview, delete, copy and switch.
     */
    private final DCAnalysisPlanConfigService dcAnalysisPlanConfigService = ConversationContext.getBean(DCAnalysisPlanConfigService.class);

    /**
     * Backs the /home endpoints for corporate style, recommend cards, per-subject recommend
     * questions and dashboard recommend questions.
     */
    private final HomePageCustomConfigService homePageCustomConfigService = ConversationContext.getBean(HomePageCustomConfigService.class);

    /**
     * Used only by closeAllFuzzyMatch.
     */
    private final SubjectPreloadService preLoadConfigService=ConversationContext.getBean(SubjectPreloadService.class);

    /**
     * Passes the subject id and the three lists from the body to configAliases in a single call
     * and returns a success response with no payload; the body has the same AliasesBean shape that
     * GET /alias returns, so a client can load, edit and send it back.
     */
    @PostMapping("/alias")
    public Response configAlias(@RequestBody AliasesBean aliasesBean) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.configAliases(aliasesBean.getSubjectId(), aliasesBean.getTableAliasesList(), aliasesBean.getCustomWordsAliasesList(), aliasesBean.getParamList());
            return Response.success();
        }, "config error");

    }

    /**
     * Unlike the manual save, this also hands the service the caller's UserAuthority and returns
     * the List of TableAliasesDTO the service produces; the paramList of the body is not passed
     * on. Progress for the same subject id can be read from /auto/alias/progress.
     */
    @PostMapping("/auto/alias")
    public Response autoConfigAlias(@RequestBody AliasesBean aliasesBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            List<TableAliasesDTO> aliasesDTOS = conversationConfigService.autoConfigAliases(aliasesBean.getSubjectId(), aliasesBean.getTableAliasesList(), UserAuthorityUtil.constructUser(request), aliasesBean.getCustomWordsAliasesList());
            return Response.ok(aliasesDTOS);
        }, "config error");
    }

    /**
     * Returns the AliasConfigProgressBean the service reports for one subject, letting a client
     * poll while an automatic alias run is under way.
     */
    @GetMapping("/auto/alias/progress")
    public Response getAutoAliasConfigProgress(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            AliasConfigProgressBean configProgress = conversationConfigService.getAutoConfigAliasesProgress(subjectId);
            return Response.ok(configProgress);
        }, "get config progress error");
    }

    /**
     * The subject list comes from getAliasSubjects with the caller's authority, so what is
     * returned depends on who asks.
     */
    @GetMapping("/alias/subjects")
    public Response getAliasTables(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<ConfigSubjectDTO> aliasTables = conversationConfigService.getAliasSubjects(userAuthority);
            return Response.ok(aliasTables);
        }, "config error");
    }

    /**
     * Assembles the response from three separate service reads (table aliases via the without-name
     * variant, custom-word aliases and params) into one AliasesBean, echoing the requested subject
     * id back in it.
     */
    @GetMapping("/alias")
    public Response getAliases(@RequestParam String subjectId) {

        return aiExceptionHandler.handleException(() -> {
            List<TableAliasesDTO> aliases = conversationConfigService.getTableAliasesWithoutName(subjectId);
            List<CustomWordsAliasesDTO> customerWordsAliases = conversationConfigService.getCustomerWordsAliases(subjectId);
            AliasesBean aliasesBean = new AliasesBean();
            aliasesBean.setSubjectId(subjectId);
            aliasesBean.setTableAliasesList(aliases);
            aliasesBean.setCustomWordsAliasesList(customerWordsAliases);
            aliasesBean.setParamList(conversationConfigService.getParams(subjectId));
            return Response.ok(aliasesBean);
        }, "config error");
    }

    @DeleteMapping("/alias")
    public Response deleteAlias(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // The second argument is a fixed true; this endpoint never passes false.
            conversationConfigService.deleteAliasConfig(subjectId, true);
            return Response.success();
        }, "config error");
    }

    /**
     * Streams an .xlsx file straight into the servlet response; the content type, encoding and
     * Content-disposition header are set before the service writes to the output stream, because
     * once body bytes are committed the headers can no longer change.
     */
    @GetMapping("/alias/export")
    public Response exportAliases(@RequestParam String subjectId, HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            try {
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding("utf-8");
                // 这里URLEncoder.encode可以防止中文乱码 当然和.xlsx是否为xlsx格式没有关系
                String fileName = URLEncoder.encode("同义词配置", "UTF-8").replaceAll("\\+", "%20");
                // The filename* form is the extended header notation: charset, an empty language
                // tag between the two quotes, then the percent-encoded name; ".xlsx" is appended
                // after encoding so the extension stays readable.
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
                conversationConfigService.exportAliases(subjectId, response.getOutputStream());
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is rethrown unchecked to
                // reach aiExceptionHandler.
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "config error");
    }

    /**
     * Same header preparation as the export, but the whole HttpServletResponse is handed to the
     * service rather than only its output stream; the parameter order has no effect on binding.
     */
    @GetMapping("/alias/template/download")
    public Response downloadAliases(HttpServletResponse response, @RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            try {
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding("utf-8");
                // 这里URLEncoder.encode可以防止中文乱码 当然和.xlsx是否为xlsx格式没有关系
                String fileName = URLEncoder.encode("同义词配置模板", "UTF-8").replaceAll("\\+", "%20");
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
                conversationConfigService.downloadAliasesTemplate(response, subjectId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return Response.success();
        }, "config error");
    }

    @PostMapping("/alias/upload")
    public Response importAliases(HttpServletRequest request) {

        return aiExceptionHandler.handleException(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            // For an empty body fastjson2 returns null, and the getter call on the next line then
            // throws inside the handler lambda.
            AliasImportRequestBean aliasImportRequestBean = JSONObject.parseObject(requestBody, AliasImportRequestBean.class);
            conversationConfigService.uploadAliases(aliasImportRequestBean.getSubjectId(), aliasImportRequestBean.getAttachmentId());
            return Response.success();
        }, "config error");
    }

    /**
     * Stores the submitted word list for the subject; the body uses the same wordsList field name
     * that GET /trending returns.
     */
    @PostMapping("/trending")

    public Response configTrending(@RequestBody TrendingConfigBean trendingConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.configTrending(trendingConfigBean.getSubjectId(), trendingConfigBean.getWordsList());
            return Response.success();
        }, "config error");
    }

    /**
     * Runs the automatic trending configuration with the caller's authority and returns only
     * success; the resulting words are read back through GET /trending.
     */
    @GetMapping("/auto/trending")
    public Response autoTrending(@RequestParam String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.autoConfigTrending(subjectId, UserAuthorityUtil.constructUser(request));
            return Response.success();
        }, "config error");
    }

    /**
     * Wraps the plain list in TrendingListBean so the JSON payload carries it under wordsList
     * instead of as a bare array.
     */
    @GetMapping("/trending")

    public Response getTrending(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            List<String> trending = conversationConfigService.getTrending(subjectId);
            TrendingListBean trendingListBean = new TrendingListBean();
            trendingListBean.setWordsList(trending);
            return Response.ok(trendingListBean);
        }, "config error");
    }

    @DeleteMapping("/trending")
    public Response deleteTrending(@RequestParam String subjectId) {

        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.deleteTrendingConfig(subjectId);
            return Response.success();
        }, "config error");
    }

    /**
     * Subject list is scoped by passing the caller's UserAuthority to the service.
     */
    @GetMapping("/trending/subjects")
    public Response getTrendingSubjects(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            List<ConfigSubjectDTO> trendingTables = conversationConfigService.getTrendingSubjects(UserAuthorityUtil.constructUser(request));
            return Response.ok(trendingTables);
        }, "config error");
    }

    /**
     * Rebuilds the submitted list into the nested map the service expects: subjectId to a map of
     * domain question to its specific questions.
     */
    @PostMapping("/domain/questions")
    public Response configDomainQuestion(@RequestBody SubjectDomainQuestionBean domainQuestionsBean) {
        return aiExceptionHandler.handleException(() -> {
            // The outer map only ever holds the one subject id from the body, which is also passed
            // separately as the second argument.
            Map<String, Map<String, List<String>>> domainQuestions = new HashMap<>();
            String subjectId = domainQuestionsBean.getSubjectId();
            List<DomainQuestionsBean> domainQuestionList = domainQuestionsBean.getDomainQuestionList();
            Map<String, List<String>> questionMap = new HashMap<>();
            // A null domainQuestionList throws here. Duplicate domain questions collapse because
            // HashMap keeps the last put: [("A",[q1]),("A",[q2])] becomes {"A":[q2]}, and the
            // submitted order is not kept.
            for (DomainQuestionsBean questionsBean : domainQuestionList) {
                questionMap.put(questionsBean.getDomainQuestion(), questionsBean.getSpecificQuestions());
            }
            domainQuestions.put(subjectId, questionMap);
            conversationConfigService.configDomainQuestion(domainQuestions, domainQuestionsBean.getSubjectId());
            return Response.success();
        }, "config error");
    }

    /**
     * Flattens the service's map back into a list of DomainQuestionsBean, the same element shape
     * the POST accepts.
     */
    @GetMapping("/domain/questions")
    public Response getDomainQuestion(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            Map<String, List<String>> domainQuestions = conversationConfigService.getDomainQuestions(subjectId);
            // List order follows the iteration order of the map returned by the service, not any
            // order the client saved.
            List<DomainQuestionsBean> domainQuestionsBeans = domainQuestions.entrySet().stream().map(e -> new DomainQuestionsBean(e.getKey(), e.getValue())).collect(Collectors.toList());
            return Response.ok(domainQuestionsBeans);
        }, "config error");
    }

    @DeleteMapping("/domain/questions")
    public Response deleteDomainQuestion(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // Removes all domain questions for the subject; there is no per-question delete here.
            conversationConfigService.deleteDomainQuestions(subjectId);
            return Response.success();
        }, "config error");
    }

    @GetMapping("/domain/questions/subjects")
    public Response getDomainQuestionsSubjects(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Subject list is scoped by passing the caller's UserAuthority to the service.
            List<ConfigSubjectDTO> domainQuestionSubjects = conversationConfigService.getDomainQuestionSubjects(UserAuthorityUtil.constructUser(request));
            return Response.ok(domainQuestionSubjects);
        }, "config error");
    }

    /**
     * Host and port are saved by two separate service calls, so a failure in the second leaves the
     * new host stored with the old port.
     */
    @PostMapping("/model")
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    public Response configModel(@RequestBody ModelConfigBean hostPortConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.setHost(hostPortConfigBean.getHost());
            // Concatenating with "" turns the primitive int into its decimal string; a body
            // without port arrives as 0, so "0" is stored.
            conversationConfigService.setPort("" + hostPortConfigBean.getPort());
            return Response.success();
        }, "config error");
    }

    /**
     * Reads the stored host and port and returns them as a ModelConfigBean with an int port.
     */
    @GetMapping("/model")
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getAddress() {
        return aiExceptionHandler.handleException(() -> {
            String host = conversationConfigService.getHost();
            String port = conversationConfigService.getPort();
            // Strings.isEmpty is true for null as well as "", so a missing port becomes 0 and
            // parseInt does not fail. Example: stored "" gives 0, "8080" gives 8080; a non-numeric
            // stored value would still throw NumberFormatException inside the handler.
            if (Strings.isEmpty(port)) {
                port = "0";
            }
            ModelConfigBean hostPortConfigBean = new ModelConfigBean();
            hostPortConfigBean.setHost(host);
            hostPortConfigBean.setPort(Integer.parseInt(port));
            return Response.ok(hostPortConfigBean);
        }, "config error");
    }

    /**
     * Checks the host and port in the body without saving them, so a setting can be tried before
     * POST /model.
     */
    @PostMapping("/test/alive")
    public Response testAlive(@RequestBody ModelConfigBean hostPortConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            boolean alive = conversationConfigService.isServiceAvailable(hostPortConfigBean.getHost(), "" + hostPortConfigBean.getPort());
            return Response.ok(alive);
        }, "config error");
    }

    @GetMapping("/alive")
    public Response isAlive() {
        return aiExceptionHandler.handleException(() -> {
            // Same check as testAlive but against the stored host and port, read through the two
            // getters.
            boolean alive = conversationConfigService.isServiceAvailable(conversationConfigService.getHost(), conversationConfigService.getPort());
            return Response.ok(alive);
        }, "config error");
    }

    /**
     * Collects the primary and alternative LLM settings, the enable flags and the AI cloud
     * settings into one CopilotConfigDTO.
     */
    @GetMapping("/llm")

    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getLLMConfig(HttpServletRequest httpServletRequest) {
        return aiExceptionHandler.handleException(() -> {
            CopilotLLMConfigBean configBean = conversationConfigService.getCopilotLLMConfigBean();
            CopilotLLMConfigBean alternativeCopilotLLMConfigBean = conversationConfigService.getAlternativeCopilotLLMConfigBean();
            ConversationLLMEnableBean enableBean = conversationConfigService.getCopilotLLMEnableBean();
            AICloudUrlBean aiCloud = conversationConfigService.getAICloud();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
            // StringUtils.equals is null-safe, so with the system property unset nothing is
            // masked. Only when it equals "true" and the caller is not an admin are model name and
            // API key replaced by a fixed placeholder text on the objects the service returned.
            if (StringUtils.equals(System.getProperty("ai.monitor.superuser"), "true") && !UserAuthorityUtil.isAdmin(userAuthority)) {
                configBean.setModelName("仅超管可见");
                configBean.setApiKey("仅超管可见");
                // The alternative configuration may be null, so it is masked only when present.
                if (alternativeCopilotLLMConfigBean != null) {
                    alternativeCopilotLLMConfigBean.setModelName("仅超管可见");
                    alternativeCopilotLLMConfigBean.setApiKey("仅超管可见");
                }
            }
            // The all-args constructor takes fields in declaration order: llmConfig, enable,
            // aiCloud, alternativeLlmConfig.
            return Response.ok(new CopilotConfigDTO(configBean, enableBean, aiCloud, alternativeCopilotLLMConfigBean));
        }, "config error");
    }

    /**
     * Returns only the alternative LLM settings, possibly null, which is then sent as the ok
     * payload.
     */
    @GetMapping("/alternative/llm")
    
    public Response getAlternativeLLMConfig(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            CopilotLLMConfigBean configBean = conversationConfigService.getAlternativeCopilotLLMConfigBean();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The null check comes first, so no masking is attempted when no alternative
            // configuration exists; otherwise masking follows the same property and admin rule as
            // GET /llm.
            if (configBean != null && StringUtils.equals(System.getProperty("ai.monitor.superuser"), "true") && !UserAuthorityUtil.isAdmin(userAuthority)) {
                configBean.setModelName("仅超管可见");
                configBean.setApiKey("仅超管可见");
            }
            return Response.ok(configBean);
        }, "get alternative llm config error");
    }

    /**
     * Saves all four parts of the submitted CopilotConfigDTO through separate setter calls.
     */
    @PostMapping("/llm")

    public Response setLLMConfig(@RequestBody CopilotConfigDTO configDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The super-user check runs before any setter, so if it throws nothing is stored; a
            // failure in a later setter still leaves the earlier ones saved.
            RequestUtils.aiMonitorSuperUserCheck(userAuthority);
            conversationConfigService.setCopilotLLMConfigBean(configDTO.getLlmConfig());
            conversationConfigService.setCopilotLLMEnableBean(configDTO.getEnable());
            conversationConfigService.setAICloud(configDTO.getAiCloud());
            conversationConfigService.setAlternativeCopilotLLMConfigBean(configDTO.getAlternativeLlmConfig());

            return Response.success();
        }, "config error");
    }

    @PostMapping("/alternative/llm")

    public Response setAlternativeLLMConfig(@RequestBody CopilotLLMConfigBean configBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Same super-user check as POST /llm, done before the alternative settings are stored.
            RequestUtils.aiMonitorSuperUserCheck(UserAuthorityUtil.constructUser(request));
            conversationConfigService.setAlternativeCopilotLLMConfigBean(configBean);
            return Response.success();
        }, "set alternative llm config error");
    }

    /**
     * The results of the liveness calls are not inspected here; the response is success unless one
     * of them throws, so failures reach the client only as exceptions.
     */
    @PostMapping("/llm/alive")
    public Response llmAlive(@RequestBody CopilotConfigDTO configDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.isLLMAlive(configDTO.getLlmConfig(), configDTO.getAiCloud(), UserAuthorityUtil.constructUser(request));
            // The alternative model is checked only when result analysis is enabled in the
            // submitted flags; the enable object must therefore be present in the body.
            if (configDTO.getEnable().isResultAnalysisEnabled()) {
                conversationConfigService.isAlternativeLLMAlive(configDTO.getAlternativeLlmConfig(), configDTO.getAiCloud(), UserAuthorityUtil.constructUser(request));
            }
            return Response.success();
        }, "config error");
    }

    /**
     * Runs outside aiExceptionHandler. The list always starts with "Subject"; "DataCenter" is
     * added only in a DC environment when the caller has DC authority. Example: DC environment
     * without authority gives ["Subject"].
     */
    @GetMapping("/support/modules")
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getModules(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        List<String> modules = new ArrayList<>();
        modules.add("Subject");
        // The && short-circuits, so hasDCAuthority is not called outside a DC environment.
        if (ConversationEnvironmentUtil.isDCEnv()
                && dcManageService.hasDCAuthority(userAuthority)) {
            modules.add("DataCenter");
        }
        return Response.ok(modules);
    }

    /**
     * 是否有数据中心模块
     */
    @GetMapping("/dc/module")
    
    @VisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response hasModule() {
        // Unlike getModules, this checks only the environment, not the caller's authority.
        boolean matches = ConversationEnvironmentUtil.isDCEnv();
        return Response.ok(matches);
    }

    @GetMapping("/knowledge")
    
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getKnowledgeConfig() {
        return aiExceptionHandler.handleException(() -> {
            // Returns the stored knowledge configuration as the service provides it.
            return Response.ok(conversationConfigService.getKnowledgeConfig());
        }, "Get knowledge config error");
    }

    @ResponseBody
    @PostMapping("/knowledge")
    
    public Response saveKnowledgeConfig(@RequestBody KnowledgeConfigDTO knowledgeConfigDTO) {
        // Copies the four DTO fields into a new KnowledgeConfigBean; enable is a primitive, so a
        // body without it saves false.
        return aiExceptionHandler.handleException(() -> {
            KnowledgeConfigBean knowledgeConfigBean = new KnowledgeConfigBean();
            knowledgeConfigBean.setEnable(knowledgeConfigDTO.isEnable());
            knowledgeConfigBean.setName(knowledgeConfigDTO.getName());
            knowledgeConfigBean.setDescription(knowledgeConfigDTO.getDescription());
            knowledgeConfigBean.setUrl(knowledgeConfigDTO.getUrl());
            conversationConfigService.setKnowledgeConfig(knowledgeConfigBean);
            return Response.success();
        }, "Set knowledge config error");
    }

    @GetMapping("/prechat/get")
    
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getPreChatConfig() {
        return aiExceptionHandler.handleException(() -> {
            // Returns the stored pre-chat configuration as the service provides it.
            return Response.ok(conversationConfigService.getPreChatConfig());
        }, "Get preChat config error");
    }

    @ResponseBody
    @PostMapping("/prechat/save")
    
    public Response savePreChatConfig(@RequestBody PreChatConfigDTO preChatConfigDTO) {
        return aiExceptionHandler.handleException(() -> {
            // Builds the bean from enable and url through its two-argument constructor; as with
            // knowledge, a missing enable means false.
            PreChatConfigBean preChatConfigBean = new PreChatConfigBean(preChatConfigDTO.isEnable(), preChatConfigDTO.getUrl());
            conversationConfigService.setPreChatConfig(preChatConfigBean);
            return Response.success();
        }, "Set preChat config error");
    }

    @ResponseBody
    @PostMapping("/analysis/plan/save")
    
    public Response saveAnalysisPlanConfig(@RequestBody AnalysisPlanConfigDTO analysisPlanConfigDTO) {
        return aiExceptionHandler.handleException(() -> {
            // The DTO is handed to the service unchanged.
            dcAnalysisPlanConfigService.saveAnalysisPlanConfig(analysisPlanConfigDTO);
            return Response.success();
        }, "Set analysis plan config error");
    }

    @ResponseBody
    @GetMapping("/analysis/plan")
    
    public Response getAnalysisPlanConfig(@RequestParam String configId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Single-plan lookup passes the caller's authority along with the config id.
            return Response.ok(dcAnalysisPlanConfigService.getAnalysisPlanConfig(configId, userAuthority));
        }, "Get analysis plan config error");
    }

    @ResponseBody
    @GetMapping("/analysis/plan/all")
    
    public Response getAllAnalysisPlanConfig() {
        return aiExceptionHandler.handleException(() -> {
            // Lists every plan without any user authority, unlike the preview endpoint below.
            return Response.ok(dcAnalysisPlanConfigService.getAllAnalysisPlanConfig());
        }, "Get analysis plan config error");
    }

    @ResponseBody
    @GetMapping("/analysis/plan/preview")
    
    public Response getAllAnalysisPlanConfigPreview(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Preview is built with the caller's UserAuthority, so its content can vary by user.
            return Response.ok(dcAnalysisPlanConfigService.getAllAnalysisPlanConfigPreview(UserAuthorityUtil.constructUser(request)));
        }, "Get analysis plan config preview error");
    }

    @DeleteMapping("/analysis/plan/delete")
    
    public Response deleteAnalysisPlanConfig(@RequestParam String configId) {
        return aiExceptionHandler.handleException(() -> {
            // Deletion is by config id only.
            dcAnalysisPlanConfigService.deleteAnalysisPlanConfig(configId);
            return Response.success();
        }, "Delete analysis plan config error");
    }

    @ResponseBody
    @PostMapping("/analysis/plan/copy")
    
    public Response copyAnalysisPlanConfig(@RequestBody AnalysisPlanConfigIdRequestBean config) {
        return aiExceptionHandler.handleException(() -> {
            // Returns whatever copyAnalysisPlanConfig yields for the given id.
            return Response.ok(dcAnalysisPlanConfigService.copyAnalysisPlanConfig(config.getConfigId()));
        }, "Copy analysis plan config error");
    }

    @ResponseBody
    @PostMapping("/analysis/plan/switch")
    public Response switchAnalysisPlanConfig(@RequestBody AnalysisPlanSwitchConfigRequestBean config) {
        return aiExceptionHandler.handleException(() -> {
            // Passes the target field id and the full plan DTO from the body, and returns the
            // service's result.
            return Response.ok(dcAnalysisPlanConfigService.switchMainField(config.getFieldId(), config.getConfig()));
        }, "Copy analysis plan config error");
    }

    @ResponseBody
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    @GetMapping("/home/corp/style")
    
    public Response getCorporateStyle() {
        return aiExceptionHandler.handleException(() -> {
            // This getter carries its own refer value, different from the class-level one used by
            // the matching save endpoint.
            return Response.ok(homePageCustomConfigService.getCorporateStyle());
        }, "Get corporate style config error");
    }

    @ResponseBody
    @PostMapping("/home/corp/style/save")
    
    public Response saveCorporateStyle(@RequestBody CorporateStyleDTO config) {
        return aiExceptionHandler.handleException(() -> {
            // The style DTO is handed to the service unchanged.
            homePageCustomConfigService.saveCorporateStyle(config);
            return Response.success();
        }, "Save corporate style config error");
    }

    @ResponseBody
    @GetMapping("/home/recommend/cards")
    
    public Response getHomeRecommendCards() {
        return aiExceptionHandler.handleException(() -> {
            // Returns the configured custom recommend cards.
            return Response.ok(homePageCustomConfigService.getCustomRecommendCards());
        }, "Get corporate style config error");
    }

    @ResponseBody
    @PostMapping("/home/recommend/cards/save/all")
    
    public Response saveRecommendCards(@RequestBody HomePageCustomConfigBean config) {
        return aiExceptionHandler.handleException(() -> {
            // The whole card list goes to the service in one call rather than card by card.
            homePageCustomConfigService.saveAllCustomRecommendCard(config.getCards());
            return Response.success();
        }, "save all cards config error");
    }

    @ResponseBody
    @GetMapping("/home/recommend/questions")
    
    public Response getSubjectRecommendQuestion(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // The service takes a list of subject ids, so the single id is wrapped in a
            // one-element immutable list.
            return Response.ok(homePageCustomConfigService.getSubjectRecommendQuestions(Collections.singletonList(subjectId)));
        }, "save recommend questions config error");
    }

    @ResponseBody
    @PostMapping("/home/recommend/questions/save")
    
    public Response saveRecommendQuestions(@RequestBody HomeSubjectRecommendQuestionsDTO questionsDTO, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Saves the submitted question list together with the caller's authority.
            homePageCustomConfigService.saveSubjectRecommendQuestion(questionsDTO.getQuestions(), UserAuthorityUtil.constructUser(request));
            return Response.success();
        }, "save recommend questions config error");
    }

    @ResponseBody
    @DeleteMapping("/home/recommend/questions/delete")
    
    public Response deleteRecommendQuestions(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // Removes the recommend questions of one subject.
            homePageCustomConfigService.deleteSubjectRecommendQuestion(subjectId);
            return Response.success();
        }, "save recommend questions config error");
    }

    @ResponseBody
    @GetMapping("/home/recommend/questions/subjects")
    public Response getSubjectRecommendQuestionSubjects(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Returns the subject ids that have recommend questions, scoped by the caller's
            // authority.
            return Response.ok(homePageCustomConfigService.getRecommendQuestionSubjectIds(UserAuthorityUtil.constructUser(request)));
        }, "Get corporate style config error");
    }

    @GetMapping(value = "/subjects/close/fuzzy/match")
    public Response closeAllFuzzyMatch(){
        return aiExceptionHandler.handleException(() -> {
            // Takes no parameters and applies to every subject field at once.
            preLoadConfigService.closeAllSubjectFieldFuzzyMatch();
            return Response.success();
        }, "Check is refreshing all subjects error");
    }

    @ResponseBody
    @GetMapping("/predict/enable")
    
    @VisitRefer(refer = "plugin-bi-intelligent-qa")
    public Response getPredictionEnable() {
        // Returns the stored prediction switch.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getPredictionEnable()), "getPredictionEnable config error");
    }

    @ResponseBody
    @PostMapping("/predict/enable")

    public Response setPredictionEnable(@RequestParam Boolean enable) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.setPredictionEnable(enable);
            return Response.success();
        }, "setPredictionEnable config error");
    }

    @GetMapping("/voice")
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getVoiceConfig() {
        // Returns the stored voice configuration as the service provides it.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getVoiceConfig()), "Get voice config error");
    }

    @ResponseBody
    @PostMapping("/voice")
    public Response saveVoiceConfig(@RequestBody VoiceConfigBean voiceConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            // The bound VoiceConfigBean is stored as received.
            conversationConfigService.setVoiceConfig(voiceConfigBean);
            return Response.success();
        }, "Set voice config error");
    }

    @GetMapping("/agent")
    public Response getAgentConfig() {
        // Returns the stored agent configuration as the service provides it.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getAgentConfig()), "Get agent config error");
    }

    @ResponseBody
    @PostMapping("/agent")
    public Response saveAgentConfig(@RequestBody AgentConfigData agentConfigData) {
        return aiExceptionHandler.handleException(() -> {
            // The bound AgentConfigData is stored as received.
            conversationConfigService.setAgentConfig(agentConfigData);
            return Response.success();
        }, "Set agent config error");
    }

    @GetMapping("/solberix/address")
    public Response getSolbeRixAddress() {
        // Returns the stored address value.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getSolbeRixAddress()), "Get address config error");
    }

    @ResponseBody
    @PostMapping("/solberix/address")
    public Response setSolbeRixAddress(@RequestParam String address) {
        return aiExceptionHandler.handleException(() -> {
            // The address string is passed through without any checks in this method.
            conversationConfigService.setSolbeRixAddress(address);
            return Response.success();
        }, "Set address config error");
    }

    @GetMapping("/im/robot/config")
    public Response getIMRobotConfigs() {
        // Returns all stored IM robot configurations.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getIMRobotConfigs()), "Get im robot config error");
    }

    @ResponseBody
    @PostMapping("/im/robot/config")
    public Response saveIMRobotConfig(@RequestBody IMRobotConfigBean robotConfigBean, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The domain name is taken from the incoming request by IMRobotCommonHelper and passed
            // with the robot config, and storing and starting happen in one service call.
            conversationConfigService.setAndStartIMRobotConfig(IMRobotCommonHelper.getDomainNameFromRequest(request), robotConfigBean);
            return Response.success();
        }, "Set im robot config error");
    }

    @DeleteMapping("/im/robot/config")
    public Response deleteIMRobotConfig(@RequestParam String robotId) {
        return aiExceptionHandler.handleException(() -> {
            // Deletion is by robot id only.
            conversationConfigService.deleteIMRobotConfig(robotId);
            return Response.success();
        }, "Delete im robot config error");
    }

    @GetMapping("/business/rule/subjects")
    public Response getBusinessRuleSubjects(HttpServletRequest request) {
        // Subject list is scoped by passing the caller's UserAuthority.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getBusinessRuleSubjects(UserAuthorityUtil.constructUser(request))), "config error");
    }

    @PostMapping("/business/rule/subject")
    public Response addBusinessRuleSubject(@RequestParam String subjectId, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Only the caller's user id, not the full authority, is recorded with the added
            // subject.
            conversationConfigService.addBusinessRuleSubject(subjectId, UserAuthorityUtil.constructUser(request).getUserId());
            return Response.success();
        }, "config error");
    }

    @DeleteMapping("/business/rule/subject")
    public Response deleteBusinessRuleSubject(@RequestParam String subjectId) {
        return aiExceptionHandler.handleException(() -> {
            // Removes one subject from the business-rule subjects.
            conversationConfigService.deleteBusinessRuleSubject(subjectId);
            return Response.success();
        }, "config error");
    }

    @GetMapping("/business/rules")
    public Response getBusinessRules(@RequestParam String subjectId, @RequestParam RangeType rangeType) {
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getBusinessRulesBySubjectIdAndRangeType(subjectId, rangeType)), "config error");
    }

    @PostMapping("/business/rules")
    public Response configBusinessRules(@RequestBody BusinessRulesDTO businessRulesDTO) {
        return aiExceptionHandler.handleException(() -> {
            // Whole rule set for one DTO is passed to the service in a single call.
            conversationConfigService.configBusinessRules(businessRulesDTO);
            return Response.success();
        }, "config error");
    }

    @DeleteMapping("/business/rules")
    public Response deleteBusinessRules(@RequestParam List<String> ruleIds) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.deleteBusinessRules(ruleIds);
            return Response.success();
        }, "config error");
    }

    @GetMapping("/business/rules/displayed")
    public Response getDisplayedBusinessRules(HttpServletRequest request) {
        // Rules shown to a user are chosen by the service from the caller's UserAuthority.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getDisplayedBusinessRulesForUser(UserAuthorityUtil.constructUser(request))), "config error");
    }

    @PostMapping("/business/rules/add")
    public Response addBusinessRules(@RequestBody List<BusinessRulesDTO> businessRulesDTOList) {
        return aiExceptionHandler.handleException(() -> {
            // Accepts a JSON array and passes the whole list to the service in one call.
            conversationConfigService.addBusinessRules(businessRulesDTOList);
            return Response.success();
        }, "config error");
    }

    @PostMapping("/business/rules/update")
    public Response updateBusinessRules(@RequestBody BusinessRulesDTO businessRulesDTO) {
        return aiExceptionHandler.handleException(() -> {
            // Updates from a single DTO.
            conversationConfigService.updateBusinessRules(businessRulesDTO);
            return Response.success();
        }, "config error");
    }

    @GetMapping("/dashboard/aliases")
    public Response getDashboardAliases() {
        // Returns the stored dashboard scenario aliases.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getDashboardAliases()), "config error");
    }

    @PostMapping("/dashboard/aliases")
    public Response saveDashboardAliases(@RequestBody List<DashboardScenarioDTO> scenarios) {
        return aiExceptionHandler.handleException(() -> {
            // The scenario list is stored as received.
            conversationConfigService.saveDashboardAliases(scenarios);
            return Response.success();
        }, "config error");
    }

    @GetMapping("/max/turn/rounds")
    public Response getMaxTurnRounds() {
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getMaxTurnRounds()), "getMaxTurnRounds config error");
    }

    @PostMapping("/max/turn/rounds")
    public Response setMaxTurnRounds(@RequestParam Integer maxTurnRounds) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.setMaxTurnRounds(maxTurnRounds);
            return Response.success();
        }, "setMaxTurnRounds config error");
    }

    @GetMapping("/table/clean/job")
    public Response getTableCleanJobConfig() {
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getTableCleanJobConfig()), "getTableCleanJobConfig config error");
    }

    @PostMapping("/table/clean/job")
    public Response setTableCleanJobConfig(@RequestParam Boolean enable) {
        return aiExceptionHandler.handleException(() -> {
            conversationConfigService.setTableCleanJobConfig(enable);
            return Response.success();
        }, "setTableCleanJobConfig config error");
    }

    @GetMapping("/system/language")
    @VisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getSystemLanguageConfig() {
        // Readable under either refer value listed, while the save endpoint relies on the
        // class-level one.
        return aiExceptionHandler.handleException(() -> Response.ok(conversationConfigService.getSystemLanguageConfig()), "Get system language config error");
    }

    @PostMapping("/system/language")
    public Response setSystemLanguageConfig(@RequestBody SystemLanguageConfigBean languageConfigBean) {
        return aiExceptionHandler.handleException(() -> {
            // The bound language bean is stored as received.
            conversationConfigService.setSystemLanguageConfig(languageConfigBean);
            return Response.success();
        }, "Set system language config error");
    }

    @ResponseBody
    @GetMapping("/home/dashboard/recommend/questions")
    public Response getDashboardRecommendQuestions() {
        // Returns the stored dashboard recommend questions.
        return aiExceptionHandler.handleException(() -> Response.ok(homePageCustomConfigService.getDashboardRecommendQuestions()), "get dashboard recommend questions config error");
    }

    @ResponseBody
    @PostMapping("/home/dashboard/recommend/questions")
    public Response saveDashboardRecommendQuestions(@RequestBody List<DashboardRecommendQuestionConfigDTO> questions, HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Saves the list together with the caller's authority, like the per-subject variant.
            homePageCustomConfigService.saveDashboardRecommendQuestion(questions, UserAuthorityUtil.constructUser(request));
            return Response.success();
        }, "save dashboard recommend questions config error");
    }


    /**
     * Serves as the body for POST /model and /test/alive and as the GET /model response; port is a
     * primitive int, so an absent port reads as 0.
     */
    @Data
    @ToString
    private static class ModelConfigBean {
        String host;

        int port;
    }
    @Data
    @ToString
    private static class AICloudUrlConfigBean {
        private String modelType;

        private String host;

        private int port;
    }

    @Data
    @ToString
    private static class ApiKeyConfigBean {
        String apiKey;

    }

    /**
     * Used both as the request body of POST /alias and /auto/alias and as the GET /alias response.
     */
    @Data
    @ToString
    private static class AliasesBean {

        String subjectId;

        List<TableAliasesDTO> tableAliasesList;

        List<CustomWordsAliasesDTO> customWordsAliasesList;

        List<ConversationParamDTO> paramList;
    }


    /**
     * Body of POST /trending: the subject id and its full word list.
     */
    @Data
    @ToString
    private static class TrendingConfigBean {

        String subjectId;

        List<String> wordsList;
    }


    /**
     * Response wrapper for GET /trending; it holds only the word list.
     */
    @Data
    @ToString
    private static class TrendingListBean {

        List<String> wordsList;
    }


    /**
     * Body of POST /domain/questions; each list element pairs one domain question with its
     * specific questions.
     */
    @Data
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    private static class SubjectDomainQuestionBean {

        String subjectId;

        List<DomainQuestionsBean> domainQuestionList;
    }

    /**
     * The all-args constructor is what getDomainQuestion uses to turn each map entry into an
     * element.
     */
    @Data
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    private static class DomainQuestionsBean {

        String domainQuestion;

        List<String> specificQuestions;
    }

    /**
     * Filled by fastjson2 from the raw request body in importAliases, through the no-args
     * constructor and Lombok setters.
     */
    @Data
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    private static class AliasImportRequestBean {

        private String attachmentId;

        private String subjectId;
    }

    /**
     * Shared shape for the GET /llm response and the POST /llm and /llm/alive bodies.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class CopilotConfigDTO {
        private CopilotLLMConfigBean llmConfig;
        private ConversationLLMEnableBean enable;
        private AICloudUrlBean aiCloud;
        private CopilotLLMConfigBean alternativeLlmConfig;
    }

    /**
     * Request body of POST /knowledge, copied field by field into KnowledgeConfigBean.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class KnowledgeConfigDTO {
        private boolean enable;
        private String name;
        private String description;
        private String url;
    }

    /**
     * Request body of POST /prechat/save, turned into a PreChatConfigBean through its two-argument
     * constructor.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class PreChatConfigDTO {
        private boolean enable;
        private String url;
    }

    /**
     * Body of POST /analysis/plan/copy, carrying only the id of the plan to copy.
     */
    @Data
    private static class AnalysisPlanConfigIdRequestBean {
        private String configId;
    }

    /**
     * Body of POST /analysis/plan/switch: the target field id plus the full plan DTO.
     */
    @Data
    private static class AnalysisPlanSwitchConfigRequestBean {
        private AnalysisPlanConfigDTO config;
        private String fieldId;
    }

    /**
     * Body of POST /home/recommend/cards/save/all, wrapping the card list under cards.
     */
    @Data
    private static class HomePageCustomConfigBean {
        private List<CustomRecommendCardDTO> cards;
    }

    /**
     * Body of POST /home/recommend/questions/save, wrapping the list under questions.
     */
    @Data
    private static class HomeSubjectRecommendQuestionsDTO {

        private List<RecommendQuestionConfigDTO> questions;
    }


    @Data
    private static class HomeCorporateIconConfigDTO {
        private String icon;
    }

}
