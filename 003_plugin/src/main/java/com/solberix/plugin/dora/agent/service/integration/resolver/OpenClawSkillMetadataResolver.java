/*
 * Builds an OpenClaw skill DTO from a skill bean by adding metadata for its bound datasource ids
 * and knowledge space ids. For each datasource id, a data-center node is looked up first. The
 * node's source id is preferred when loading the datasource, with the raw id used as a fallback.
 * Knowledge spaces are found by filtering the hub's full space list against the requested ids. The
 * four services are injected through the constructor and are the only state the resolver holds.
 */
package com.solberix.plugin.dora.agent.service.integration.resolver;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeBaseDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawDatasourceBindingDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillDTO;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OpenClawSkillMetadataResolver {

    private final SkillService skillService;
    private final DatasourceService datasourceService;
    private final DataCenterService dataCenterService;
    private final KnowledgeHubService knowledgeHubService;

    public OpenClawSkillMetadataResolver(
            SkillService skillService,
            DatasourceService datasourceService,
            DataCenterService dataCenterService,
            KnowledgeHubService knowledgeHubService) {
        this.skillService = skillService;
        this.datasourceService = datasourceService;
        this.dataCenterService = dataCenterService;
        this.knowledgeHubService = knowledgeHubService;
    }

    /**
     * Converts the bean once and passes that same DTO's id lists to both resolvers, so the
     * metadata always describes the converted skill.
     */
    public OpenClawSkillDTO toOpenClawSkillDTO(SkillBean skillBean) {
        SkillDTO skillDTO = SkillDTO.fromBean(skillBean);
        return OpenClawSkillDTO.fromSkillDTO(
                skillDTO,
                resolveDatasourceMetadata(skillDTO.getDatasourceIds()),
                resolveKnowledgeBaseMetadata(skillDTO.getKnowledgeSpaceIds())
        );
    }

    /**
     * Delegates directly to the skill service and is visible only inside this package.
     */
    SkillBean getSkillById(String skillId) {
        return skillService.getSkillById(skillId);
    }

    /**
     * Returns one binding per non-blank id, in input order, and skips null or blank ids.
     * Duplicates are kept: ["a", " a "] yields two bindings for "a". A binding is still added when
     * neither the node nor the datasource is found; it then carries only its binding id.
     */
    private List<OpenClawDatasourceBindingDTO> resolveDatasourceMetadata(List<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<OpenClawDatasourceBindingDTO> result = new ArrayList<>();
        for (String datasourceId : datasourceIds) {
            String normalizedId = trimToNull(datasourceId);
            if (normalizedId == null) {
                continue;
            }

            // The node may be null, so the node fields and the datasource fields below are each
            // guarded by their own null check.
            DataCenterNodeBean nodeBean = dataCenterService.getById(normalizedId);
            DatasourceBean datasourceBean = resolveDatasourceBean(normalizedId, nodeBean);
            OpenClawDatasourceBindingDTO dto = new OpenClawDatasourceBindingDTO();
            dto.setBindingId(normalizedId);
            if (nodeBean != null) {
                dto.setSourceId(nodeBean.getSourceId());
                dto.setNodeName(nodeBean.getNodeName());
                dto.setNodeType(nodeBean.getNodeType());
                dto.setEntryId(nodeBean.getEntryId());
            }
            if (datasourceBean != null) {
                DatasourceDTO datasourceDTO = DatasourceDTO.fromBean(datasourceBean, false);
                dto.setDatasourceId(datasourceDTO.getId());
                dto.setDatasourceName(datasourceDTO.getName());
                dto.setDatasourceDescription(datasourceDTO.getDescription());
                dto.setDatasourceType(datasourceDTO.getType());
                dto.setDatasourceStatus(datasourceDTO.getStatus());
                dto.setSchemaFieldsCount(datasourceDTO.getSchemaFieldsCount());
                dto.setSubjectId(datasourceDTO.getSubjectId());
                dto.setSubjectName(datasourceDTO.getSubjectName());
                dto.setFolderId(datasourceDTO.getFolderId());
                dto.setFolderPath(datasourceDTO.getFolderPath());
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Prefers the node's source id: binding "n1" whose node has source id "ds9" loads "ds9". If
     * the node is absent, its source id is blank, or "ds9" is not found, the binding id itself is
     * tried as a datasource id. The result may still be null.
     */
    private DatasourceBean resolveDatasourceBean(String datasourceId, DataCenterNodeBean nodeBean) {
        if (nodeBean != null && StringUtils.isNotBlank(nodeBean.getSourceId())) {
            DatasourceBean bean = datasourceService.getDatasourceById(nodeBean.getSourceId());
            if (bean != null) {
                return bean;
            }
        }
        return datasourceService.getDatasourceById(datasourceId);
    }

    /**
     * Keeps the hub's spaces whose id appears in the request, so results follow hub order, not
     * request order. Requested ids are not trimmed, so " s1" will not match "s1". Unknown ids add
     * nothing, null spaces are dropped, and a null hub list gives an empty result.
     */
    private List<KnowledgeBaseDTO> resolveKnowledgeBaseMetadata(List<String> knowledgeSpaceIds) {
        if (knowledgeSpaceIds == null || knowledgeSpaceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<KnowledgeBaseBean> spaces = knowledgeHubService.getSpaces();
        if (spaces == null) {
            return Collections.emptyList();
        }
        return spaces.stream()
                .filter(Objects::nonNull)
                .filter(space -> knowledgeSpaceIds.contains(space.getId()))
                .map(KnowledgeBaseDTO::fromBean)
                .collect(Collectors.toList());
    }

    /**
     * Maps null, empty and whitespace-only strings to null and trims everything else, so " ds1 "
     * becomes "ds1".
     */
    private String trimToNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }
}
