package com.solberix.common.api.service.conf.engine;

import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineEngineTableService, with only the members the plug-in calls.
 */
public interface FineEngineTableService {
    TableFullConfigVO getTableFullConfigVOByTableName(String tableName, UserAuthority userAuthority);

    String getEngineType();
}
