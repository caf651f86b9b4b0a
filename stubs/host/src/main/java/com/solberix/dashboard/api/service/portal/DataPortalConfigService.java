package com.solberix.dashboard.api.service.portal;

import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's DataPortalConfigService, with only the members the plug-in calls.
 */
public interface DataPortalConfigService {
    List<BusinessTableBean> getTableById(List<String> tableIds, String userId);
}
