/*
 * Holds one file field's term entry for the agent side: where the field sits (file, sheet, field
 * name), its business terms and source, and a list of per-enum-value terms with a Boolean flag
 * marking that list as truncated. Lombok generates the accessors, equals/hashCode, both
 * constructors and a builder.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Agent 侧文件字段术语条目。 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FileSemanticAgentFieldTermDTO {
    /** 字段节点 ID */
    private String nodeId;
    /** sourceId */
    private String sourceId;
    /** 文件名 */
    private String fileName;
    /** Sheet 名 */
    private String sheetName;
    /** 字段名 */
    private String fieldName;
    /** 字段业务术语 */
    private String businessTerms;
    /** 字段来源 */
    private String fieldSource;
    /** 字段枚举术语 */
    private List<EnumValueTermDTO> enumValueTerms;
    /** 枚举术语是否被截断 */
    private Boolean enumValueTermsTruncated;

    /**
     * Being static, it can be created without an outer instance; each entry pairs one enum value
     * with its business terms and their source.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class EnumValueTermDTO {
        /** 枚举值 */
        private String enumValue;
        /** 枚举值业务术语 */
        private String businessTerms;
        /** 枚举术语来源 */
        private String fieldSource;
    }
}
