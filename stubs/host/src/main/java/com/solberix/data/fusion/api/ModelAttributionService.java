package com.solberix.data.fusion.api;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;

/**
 * Host stand-in: the BI platform's ModelAttributionService, with only the members the plug-in calls.
 */
public interface ModelAttributionService {
    AttributionResponseBean getIndexAttribution(String indexId, UserAuthority userAuthority);
}
