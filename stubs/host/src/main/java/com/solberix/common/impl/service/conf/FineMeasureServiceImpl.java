package com.solberix.common.impl.service.conf;

import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineMeasureService;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.request.measure.MeasureModifyRequestBean;
import com.solberix.dashboard.api.response.report.dashboard.measure.MeasureCollectionResponseBean;
import host.SampleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the BI platform's FineMeasureServiceImpl, with only the members the plug-in
 * calls. The sample data set (host.SampleData) keeps its computed measures as fields of its table
 * and has no user-defined measures: its subject has an empty measure list. The measures that a
 * modification adds in the subject's edit session (such as a copy of a field) are kept for the run,
 * until one removes them, in the data pool of the subject's widgets being edited
 * (FineWidgetCustomPoolHelper).
 */
public class FineMeasureServiceImpl implements FineMeasureService {

    /** The measures added to each subject, by subject id. */
    private static final Map<String, List<MeasureFullConfigBean>> ADDED = new ConcurrentHashMap<>();

    @Override
    public void modifyMeasure(MeasureModifyRequestBean requestBean, UserAuthority userAuthority) {
        List<MeasureFullConfigBean> measures = ADDED.computeIfAbsent(requestBean.getSubjectId(), id -> new CopyOnWriteArrayList<>());
        if (requestBean.getMeasureIdsToRemove() != null) {
            measures.removeIf(measure -> requestBean.getMeasureIdsToRemove().contains(measure.getMeasureValue().getMeasureId()));
        }
        measures.addAll(requestBean.getMeasureToAdd());
    }

    /** The measures added to the subject. */
    public static List<MeasureFullConfigBean> added(String subjectId) {
        return subjectId == null ? new ArrayList<>() : new ArrayList<>(ADDED.getOrDefault(subjectId, new ArrayList<>()));
    }

    /** The field id that an added measure copies (its source); null for any other id. */
    public static String copiedFieldId(String measureId) {
        for (List<MeasureFullConfigBean> measures : ADDED.values()) {
            for (MeasureFullConfigBean measure : measures) {
                if (measureId.equals(measure.getMeasureValue().getMeasureId()) && measure.getMeasureValue().getValue() instanceof AbstractMeasureBean) {
                    return ((AbstractMeasureBean) measure.getMeasureValue().getValue()).getSource();
                }
            }
        }
        return null;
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
