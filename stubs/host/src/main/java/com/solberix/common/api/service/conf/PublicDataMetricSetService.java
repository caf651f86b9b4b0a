package com.solberix.common.api.service.conf;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.burger.bean.semantic.cafield.DCSemanticCalculateFieldDetailBean;

/**
 * Host stand-in: the BI platform's PublicDataMetricSetService, with only the members the plug-in calls.
 */
public class PublicDataMetricSetService {

    /**
     * This host keeps no metric sets, so no calculated field has details.
     */
    public DCSemanticCalculateFieldDetailBean getMetricSetDimMeaDetailInfo(String metricSetId, String fieldId, UserAuthority userAuthority) {
        return null;
    }
}
