/*
 * Lombok data holder for an aggregated execution outcome: intention details plus the table, SQL
 * and message fields that the fetch result also defines.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 聚合执行结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteResultDTO {

    private String intentionType;
    private String dsl;
    private String completedQuery;
    private List<AIIntentionBean> intentions;
    /**
     * Reuses the fetch result's nested table type, so both results carry tables of the same shape.
     */
    private List<FetchDataResultDTO.TableResultDTO> tables;
    private String sql;
    private List<String> sqlList;
    private String message;
    private String fdaBlockMarkdown;
}
