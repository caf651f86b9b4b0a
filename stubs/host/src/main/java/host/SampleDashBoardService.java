package host;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.RelationInfoResponseBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.request.widget.RelationInfoRequestBean;
import com.solberix.dashboard.api.service.FineDashBoardService;

/**
 * Host stand-in: the BI platform's dashboard service over the sample data set. A widget is found
 * by its id among the saved widgets and dashboards (host.SavedResources) and the sample dashboard's
 * widgets (host.SampleDashboard); a saved dashboard is kept in host.SavedResources; the sample data
 * set holds no data-center fields, so no field relation is known.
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
        return relations;
    }
}
