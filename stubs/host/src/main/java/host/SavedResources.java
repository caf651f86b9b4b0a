package host;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.request.configuration.publish.ResourcePublishRequestBean;
import com.solberix.burger.api.request.configuration.subject.SubjectCopyRequestBean;
import com.solberix.burger.api.response.configuration.doc.DocIndexBean;
import com.solberix.burger.api.response.configuration.publish.SubjectPublishResourceInfoBean;
import com.solberix.burger.api.response.configuration.report.ReportIndexBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineReportIndexService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.api.service.publish.FinePublishService;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemInfo;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.dashboard.api.bean.doc.DocBean;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.request.report.DocAddRequestBean;
import com.solberix.dashboard.api.request.report.ReportAddRequestBean;
import com.solberix.dashboard.api.request.widget.WidgetAddRequestBean;
import com.solberix.dashboard.api.service.FineAnalysisDocumentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's store of what the program saves in subjects, with the services
 * that save there (widget and dashboard indexes, subject changes, documents) and the publish
 * service that reads the dashboards published to the directory. Widgets, dashboards (reports),
 * documents and subjects are kept in memory for the run, as copies, so that a later read
 * (host.SampleDashBoardService, ReportBeanUtils, CommonConfBOManager, FineSubjectServiceImpl) finds
 * them; the sample data set's subject and dashboard (host.SampleDashboard) stand beside them, and a
 * new name given to the sample dashboard or its widget is kept here.
 */
