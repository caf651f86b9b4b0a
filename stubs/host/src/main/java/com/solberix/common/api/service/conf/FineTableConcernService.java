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
     * Subject id to the table relations configured in it, for each requested subject that the
     * host holds (the sample subject and those created at run time). This host keeps no table
     * relations, so each list is empty.
     */
    public Map<String, ConcernCollectionResponseBean> getTableConcernBySubject(SubjectIdsRequestBean request, UserAuthority userAuthority) throws FineEngineException {
        Map<String, ConcernCollectionResponseBean> concerns = new HashMap<>();
        if (request != null && request.getSubjectIds() != null) {
            for (String subjectId : request.getSubjectIds()) {
                if (host.SampleData.get().isSubject(subjectId) || host.SampleSubjectCell.INSTANCE.tables(subjectId) != null) {
                    concerns.put(subjectId, new ConcernCollectionResponseBean());
                }
            }
        }
        return concerns;
    }
}
