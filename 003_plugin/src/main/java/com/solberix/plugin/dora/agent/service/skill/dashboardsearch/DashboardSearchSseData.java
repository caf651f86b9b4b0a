package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * SSE 返回体
 */
@Data
@Builder
public class DashboardSearchSseData {

    /** 仪表板 block 列表 */
    private List<String> fdaBlocks;

    /** 主结果仪表板检索条目 */
    private RetrievalResultDTO primaryResult;

    /** 回答文本 */
    private String answer;
}
