package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.ResourceIdsRequestBean;
import com.solberix.burger.api.response.configuration.table.ResourcePositionBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FinePositionService, with only the members the plug-in calls.
 */
public class FinePositionService {
    /**
     * The positions of the given subjects in the resource tree: the sample subject stands in the
     * sample package; no other subject is known.
     */
    public ResourcePositionBean getSubjectPositions(ResourceIdsRequestBean request, UserAuthority userAuthority) {
        ResourcePositionBean positions = new ResourcePositionBean();
        host.SampleData sample = host.SampleData.get();
        if (request.getIds() != null && request.getIds().contains(sample.getSubjectId())) {
            positions.getPositionMap().put(sample.getSubjectId(), sample.getPackageName());
        }
        return positions;
    }
}
