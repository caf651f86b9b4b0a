package com.solberix.plugin.dora.agent.service.datacenter.file.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;
import com.solberix.plugin.dora.agent.repository.FileSemanticInfoRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.datacenter.file.AgentFileDatasourceScopeResolver;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticAgentQueryService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasourceScopeDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticAgentFieldTermDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticAgentQueryResultDTO;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@AutoBind
public class FineFileSemanticAgentQueryService implements FileSemanticAgentQueryService {

    private static final String OBJECT_TYPE_FIELD = "field";
    private static final String OBJECT_TYPE_ENUM_VALUE = "enumValue";
    private static final int DEFAULT_LIMIT = 20;
    private static final int MAX_LIMIT = 50;
    private static final int MAX_ENUM_VALUE_TERMS_PER_FIELD = 50;

    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentFileDatasourceScopeResolver fileDatasourceScopeResolver =
            ConversationContext.getBean(AgentFileDatasourceScopeResolver.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);
    private final FileSemanticInfoRepo semanticInfoRepo = ConversationContext.getBean(FileSemanticInfoRepo.class);

    @Override
    public FileSemanticAgentQueryResultDTO queryFieldTerms(String agentId, String requestedNodeId,
                                                           String fieldName, String keyword, Integer limit) {
        if (StringUtils.isEmpty(agentId)) {
            throw new IllegalArgumentException("agentId cannot be empty");
        }
        if (StringUtils.isEmpty(fieldName) && StringUtils.isEmpty(keyword)) {
            throw new IllegalArgumentException("fieldName or keyword is required");
        }

        int cappedLimit = normalizeLimit(limit);
        List<FileSemanticAgentFieldTermDTO> items = new ArrayList<>();
        List<FileDatasourceScopeDTO> scopes = resolveBoundFileScopes(agentId, requestedNodeId);
        Map<String, List<FileSemanticInfoBean>> semanticInfosBySource = querySemanticInfos(scopes);
        Map<String, String> fileNames = new LinkedHashMap<>();
        for (FileDatasourceScopeDTO scope : scopes) {
            appendMatchedTerms(items, scope, semanticInfosBySource.get(scope.getSourceId()),
                    fileNames, fieldName, keyword);
        }
        items.sort(Comparator.comparing(FileSemanticAgentFieldTermDTO::getFileName, Comparator.nullsLast(String::compareTo))
                .thenComparing(FileSemanticAgentFieldTermDTO::getSheetName, Comparator.nullsLast(String::compareTo))
                .thenComparing(FileSemanticAgentFieldTermDTO::getFieldName, Comparator.nullsLast(String::compareTo)));
        boolean truncated = items.size() > cappedLimit;
        if (truncated) {
            items = new ArrayList<>(items.subList(0, cappedLimit));
        }
        return FileSemanticAgentQueryResultDTO.builder()
                .items(items)
                .truncated(truncated)
                .build();
    }

    private List<FileDatasourceScopeDTO> resolveBoundFileScopes(String agentId, String requestedNodeId) {
        AgentBean agent = agentService.getAgentById(agentId);
        if (agent == null) {
            return Collections.emptyList();
        }
        return fileDatasourceScopeResolver.resolve(agent, requestedNodeId);
    }

