/*
 * Classifies the result of a history round and derives that class from an IntentionStatus: three
 * statuses have their own result type, and every other status counts as a normal DATA_QUERY
 * result.
 */
package com.solberix.plugin.conversation.type;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

public enum HistoryRoundResultType {
    //分析断点非正常结果
    ANALYSIS_BREAK,
    //问数的正常结果
    DATA_QUERY,
    //归因分析
    ATTRIBUTION,
    //分析规划
    ANALYSIS_PLAN,
    ;

    public static HistoryRoundResultType getTypeByIntentionStatus(IntentionStatus intentionStatus) {
        // A null status throws NullPointerException at this switch instead of reaching the default
        // branch.
        switch (intentionStatus) {
            case INTENT_ANALYSIS_BREAK:
                return HistoryRoundResultType.ANALYSIS_BREAK;
            case INTENT_ANALYSIS_PLAN:
                return HistoryRoundResultType.ANALYSIS_PLAN;
            case INTENTION_ATTRIBUTION_ANALYSIS:
                return HistoryRoundResultType.ATTRIBUTION;
            default:
                return HistoryRoundResultType.DATA_QUERY;
        }
    }
}
