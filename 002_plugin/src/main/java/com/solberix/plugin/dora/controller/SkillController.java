/*
 * Serves skill configuration endpoints under /dora/config. The list endpoint returns localized
 * available skills, and the deprecated endpoints create, read, update, delete and inspect skills
 * through SkillService; every endpoint runs its work inside ExceptionHandler.handleException with
 * its own error message. Creating a skill looks up a general template for the requested scenario
 * in the user's locale and gives the skill a name unique within that scenario, and updating fills
 * omitted fields from the stored skill before saving. Locale always comes from the user built from
 * the servlet request.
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
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillResourceBindingDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillResourceOptionsDTO;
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

/**
 * Skill 相关通用接口。
 */
@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class SkillController {

    /**
     * Services are fetched from ConversationContext when the controller is constructed and kept
     * for the life of the instance.
     */
    private final SkillService skillService = ConversationContext.getBean(SkillService.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final SkillFactory skillFactory = ConversationContext.getBean(SkillFactory.class);
    private final AvailableSkillService availableSkillService = ConversationContext.getBean(AvailableSkillService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);

    @GetMapping("/skills")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_READ)
    public Response getSkills(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Locale resolution happens inside the lambda here, so a failure while resolving it
            // also goes through handleException.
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
            // The bean is converted as returned; unlike delete, no not-found check is made in this
            // method.
            SkillBean skillBean = skillService.getSkillById(id);
            return Response.ok(SkillDTO.fromBean(skillBean));
        }, "query skill by id error");
    }

    @GetMapping("/skills/add")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response createDoraSkill(@RequestParam("skillScenario") SkillScenarioType skillScenario,
                                    HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The guard runs inside handleException, so a null scenario becomes an
            // IllegalArgumentException handled there instead of reaching the template lookup.
            if (skillScenario == null) {
                throw new IllegalArgumentException("Skill scenario cannot be empty");
            }
            Locale locale = resolveRequestLocale(request);
            SkillBean template = resolveTemplateByScenario(skillScenario, locale);
            // Without a matching template, the name falls back to the enum constant's name, the
            // description to an empty string and skillCategory to null.
            String baseName = template != null ? template.getName() : skillScenario.name();
            String description = template != null ? template.getDescription() : "";
            // The name is made unique only among skills of the same scenario, so an equal name may
            // still exist under another scenario.
            String name = generateUniqueSkillName(baseName, skillScenario);
            SkillBean bean = SkillBean.builder()
                    .name(name)
                    .description(description)
                    .skillType(SkillType.GENERAL)
                    .category(skillScenario)
                    .skillCategory(template != null ? template.getSkillCategory() : null)
                    .build();
            // The skill is read back by the returned id, so the response reflects what was stored
            // rather than the builder's input.
            String skillId = skillService.createSkill(bean);
            SkillBean created = skillService.getSkillById(skillId);
            return Response.ok(SkillDTO.fromBean(created));
        }, "add dora skill error");
    }

    @PostMapping("/skills/update")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response updateSkill(@RequestBody SkillDTO dto) {
        return aiExceptionHandler.handleException(() -> {
            // Both guards run inside handleException, so a null body or empty id is reported
            // through it with the "update skill error" message.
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
            // The scenario is copied onto the DTO before conversion, while custom config and
            // datasource ids are restored on the built bean afterwards.
            if (dto.getSkillScenario() == null && existing.getCategory() != null) {
                dto.setSkillScenario(existing.getCategory());
            }
            SkillBean bean = dto.toBean();
            if (bean.getSkillCustomConfig() == null) {
                bean.setSkillCustomConfig(existing.getSkillCustomConfig());
            }
            // Only a null value on the built bean is replaced by the stored one; any non-null
            // value, an empty list included, is saved as given.
            if (bean.getDatasourceIds() == null) {
                bean.setDatasourceIds(existing.getDatasourceIds());
            }
            skillService.saveSkill(bean);
            return Response.success();
        }, "update skill error");
    }

    @PostMapping("/skills/{id}/delete")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response deleteSkill(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            // Looking the skill up first makes an unknown id fail with "Skill not found" before
            // deleteSkill is called.
            SkillBean existing = skillService.getSkillById(id);
            if (existing == null) {
                throw new IllegalArgumentException("Skill not found: " + id);
            }
            skillService.deleteSkill(id);
            return Response.success();
        }, "delete skill error");
    }

    @GetMapping("/skills/{id}/agents")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getAgentsUsingSkill(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            List<AgentBean> agents = skillService.getAgentsUsingSkill(id);
            // Each agent using the skill is converted with AgentDTO::fromBean, keeping the order
            // the service returned.
            List<AgentDTO> result = agents.stream()
                    .map(AgentDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "get skill agents error");
    }

    @GetMapping("/skills/resource/options")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getSkillResourceOptions() {
        return aiExceptionHandler.handleException(() -> {
            // All datasources are listed and each is converted with fromBean(bean, false);
            // datasources are the only field set on the options DTO.
            List<DatasourceDTO> datasourceDTOS = datasourceService.getAllDatasources().stream()
                    .map(bean -> DatasourceDTO.fromBean(bean, false))
                    .collect(Collectors.toList());
            SkillResourceOptionsDTO response = SkillResourceOptionsDTO.builder()
                    .datasources(datasourceDTOS)
                    .build();
            return Response.ok(response);
        }, "get skill resource options error");
    }

    @GetMapping("/skills/{id}/resources")
    @Deprecated
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public Response getSkillResources(@PathVariable String id) {
        return aiExceptionHandler.handleException(() -> {
            SkillBean bean = getExistingSkill(id);
            SkillResourceBindingDTO result = SkillResourceBindingDTO.builder()
                    .datasourceIds(bean.getDatasourceIds() != null ? bean.getDatasourceIds() : Collections.emptyList())
                    .build();
            return Response.ok(result);
        }, "get skill resources error");
    }

    /**
     * Shared not-found guard; getSkillResources is its only caller, while the other endpoints
     * repeat the same check inline.
     */
    private SkillBean getExistingSkill(String id) {
        SkillBean bean = skillService.getSkillById(id);
        if (bean == null) {
            throw new IllegalArgumentException("Skill not found: " + id);
        }
        return bean;
    }

    /**
     * Picks the first general template for the locale whose category equals the scenario, or null
     * when none matches; since scenario is the receiver of equals, templates with a null category
     * are skipped.
     */
    private SkillBean resolveTemplateByScenario(SkillScenarioType scenario, Locale locale) {
        return skillFactory.getGeneralTemplates(locale).stream()
                .filter(t -> scenario.equals(t.getCategory()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the user from the request on each call and lets the language service choose the
     * locale for that user and request.
     */
    private Locale resolveRequestLocale(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return languageService.resolveLocale(userAuthority, request);
    }

    // Appends "_1", "_2", ... until the name is unique within the scenario
    private String generateUniqueSkillName(String baseName, SkillScenarioType category) {
        // Names of all skills in the given category are collected into a set, so each candidate
        // below is checked without rescanning the skill list.
        Set<String> existingNames = skillService.getAllSkills().stream()
                .filter(s -> category.equals(s.getCategory()))
                .map(SkillBean::getName)
                .collect(Collectors.toSet());
        if (!existingNames.contains(baseName)) {
            return baseName;
        }
        // Example: base "Sales" with existing {"Sales", "Sales_1"} tries "Sales_1", then returns
        // "Sales_2"; the loop ends because the set is finite.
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
