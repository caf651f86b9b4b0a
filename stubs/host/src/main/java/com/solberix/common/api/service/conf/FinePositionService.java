package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.burger.api.response.configuration.table.ResourcePositionBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FinePositionService, with only the members the plug-in calls.
 */
public class FinePositionService {
    /**
     * The positions of the given subjects in the resource tree. This host keeps no resource tree,
     * so no position is known.
     */
    public ResourcePositionBean getSubjectPositions(ResourceIdsRequestBean request, UserAuthority userAuthority) {
        return new ResourcePositionBean();
    }
}
