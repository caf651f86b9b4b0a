package com.solberix.common.api.cell.engine;

import com.solberix.base.tuple.Pair;
import com.solberix.common.api.cell.context.AnalysisEditCalculateContext;
import com.solberix.common.api.result.BIDetailResult;
import com.solberix.common.api.vo.table.AnalysisTableEditInputVO;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.impl.desensitization.parser.DesensitizationParser;

import java.util.List;

/**
 * Host stand-in: the BI platform's AnalysisEditCalculateCell, with only the members the plug-in calls.
 */
public interface AnalysisEditCalculateCell {
    Pair<BIDetailResult, List<DesensitizationParser>> getAnalysisTableColumnData(String tableName, AnalysisTableEditInputVO editInputVO, AnalysisEditCalculateContext context);

    /**
     * The current fields of the edited analysis table (first) and those of the step before (second).
     */
    Pair<List<FieldVO>, List<FieldVO>> parseCurrentAndPreFields(String tableName, AnalysisTableEditInputVO editInputVO, UserAuthority userAuthority) throws FineEngineException;

    /**
     * For each current field, in order, whether the user may use it.
     */
    List<Boolean> getFieldAuthStatus(String tableName, AnalysisTableEditInputVO editInputVO, UserAuthority userAuthority) throws FineEngineException;
}
