/*
 * Builds the skill payload for OpenClaw. A SkillBean becomes a SkillDTO, and each datasource id on
 * that skill becomes a binding DTO that carries data-center node details and datasource details.
 * For each id the node is looked up first, and its source id is preferred for the datasource
 * lookup over the raw id. A missing node or datasource leaves those binding fields unset rather
 * than dropping the binding, so the output has one entry per non-blank id, in input order.
 */
package com.solberix.plugin.dora.agent.service.integration.resolver;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawDatasourceBindingDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillDTO;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenClawSkillMetadataResolver {
    private final SkillService skillService;
    private final DatasourceService datasourceService;
    private final DataCenterService dataCenterService;

    public OpenClawSkillMetadataResolver(SkillService skillService,
                                         DatasourceService datasourceService,
                                         DataCenterService dataCenterService) {
        this.skillService = skillService;
        this.datasourceService = datasourceService;
        this.dataCenterService = dataCenterService;
    }

    /**
     * The ids are read from the SkillDTO, not the bean, so the ids resolved are the ones
     * SkillDTO.fromBean produces.
     */
    public OpenClawSkillDTO toOpenClawSkillDTO(SkillBean skillBean) {
        SkillDTO skillDTO = SkillDTO.fromBean(skillBean);
        return OpenClawSkillDTO.fromSkillDTO(skillDTO, resolveDatasourceMetadata(skillDTO.getDatasourceIds()));
    }

    /**
     * Package-private pass-through to the skill service that adds no lookup logic of its own.
     */
    SkillBean getSkillById(String skillId) {
        return skillService.getSkillById(skillId);
    }

    /**
     * Null or empty input gives an immutable empty list; otherwise a new mutable list is built.
     */
    private List<OpenClawDatasourceBindingDTO> resolveDatasourceMetadata(List<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<OpenClawDatasourceBindingDTO> result = new ArrayList<>();
        for (String datasourceId : datasourceIds) {
            // Blank or null ids are skipped; other ids are trimmed, so " ds1 " is looked up and
            // reported as "ds1".
            String normalizedId = trimToNull(datasourceId);
            if (normalizedId == null) {
                continue;
            }

            DataCenterNodeBean nodeBean = dataCenterService.getById(normalizedId);
            DatasourceBean datasourceBean = resolveDatasourceBean(normalizedId, nodeBean);
            OpenClawDatasourceBindingDTO dto = new OpenClawDatasourceBindingDTO();
            // The binding id is always the trimmed input id, even when the datasource found has a
            // different id.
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

    private DatasourceBean resolveDatasourceBean(String datasourceId, DataCenterNodeBean nodeBean) {
        // A node with a non-blank source id is tried first. If that lookup returns null, or there
        // is no node, the input id itself is used. Example: node n1 with source id d7 resolves d7,
        // and if d7 is not found, n1 is tried as a datasource id.
        if (nodeBean != null && StringUtils.isNotBlank(nodeBean.getSourceId())) {
            DatasourceBean bean = datasourceService.getDatasourceById(nodeBean.getSourceId());
            if (bean != null) {
                return bean;
            }
        }
        return datasourceService.getDatasourceById(datasourceId);
    }

    private String trimToNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }
}