public final class SavedResources implements FineWidgetIndexService, FineReportIndexService, FineSubjectModifyService,
        FineAnalysisDocumentService, FinePublishService {

    public static final SavedResources INSTANCE = new SavedResources();

    /** The platform's default name of a new subject. */
    private static final String NEW_SUBJECT_NAME = "New subject";

    /** The publish item type of a dashboard, and the resource type the publish service gives it. */
    private static final int REPORT_ITEM_TYPE = 4;
    private static final int DASHBOARD_RESOURCE_TYPE = 1;

    /** A saved item and the subject it belongs to (null when saved outside a subject). */
    private static final class Saved<T> {
        private final String subjectId;
        private final T value;

        Saved(String subjectId, T value) {
            this.subjectId = subjectId;
            this.value = value;
        }
    }

    /** A subject the program created or copied, with the subject it was copied from. */
    private static final class Subject {
        private final String id;
        private volatile String name;
        private final String sourceId;

        Subject(String id, String name, String sourceId) {
            this.id = id;
            this.name = name;
            this.sourceId = sourceId;
        }
    }

    private final Map<String, Subject> subjects = new ConcurrentHashMap<>();
    private final Map<String, Saved<WidgetBean>> widgets = new ConcurrentHashMap<>();
    private final Map<String, Saved<ReportBean>> reports = new ConcurrentHashMap<>();
    private final Map<String, Saved<DocBean>> docs = new ConcurrentHashMap<>();
    private final Map<String, String> sampleNames = new ConcurrentHashMap<>();

    private SavedResources() {
    }

    @Override
    public WidgetIndexBean addWidgetInSubjectEdit(WidgetAddRequestBean requestBean, UserAuthority userAuthority) {
        String subjectId = requireSubject(requestBean.getSubjectId());
        WidgetBean widget = requestBean.getWidgetBean().clone();
        widget.setWid(UUID.randomUUID().toString());
        widgets.put(widget.getWid(), new Saved<>(subjectId, widget));
        WidgetIndexBean index = new WidgetIndexBean();
        index.setId(widget.getWid());
        return index;
    }

    /**
     * Renames a saved widget or the sample dashboard's widget; false for a widget not known here.
     */
    @Override
    public boolean renameWidgetInSubjectEdit(String widgetId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority) {
        Saved<WidgetBean> saved = widgets.get(widgetId);
        if (saved != null) {
            saved.value.setName(requestBean.getNewName());
            return true;
        }
        return renameSample(widgetId, SampleDashboard.widget(widgetId).isPresent(), requestBean.getNewName());
    }

    @Override
    public ReportIndexBean addReportInSubjectEdit(ReportAddRequestBean requestBean, UserAuthority userAuthority) {
        String subjectId = requireSubject(requestBean.getSubjectId());
        ReportBean report = requestBean.getReport().clone();
        report.setReportId(UUID.randomUUID().toString());
        reports.put(report.getReportId(), new Saved<>(subjectId, report));
        ReportIndexBean index = new ReportIndexBean();
        index.setId(report.getReportId());
        return index;
    }

    /**
     * Renames a saved dashboard or the sample dashboard; false for a dashboard not known here.
     */
    @Override
    public boolean renameReportInSubject(String reportId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority) {
        Saved<ReportBean> saved = reports.get(reportId);
        if (saved != null) {
            saved.value.setReportName(requestBean.getNewName());
            return true;
        }
        return renameSample(reportId, SampleDashboard.isDashboard(reportId), requestBean.getNewName());
    }

    private boolean renameSample(String id, boolean known, String newName) {
        if (known) {
            sampleNames.put(id, newName);
        }
        return known;
    }

    /** The name given to the sample dashboard or its widget, else the name it has in the data set. */
    public String sampleName(String id, String name) {
        return sampleNames.getOrDefault(id, name);
    }

    /**
     * Keeps a copy of the dashboard under its id, in the subject it was added to, in place of what
     * was saved before under that id.
     */
    public void saveReport(ReportBean reportBean) {
        Saved<ReportBean> known = reports.get(reportBean.getReportId());
        reports.put(reportBean.getReportId(), new Saved<>(known == null ? null : known.subjectId, reportBean.clone()));
    }

    /** A copy of the saved dashboard, else of the sample dashboard, with that id. */
    public Optional<ReportBean> report(String reportId) {
        Saved<ReportBean> saved = reportId == null ? null : reports.get(reportId);
        return saved != null ? Optional.of(saved.value.clone()) : SampleDashboard.report(reportId);
    }

    /**
     * The saved dashboard as a business object of its subject, its widgets put in its configuration;
     * else the sample dashboard's.
     */
    public Optional<ReportBO> reportBO(String reportId) {
        Saved<ReportBean> saved = reportId == null ? null : reports.get(reportId);
        if (saved == null) {
            return SampleDashboard.reportBO(reportId);
        }
        ReportBean config = saved.value.clone();
        if (config.getWidgets() == null) {
            config.setWidgets(new LinkedHashMap<>());
        }
        for (String widgetId : placedWidgetIds(config)) {
            widget(widgetId).ifPresent(widget -> config.getWidgets().putIfAbsent(widgetId, widget));
        }
        return Optional.of(SampleDashboard.reportBO(config, saved.subjectId));
    }

    /**
     * A copy of the widget with that id: a saved widget, one placed in a saved dashboard, or the
     * sample dashboard's.
     */
    public Optional<WidgetBean> widget(String widgetId) {
        Saved<WidgetBean> saved = widgetId == null ? null : widgets.get(widgetId);
        if (saved != null) {
            return Optional.of(saved.value.clone());
        }
        for (Saved<ReportBean> report : reports.values()) {
            WidgetBean placed = report.value.getWidgets() == null ? null : report.value.getWidgets().get(widgetId);
            if (placed != null) {
                return Optional.of(placed.clone());
            }
        }
        return SampleDashboard.widget(widgetId);
    }

    private static List<String> placedWidgetIds(ReportBean report) {
        List<String> ids = new ArrayList<>();
        if (report.getReportWidgets() != null) {
            for (ReportWidgetBean placed : report.getReportWidgets().values()) {
                if (placed instanceof ReportDataWidgetBean) {
                    ids.add(((ReportDataWidgetBean) placed).getRealWidgetId());
                }
            }
        }
        return ids;
    }

    /**
     * The subjects keep no folders of their own here, so no folder is renamed.
     */
    @Override
    public boolean updateGroupName(String folderId, String newName, UserAuthority userAuthority) {
        return false;
    }

    @Override
    public void deleteSubjectItems(ItemIdsBean itemIdsBean, UserAuthority userAuthority) {
        deleteSubjectItemsInSubjectEdit(itemIdsBean, userAuthority);
    }

    /**
     * Removes the saved widgets and dashboards named; the sample dashboard stays.
     */
    @Override
    public void deleteSubjectItemsInSubjectEdit(ItemIdsBean itemIdsBean, UserAuthority userAuthority) {
        widgets.keySet().removeAll(listOrEmpty(itemIdsBean.getWidgetIds()));
        reports.keySet().removeAll(listOrEmpty(itemIdsBean.getReportIds()));
    }

    /**
     * A new subject of the given name copied from the source subject, holding copies of the named
     * dashboards with copies of the widgets they place (each under a new id).
     */
    @Override
    public SimpleSubjectBean copySubjectInSubjectEdit(SubjectCopyRequestBean requestBean, UserAuthority userAuthority) {
        Subject copy = new Subject(UUID.randomUUID().toString(), requestBean.getName(), requireSubject(requestBean.getSourceId()));
        subjects.put(copy.id, copy);
        for (String reportId : listOrEmpty(requestBean.getReportIds())) {
            report(reportId).ifPresent(report -> {
                for (ReportWidgetBean placed : report.getReportWidgets() == null ? Collections.<ReportWidgetBean>emptyList() : report.getReportWidgets().values()) {
                    if (placed instanceof ReportDataWidgetBean) {
                        widget(((ReportDataWidgetBean) placed).getRealWidgetId()).ifPresent(widget -> {
                            widget.setWid(UUID.randomUUID().toString());
                            widgets.put(widget.getWid(), new Saved<>(copy.id, widget));
                            ((ReportDataWidgetBean) placed).setRealWidgetId(widget.getWid());
                        });
                    }
                }
                report.setReportId(UUID.randomUUID().toString());
                reports.put(report.getReportId(), new Saved<>(copy.id, report));
            });
        }
        return subjectInfo(copy.id);
    }

    @Override
    public SimpleSubjectBean addSubjectInfo(String folderId, int index, UserAuthority userAuthority) {
        Subject subject = new Subject(UUID.randomUUID().toString(), NEW_SUBJECT_NAME, null);
        subjects.put(subject.id, subject);
        return subjectInfo(subject.id);
    }

    @Override
    public void renameSubjectInfo(String subjectId, ResourceNameUpdateRequestBean requestBean, UserAuthority userAuthority) {
        Subject subject = subjectId == null ? null : subjects.get(subjectId);
        if (subject == null) {
            throw new IllegalArgumentException("subject not found: " + subjectId);
        }
        subject.name = requestBean.getNewName();
    }

    /** The subject created or copied here with that id; null for any other. */
    public SimpleSubjectBean subjectInfo(String subjectId) {
        Subject subject = subjectId == null ? null : subjects.get(subjectId);
        if (subject == null) {
            return null;
        }
        SimpleSubjectBean bean = new SimpleSubjectBean();
        bean.setId(subject.id);
        bean.setName(subject.name);
        bean.setEditable(true);
        bean.setCustomOrder(new ArrayList<>());
        return bean;
    }

    /** The subject that the subject with that id was copied from, first of all; the id itself for one not copied here. */
    public String origin(String subjectId) {
        Subject subject = subjectId == null ? null : subjects.get(subjectId);
        return subject == null || subject.sourceId == null ? subjectId : origin(subject.sourceId);
    }

    @Override
    public DocIndexBean addDoc(DocAddRequestBean requestBean, UserAuthority userAuthority) {
        String subjectId = requireSubject(requestBean.getSubjectId());
        DocIndexBean index = new DocIndexBean();
        index.setId(UUID.randomUUID().toString());
        docs.put(index.getId(), new Saved<>(subjectId, requestBean.getDoc()));
        return index;
    }

    /**
     * The dashboards of the publish record that the request names (the directory's publish records,
     * CommonConfBOManager), for a user with rights to the sample subject.
     */
    @Override
    public SubjectPublishResourceInfoBean getSubjectPublishResource(ResourcePublishRequestBean requestBean, UserAuthority userAuthority) {
        SubjectPublishResourceInfoBean resources = new SubjectPublishResourceInfoBean();
        resources.setResourceList(new ArrayList<>());
        SubjectPublishRecordInfo record = CommonConfBOManager.getBundle().subjectPublish()
                .fromId(Collections.singletonList(requestBean.getPublishTaskId())).get(requestBean.getPublishTaskId());
        if (record == null || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return resources;
        }
        for (SubjectSubItemInfo item : record.getItems()) {
            if (item.getItemType() == REPORT_ITEM_TYPE) {
                report(item.getItemId()).ifPresent(report -> {
                    SubjectPublishResourceInfoBean.ResourceInfo resource = new SubjectPublishResourceInfoBean.ResourceInfo();
                    resource.setId(item.getItemId());
                    resource.setName(report.getReportName());
                    resource.setItemType(DASHBOARD_RESOURCE_TYPE);
                    resources.getResourceList().add(resource);
                });
            }
        }
        return resources;
    }

    /** The id of a subject known here (the sample subject or one saved); else refused. */
    private String requireSubject(String subjectId) {
        if (!SampleData.get().isSubject(subjectId) && (subjectId == null || !subjects.containsKey(subjectId))) {
            throw new IllegalArgumentException("subject not found: " + subjectId);
        }
        return subjectId;
    }

    private static List<String> listOrEmpty(List<String> ids) {
        return ids == null ? Collections.emptyList() : ids;
    }
}
