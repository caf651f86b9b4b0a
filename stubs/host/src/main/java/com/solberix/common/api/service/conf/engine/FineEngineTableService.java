package com.solberix.common.api.service.conf.engine;

import com.solberix.common.api.vo.table.TableFullConfigVO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;

import java.util.List;

/**
 * Host stand-in: the BI platform's FineEngineTableService, with only the members the plug-in calls.
 */
public interface FineEngineTableService {
    TableFullConfigVO getTableFullConfigVOByTableName(String tableName, UserAuthority userAuthority);

    String getEngineType();

    List<BusinessFieldBean> getFieldBeansByTableName(String tableName, UserAuthority userAuthority);
}
