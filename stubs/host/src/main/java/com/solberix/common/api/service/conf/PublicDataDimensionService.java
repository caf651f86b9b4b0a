package com.solberix.common.api.service.conf;

import com.solberix.burger.api.response.configuration.model.dimension.DimensionCalculateResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's PublicDataDimensionService, with only the members the plug-in calls.
 */
public interface PublicDataDimensionService {
    DimensionCalculateResultBean getDimensionResult(String dimensionId, UserAuthority userAuthority);
}