    private Map<String, List<FileSemanticInfoBean>> querySemanticInfos(List<FileDatasourceScopeDTO> scopes) {
        Set<String> sourceIds = new LinkedHashSet<>();
        for (FileDatasourceScopeDTO scope : scopes) {
            if (scope != null && StringUtils.isNotEmpty(scope.getSourceId())) {
                sourceIds.add(scope.getSourceId());
            }
        }
        if (sourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<FileSemanticInfoBean>> semanticInfosBySource = new LinkedHashMap<>();
        Set<String> objectTypes = new LinkedHashSet<>();
        objectTypes.add(OBJECT_TYPE_FIELD);
        objectTypes.add(OBJECT_TYPE_ENUM_VALUE);
        for (FileSemanticInfoBean semanticInfo : semanticInfoRepo.findBySourceIdsAndObjectTypes(sourceIds, objectTypes)) {
            if (semanticInfo == null || StringUtils.isEmpty(semanticInfo.getSourceId())) {
                continue;
            }
            semanticInfosBySource.computeIfAbsent(semanticInfo.getSourceId(), key -> new ArrayList<>())
                    .add(semanticInfo);
        }
        return semanticInfosBySource;
    }

    private void appendMatchedTerms(List<FileSemanticAgentFieldTermDTO> items, FileDatasourceScopeDTO scope,
                                    List<FileSemanticInfoBean> semanticInfos, Map<String, String> fileNames,
                                    String fieldName, String keyword) {
        if (scope == null || semanticInfos == null || semanticInfos.isEmpty()) {
            return;
        }
        String fileName = resolveFileName(fileNames, scope.getSourceId(), scope.getNodeName());
        Map<String, FieldSemanticGroup> semanticGroups = groupByField(semanticInfos);
        for (FieldSemanticGroup group : semanticGroups.values()) {
            if (!matchesFieldName(group.getFieldName(), fieldName)) {
                continue;
            }
            boolean fieldTermMatched = isFieldTermMatched(group.getFieldSemantic(), fieldName, keyword);
            List<FileSemanticInfoBean> matchedEnumValueTerms =
                    findMatchedEnumValueTerms(group.getEnumValueSemantics(), fieldName, keyword);
            if (!fieldTermMatched && matchedEnumValueTerms.isEmpty()) {
                continue;
            }
            EnumValueTerms enumValueTerms = toEnumValueTerms(matchedEnumValueTerms);
            FileSemanticInfoBean fieldSemantic = group.getFieldSemantic();
            items.add(FileSemanticAgentFieldTermDTO.builder()
                    .nodeId(scope.getNodeId())
                    .sourceId(scope.getSourceId())
                    .fileName(fileName)
                    .sheetName(group.getSheetName())
                    .fieldName(group.getFieldName())
                    .businessTerms(fieldSemantic == null ? null : fieldSemantic.getBusinessTerms())
                    .fieldSource(fieldSemantic == null ? null : fieldSemantic.getFieldSource())
                    .enumValueTerms(enumValueTerms.getItems())
                    .enumValueTermsTruncated(enumValueTerms.isTruncated())
                    .build());
        }
    }

    private Map<String, FieldSemanticGroup> groupByField(List<FileSemanticInfoBean> semanticInfos) {
        Map<String, FieldSemanticGroup> groups = new LinkedHashMap<>();
        for (FileSemanticInfoBean record : semanticInfos) {
            if (record == null || StringUtils.isEmpty(record.getFieldName())) {
                continue;
            }
            groups.computeIfAbsent(fieldKey(record), key -> new FieldSemanticGroup(record)).add(record);
        }
        return groups;
    }

    // sheet 与字段标识以控制字符分隔，避免与普通文本冲突
    private String fieldKey(FileSemanticInfoBean record) {
        String sheetKey = record.getSheetId() == null ? "" : record.getSheetId();
        String fieldKey = StringUtils.isEmpty(record.getFieldId()) ? record.getFieldName() : record.getFieldId();
        return sheetKey + '\u0001' + fieldKey;
    }

    private List<FileSemanticInfoBean> findMatchedEnumValueTerms(List<FileSemanticInfoBean> enumValueSemantics,
                                                                 String fieldName, String keyword) {
        List<FileSemanticInfoBean> matchedTerms = new ArrayList<>();
        for (FileSemanticInfoBean enumValueSemantic : enumValueSemantics) {
            if (isEnumValueTermMatched(enumValueSemantic, fieldName, keyword)) {
                matchedTerms.add(enumValueSemantic);
            }
        }
        return matchedTerms;
    }

    private EnumValueTerms toEnumValueTerms(List<FileSemanticInfoBean> enumValueSemantics) {
        enumValueSemantics.sort(Comparator.comparing(FileSemanticInfoBean::getEnumValue,
                Comparator.nullsLast(String::compareTo)));
        boolean truncated = enumValueSemantics.size() > MAX_ENUM_VALUE_TERMS_PER_FIELD;
        List<FileSemanticInfoBean> limitedTerms = truncated
                ? enumValueSemantics.subList(0, MAX_ENUM_VALUE_TERMS_PER_FIELD)
                : enumValueSemantics;
        List<FileSemanticAgentFieldTermDTO.EnumValueTermDTO> items = new ArrayList<>();
        for (FileSemanticInfoBean enumValueSemantic : limitedTerms) {
            items.add(FileSemanticAgentFieldTermDTO.EnumValueTermDTO.builder()
                    .enumValue(enumValueSemantic.getEnumValue())
                    .businessTerms(enumValueSemantic.getBusinessTerms())
                    .fieldSource(enumValueSemantic.getFieldSource())
                    .build());
        }
        return new EnumValueTerms(items, truncated);
    }

    private String resolveFileName(Map<String, String> fileNames, String sourceId, String fallbackName) {
        if (fileNames.containsKey(sourceId)) {
            return fileNames.get(sourceId);
        }
        String fileName = resolveFileName(sourceId, fallbackName);
        fileNames.put(sourceId, fileName);
        return fileName;
    }

    private String resolveFileName(String sourceId, String fallbackName) {
        DatasourceBean datasource = datasourceService.getDatasourceById(sourceId);
        if (datasource != null && datasource.getConfig() instanceof UploadFileConfig) {
            String fileName = ((UploadFileConfig) datasource.getConfig()).getFileName();
            if (StringUtils.isNotEmpty(fileName)) {
                return fileName;
            }
        }
        return fallbackName;
    }

    private boolean isFieldTermMatched(FileSemanticInfoBean record, String fieldName, String keyword) {
        return record != null
                && StringUtils.isNotEmpty(record.getBusinessTerms())
                && matchesFieldName(record.getFieldName(), fieldName)
                && (StringUtils.isEmpty(keyword)
                || containsIgnoreCase(record.getFieldName(), keyword)
                || containsIgnoreCase(record.getBusinessTerms(), keyword));
    }

    private boolean isEnumValueTermMatched(FileSemanticInfoBean record, String fieldName, String keyword) {
        return record != null
                && StringUtils.isNotEmpty(record.getBusinessTerms())
                && matchesFieldName(record.getFieldName(), fieldName)
                && (StringUtils.isEmpty(keyword)
                || containsIgnoreCase(record.getFieldName(), keyword)
                || containsIgnoreCase(record.getEnumValue(), keyword)
                || containsIgnoreCase(record.getBusinessTerms(), keyword));
    }

    private boolean matchesFieldName(String value, String expected) {
        return StringUtils.isEmpty(expected) || equalsIgnoreCase(value, expected);
    }

    private int normalizeLimit(Integer limit) {
        if (limit == null) {
            return DEFAULT_LIMIT;
        }
        return Math.max(1, Math.min(limit, MAX_LIMIT));
    }

    private boolean equalsIgnoreCase(String value, String expected) {
        return value != null && expected != null && value.equalsIgnoreCase(expected);
    }

    private boolean containsIgnoreCase(String value, String keyword) {
        return value != null && keyword != null
                && value.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    private static class FieldSemanticGroup {
        private final String sheetName;
        private final String fieldName;
        private FileSemanticInfoBean fieldSemantic;
        private final List<FileSemanticInfoBean> enumValueSemantics = new ArrayList<>();

        private FieldSemanticGroup(FileSemanticInfoBean semanticInfo) {
            this.sheetName = semanticInfo.getSheetName();
            this.fieldName = semanticInfo.getFieldName();
        }

        private void add(FileSemanticInfoBean semanticInfo) {
            if (OBJECT_TYPE_FIELD.equals(semanticInfo.getObjectType()) && fieldSemantic == null) {
                fieldSemantic = semanticInfo;
            } else if (OBJECT_TYPE_ENUM_VALUE.equals(semanticInfo.getObjectType())) {
                enumValueSemantics.add(semanticInfo);
            }
        }

        private String getSheetName() {
            return sheetName;
        }

        private String getFieldName() {
            return fieldName;
        }

        private FileSemanticInfoBean getFieldSemantic() {
            return fieldSemantic;
        }

        private List<FileSemanticInfoBean> getEnumValueSemantics() {
            return enumValueSemantics;
        }
    }

    private static class EnumValueTerms {
        private final List<FileSemanticAgentFieldTermDTO.EnumValueTermDTO> items;
        private final boolean truncated;

        private EnumValueTerms(List<FileSemanticAgentFieldTermDTO.EnumValueTermDTO> items, boolean truncated) {
            this.items = items;
            this.truncated = truncated;
        }

        private List<FileSemanticAgentFieldTermDTO.EnumValueTermDTO> getItems() {
            return items;
        }

        private boolean isTruncated() {
            return truncated;
        }
    }
}
