/*
 * Serves skill configuration endpoints: the list of available skills for the caller's locale, and
 * creating, reading, updating and deleting skills, plus reporting the agents and data resources
 * tied to them. Each handler runs its body inside aiExceptionHandler.handleException with a fixed
 * error label, so anything thrown in the lambda passes through that handler. This includes the
 * IllegalArgumentException raised for missing input or unknown IDs. The locale comes from the
 * caller's UserAuthority through UserLanguageConfigService and drives both the available-skill
 * list and which general template seeds a new skill. New skills get a name made unique within
 * their scenario category by numeric suffixes.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeBaseDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillResourceBindingDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillResourceOptionsDTO;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillService;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class SkillController {

    private final SkillService skillService;

    private final DatasourceService datasourceService;
    private final KnowledgeHubService knowledgeHubService;
    private final ExceptionHandler aiExceptionHandler;
    private final SkillFactory skillFactory;
    private final AvailableSkillService availableSkillService;
    private final UserLanguageConfigService languageService;


    /**
     * All seven collaborators are fetched from ConversationContext in the constructor, so each is
     * resolved once per controller instance rather than per request.
     */
    public SkillController() {
        this.skillService = ConversationContext.getBean(SkillService.class);
        this.datasourceService = ConversationContext.getBean(DatasourceService.class);
        this.knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.skillFactory = ConversationContext.getBean(SkillFactory.class);
        this.availableSkillService = ConversationContext.getBean(AvailableSkillService.class);
        this.languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    }

    /**
     * The available skills are fetched for the locale resolved from the caller, so the list
     * follows the user's language setting.
     */
    @GetMapping("/skills")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_READ)
    public Response getSkills(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            Locale locale = resolveRequestLocale(request);
            List<AvailableSkillDTO> skills = availableSkillService.getAvailableSkills(locale);
            return Response.ok(skills);
        }, "query skills error");
    }

    @GetMapping("/skills/{id}/query")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    @Deprecated
    public Response querySkillById(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            SkillBean skillBean = skillService.getSkillById(id);
            return Response.ok(SkillDTO.fromBean(skillBean));
        }, "query skill by id error");
    }

    /**
     * The scenario selects a general template for the caller's locale. If one exists, its name,
     * description and skill category seed the new skill; otherwise the enum constant name and an
     * empty description are used. Example: with no template, baseName is scenario.name(), and if
     * that name already exists in the category, the skill is named with _1 appended. After
     * creation, the skill is read back by its new id, so the response reflects what was stored.
     */
    @GetMapping("/skills/add")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response createDoraSkill(@RequestParam("skillScenario") SkillScenarioType skillScenario,
                                    HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // A missing scenario fails here with a clear message instead of reaching the template
            // lookup and name generation, which both call equals on it.
            if (skillScenario == null) {
                throw new IllegalArgumentException("Skill scenario cannot be empty");
            }

            Locale locale = resolveRequestLocale(request);
            SkillBean template = resolveTemplateByScenario(skillScenario, locale);

            String baseName = template != null
                    ? template.getName()
                    : skillScenario.name();
            String description = template != null
                    ? template.getDescription()
                    : "";

            String name = generateUniqueSkillName(baseName, skillScenario);

            SkillBean bean = SkillBean.builder()
                    .name(name)
                    .description(description)
                    .skillType(SkillType.GENERAL)
                    .category(skillScenario)
                    .skillCategory(template != null ? template.getSkillCategory() : null)
                    .build();

            String skillId = skillService.createSkill(bean);
            SkillBean created = skillService.getSkillById(skillId);

            return Response.ok(SkillDTO.fromBean(created));
        }, "add dora skill error");
    }


    /**
     * Works as a partial update: fields the DTO leaves null are filled from the stored skill
     * before saving, and an unknown id is rejected before anything is written.
     */
    @PostMapping("/skills/update")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response updateSkill(@RequestBody SkillDTO dto) {
        return aiExceptionHandler.handleException(() -> {
            if (dto == null) {
                throw new IllegalArgumentException("Skill config cannot be null");
            }
            if (StringUtils.isEmpty(dto.getId())) {
                throw new IllegalArgumentException("Skill id cannot be empty");
            }

            String id = dto.getId();
            SkillBean existing = skillService.getSkillById(id);
            if (existing == null) {
                throw new IllegalArgumentException("Skill not found: " + id);
            }

            // The stored category is copied into the DTO before toBean, so the skill keeps its
            // scenario when the client omits it.
            if (dto.getSkillScenario() == null && existing.getCategory() != null) {
                dto.setSkillScenario(existing.getCategory());
            }

            SkillBean bean = dto.toBean();
            // Only null means keep the stored value. A null config, datasource list or
            // knowledge-space list is taken from the existing skill, while an empty list is saved
            // as sent and replaces the stored one.
            if (bean.getSkillCustomConfig() == null) {
                bean.setSkillCustomConfig(existing.getSkillCustomConfig());
            }
            if (bean.getDatasourceIds() == null) {
                bean.setDatasourceIds(existing.getDatasourceIds());
            }
            if (bean.getKnowledgeSpaceIds() == null) {
                bean.setKnowledgeSpaceIds(existing.getKnowledgeSpaceIds());
            }
            skillService.saveSkill(bean);
            return Response.success();
        }, "update skill error");
    }

    /**
     * Deletion first confirms that the skill exists, so an unknown id produces "Skill not found"
     * instead of reaching deleteSkill.
     */
    @PostMapping("/skills/{id}/delete")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response deleteSkill(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            SkillBean existing = skillService.getSkillById(id);
            if (existing == null) {
                throw new IllegalArgumentException("Skill not found: " + id);
            }
            skillService.deleteSkill(id);
            return Response.success();
        }, "delete skill error");
    }

    /**
     * Each agent that uses the skill is converted to AgentDTO, keeping the order the service
     * returns them in.
     */
    @GetMapping("/skills/{id}/agents")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getAgentsUsingSkill(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            List<AgentBean> agents = skillService.getAgentsUsingSkill(id);
            List<AgentDTO> result = agents.stream()
                    .map(AgentDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "get skill agents error");
    }

    /**
     * Lists every datasource and knowledge space as candidates for binding. Datasources are
     * converted with false as the second fromBean argument, and both lists go into one
     * SkillResourceOptionsDTO.
     */
    @GetMapping("/skills/resource/options")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getSkillResourceOptions() {
        return aiExceptionHandler.handleException(() -> {
            List<DatasourceDTO> datasourceDTOS = datasourceService.getAllDatasources().stream()
                    .map(bean -> DatasourceDTO.fromBean(bean, false))
                    .collect(Collectors.toList());
            List<KnowledgeBaseDTO> knowledgeBaseDTOS = knowledgeHubService.getSpaces().stream()
                    .map(KnowledgeBaseDTO::fromBean)
                    .collect(Collectors.toList());
            SkillResourceOptionsDTO response = SkillResourceOptionsDTO.builder()
                    .datasources(datasourceDTOS)
                    .knowledgeBases(knowledgeBaseDTOS)
                    .build();
            return Response.ok(response);
        }, "get skill resource options error");
    }

    /**
     * A missing datasource or knowledge-space list is replaced with an empty list, so both fields
     * of the result are non-null.
     */
    @GetMapping("/skills/{id}/resources")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getSkillResources(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            SkillBean bean = getExistingSkill(id);
            SkillResourceBindingDTO result = SkillResourceBindingDTO.builder()
                    .datasourceIds(bean.getDatasourceIds() != null ? bean.getDatasourceIds() : Collections.emptyList())
                    .knowledgeSpaceIds(bean.getKnowledgeSpaceIds() != null ? bean.getKnowledgeSpaceIds() : Collections.emptyList())
                    .build();
            return Response.ok(result);
        }, "get skill resources error");
    }


    /**
     * Shared lookup that turns a missing skill into an IllegalArgumentException carrying the
     * requested id in its message.
     */
    private SkillBean getExistingSkill(String id) {
        SkillBean bean = skillService.getSkillById(id);
        if (bean == null) {
            throw new IllegalArgumentException("Skill not found: " + id);
        }
        return bean;
    }

    /**
     * Returns the first general template for the locale whose category equals the scenario, or
     * null when none matches, so callers must handle null.
     */
    private SkillBean resolveTemplateByScenario(SkillScenarioType scenario, Locale locale) {
        return skillFactory.getGeneralTemplates(locale).stream()
                .filter(template -> scenario.equals(template.getCategory()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the caller's authority from the request and lets the language service choose the
     * locale from that authority and the request.
     */
    private Locale resolveRequestLocale(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return languageService.resolveLocale(userAuthority, request);
    }

    /**
     * Only names of skills in the same category are compared, so the same base name may exist
     * under different categories. Example: existing names {"Sales", "Sales_1"} in the category
     * give "Sales_2", and with neither present "Sales" is returned unchanged. The loop always ends
     * because the set of names is finite, so some suffix is eventually free.
     */
    private String generateUniqueSkillName(String baseName, SkillScenarioType category) {
        Set<String> existingNames = skillService.getAllSkills().stream()
                .filter(s -> category.equals(s.getCategory()))
                .map(SkillBean::getName)
                .collect(Collectors.toSet());

        if (!existingNames.contains(baseName)) {
            return baseName;
        }

        int i = 1;
        while (true) {
            String candidate = baseName + "_" + i;
            if (!existingNames.contains(candidate)) {
                return candidate;
            }
            i++;
        }
    }
}
