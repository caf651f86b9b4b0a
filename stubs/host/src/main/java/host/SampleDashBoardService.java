package host;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.RelationInfoResponseBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.request.widget.RelationInfoRequestBean;
import com.solberix.dashboard.api.request.widget.RelationInfoAnalysisEntityBean;
import com.solberix.dashboard.api.request.widget.RelationInfoAnalysisFieldBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.foundation.utils.ServiceFieldIdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's dashboard service over the sample data set. A widget is found
 * by its id among the saved widgets and dashboards (host.SavedResources) and the sample dashboard's
 * widgets (host.SampleDashboard); a saved dashboard is kept in host.SavedResources. The fields asked
 * about that are items of the data center's package (host.SampleDataCenter) are all over the sample
 * table, so each is related to each other one; no other field relation is known.
 */
public class SampleDashBoardService implements FineDashBoardService {

    @Override
    public WidgetBean getWidgetById(String widgetId) {
        return SavedResources.INSTANCE.widget(widgetId).orElse(null);
    }

    @Override
    public void saveReport(ReportBean reportBean, UserAuthority userAuthority) {
        SavedResources.INSTANCE.saveReport(reportBean);
    }

    @Override
    public RelationInfoResponseBean getRelationInfo(RelationInfoRequestBean requestBean, UserAuthority userAuthority) {
        RelationInfoResponseBean relations = new RelationInfoResponseBean();
        relations.setCodeMap(new java.util.HashMap<>());
        relations.setRelationMap(new java.util.HashMap<>());
        for (RelationInfoAnalysisEntityBean entity : requestBean.getEntityBeans()) {
            List<RelationInfoAnalysisFieldBean> fields = new ArrayList<>(entity.getAnalysisIndexBeans());
            fields.addAll(entity.getAnalysisDimensionBeans());
            for (RelationInfoAnalysisFieldBean field : fields) {
                if (SampleDataCenter.INSTANCE.field(ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(field.getId())) != null) {
                    relations.getCodeMap().put(relations.getCodeMap().size(), field.getId());
                }
            }
        }
        for (Integer code : relations.getCodeMap().keySet()) {
            List<Integer> related = new ArrayList<>(relations.getCodeMap().keySet());
            related.remove(code);
            relations.getRelationMap().put(code, related);
        }
        return relations;
    }
}
