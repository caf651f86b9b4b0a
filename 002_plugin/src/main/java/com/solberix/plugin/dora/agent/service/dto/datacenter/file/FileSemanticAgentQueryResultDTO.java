package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 文件语义 Agent 查询结果。 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FileSemanticAgentQueryResultDTO {
    /** 术语条目 */
    private List<FileSemanticAgentFieldTermDTO> items;
    /** 是否被截断 */
    private Boolean truncated;
}
