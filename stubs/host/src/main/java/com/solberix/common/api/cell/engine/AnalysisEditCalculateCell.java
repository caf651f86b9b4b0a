package com.solberix.common.api.cell.engine;

import com.solberix.base.tuple.Pair;
import com.solberix.common.api.cell.context.AnalysisEditCalculateContext;
import com.solberix.common.api.result.BIDetailResult;
import com.solberix.common.api.vo.table.AnalysisTableEditInputVO;
import com.solberix.common.impl.desensitization.parser.DesensitizationParser;

import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisEditCalculateCell, with only the members the plug-in calls.
 */
public interface AnalysisEditCalculateCell {
    Pair<BIDetailResult, List<DesensitizationParser>> getAnalysisTableColumnData(String tableName, AnalysisTableEditInputVO editInputVO, AnalysisEditCalculateContext context);
}
