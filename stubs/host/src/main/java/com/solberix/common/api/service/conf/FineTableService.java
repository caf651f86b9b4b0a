package com.solberix.common.api.service.conf;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.request.configuration.table.TableNamesRequestBean;
import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.common.exception.FineEngineException;
import java.util.List;
import java.util.ArrayList;

/**
 * Host stand-in: the BI platform's FineTableService, with only the members the plug-in calls.
 */
public class FineTableService {

    /**
     * This host keeps no business tables, so none are visible.
     */
    public List<BusinessTableBean> getTableBeans(TableNamesRequestBean request, UserAuthority userAuthority) {
        return new ArrayList<>();
    }

    /**
     * Records that the tables were visited (for the host's recently-used list); this host keeps no
     * business tables, so there is nothing to record.
     */
    public void recordTableVisit(ResourceIdsRequestBean requestBean) throws FineEngineException {
    }
}
