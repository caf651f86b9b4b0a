package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.concern.ConcernCollectionResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's FineTableConcernService, with only the members the plug-in calls.
 */
public class FineTableConcernService {
    /**
     * Subject id to the table relations configured in it. This host keeps no table relations, so
     * the map is empty.
     */
    public Map<String, ConcernCollectionResponseBean> getTableConcernBySubject(SubjectIdsRequestBean request, UserAuthority userAuthority) throws FineEngineException {
        return new HashMap<>();
    }
}
