/*
 * Holds the outcome of one dashboard search and renders it as a short text summary through
 * toSummary; Lombok generates the accessors and the builder.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.dora.agent.core.session.SkillResultData;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * 仪表板检索Skill 结果数据
 */
@Data
@Builder
public class DashboardSearchSkillResult implements SkillResultData {

    /** 用户查询 */
    private String query;

    /** 回答文本 */
    private String answer;

    /** 主结果仪表板 ID */
    private String primaryAssetId;

    /** 主结果仪表板名称 */
    private String primaryAssetName;

    /** 主结果仪表板类型 */
    private String primaryAssetType;

    /** 候选仪表板名称列表 */
    private List<String> candidateNames;

    @Override
    public String toSummary() {
        // The query line is always written, and a null query appears as the text "null". The
        // answer and primary-name lines appear only when set. Candidates are reported as a count,
        // not as names, and primaryAssetId and primaryAssetType are left out of the summary.
        StringBuilder sb = new StringBuilder();
        sb.append("查询: ").append(query).append("\n");
        if (answer != null) {
            sb.append("回答: ").append(answer).append("\n");
        }
        if (primaryAssetName != null) {
            sb.append("主结果: ").append(primaryAssetName).append("\n");
        }
        if (candidateNames != null) {
            sb.append("候选数量: ").append(candidateNames.size()).append("\n");
        }
        return sb.toString();
    }
}
