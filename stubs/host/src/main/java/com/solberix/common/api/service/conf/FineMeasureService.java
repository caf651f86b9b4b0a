package com.solberix.common.api.service.conf;

import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;

import java.util.Map;

/**
 * Host stand-in: the BI platform's FineMeasureService, with only the members the plug-in calls.
 */
public interface FineMeasureService {
    void modifyMeasure(MeasureModifyRequestBean requestBean, UserAuthority userAuthority);

    Map<String, MeasureCollectionResponseBean> getMeasureBySubject(SubjectIdsRequestBean requestBean, UserAuthority userAuthority);
}
