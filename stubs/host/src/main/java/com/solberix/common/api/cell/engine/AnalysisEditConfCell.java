package com.solberix.common.api.cell.engine;

import com.solberix.common.api.vo.table.TableFieldsVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Host stand-in: the BI platform's AnalysisEditConfCell, with only the members the plug-in calls.
 */
public interface AnalysisEditConfCell {
    Map<String, Optional<TableFieldsVO>> getFieldInfo(List<String> tableNames, UserAuthority userAuthority);
}
