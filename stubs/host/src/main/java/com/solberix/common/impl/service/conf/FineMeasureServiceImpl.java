package com.solberix.common.impl.service.conf;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;
import host.SampleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's FineMeasureServiceImpl, with only the members the plug-in
 * calls. The sample data set (host.SampleData) keeps its computed measures as fields of its table
 * and has no user-defined measures: its subject has an empty measure list, and a modification is
 * not kept.
 */
public class FineMeasureServiceImpl implements FineMeasureService {

    @Override
    public void modifyMeasure(MeasureModifyRequestBean requestBean, UserAuthority userAuthority) {
    }

    @Override
    public Map<String, MeasureCollectionResponseBean> getMeasureBySubject(SubjectIdsRequestBean requestBean, UserAuthority userAuthority) {
        Map<String, MeasureCollectionResponseBean> measures = new HashMap<>();
        String subjectId = SampleData.get().getSubjectId();
        if (requestBean != null && requestBean.getSubjectIds() != null && requestBean.getSubjectIds().contains(subjectId)
                && FineSubjectServiceImpl.mayRead(userAuthority)) {
            MeasureCollectionResponseBean collection = new MeasureCollectionResponseBean();
            collection.setMeasureList(new ArrayList<>());
            measures.put(subjectId, collection);
        }
        return measures;
    }
}
