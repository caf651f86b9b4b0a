/*
 * Reads and saves per-datasource field config overrides through the preload field config
 * repository, storing each under an owner id made of a fixed prefix plus the datasource id.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 目录字段配置存储，使用 DORA_BI_CATALOG_CONFIG:: 前缀加数据源 id 作为配置的 owner。
 */
@AutoBind
public class BiCatalogFieldConfigStore {
    private static final String CONFIG_OWNER_PREFIX = "DORA_BI_CATALOG_CONFIG::";
    private final PreloadFieldConfigRepo fieldConfigRepo;

    /**
     * Looks the repository up from the conversation context; the package-private constructor below
     * takes it directly instead.
     */
    public BiCatalogFieldConfigStore() {
        this(ConversationContext.getBean(PreloadFieldConfigRepo.class));
    }

    BiCatalogFieldConfigStore(PreloadFieldConfigRepo fieldConfigRepo) {
        this.fieldConfigRepo = fieldConfigRepo;
    }

    public List<PreLoadFieldConfigDTO> getOverrides(String datasourceId) {
        List<PreloadFieldConfigBean> configs = fieldConfigRepo.getBySubjectId(toConfigOwnerId(datasourceId));
        // A null and an empty repository result both give an empty list, so callers never receive
        // null.
        if (configs == null || configs.isEmpty()) {
            return Collections.emptyList();
        }
        return configs.stream()
                .map(PreLoadFieldConfigDTO::fromBean)
                .collect(Collectors.toList());
    }

    public void saveOverride(String datasourceId, PreLoadFieldConfigDTO fieldConfig) {
        // Saves one override as a single-element list, converted to a bean owned by the prefixed
        // id; a null fieldConfig throws here.
        fieldConfigRepo.save(Collections.singletonList(fieldConfig.toBean(toConfigOwnerId(datasourceId))));
    }

    /**
     * For example, datasource id ds1 becomes DORA_BI_CATALOG_CONFIG::ds1; reads and writes both
     * use this, so their keys match.
     */
    private String toConfigOwnerId(String datasourceId) {
        return CONFIG_OWNER_PREFIX + datasourceId;
    }
}
