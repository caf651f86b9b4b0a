/*
 * Answers agent look-ups over subject tables, the knowledge service and published dashboards.
 * Table answers go through readTable, which pages through a table's preview and holds every row in
 * memory. findField resolves a field by name, transfer name or id, and cell reads a row's column
 * by the field's position in the subject's field list, so that list and the rows must come from
 * the same table. Dashboard answers fetch chart data per card through
 * ReportDashboardDataFetchHelper, and the report and card lists come from authPublishInfos.
 */
package com.solberix.plugin.conversation.api.service;

import com.solberix.burger.api.bean.configuration.table.field.BusinessFieldBean;
import com.solberix.burger.api.request.configuration.table.TableConfigPreviewRequestBean;
import com.solberix.burger.api.response.configuration.table.TablePagePreviewInfoResponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.api.bean.KmsDoc;
import com.solberix.plugin.conversation.api.bean.SimpleReportInfo;
import com.solberix.plugin.conversation.api.bean.SimpleWidgetInfo;
import com.solberix.plugin.conversation.api.request.TableItemsRequest;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationKnowledgeQueryService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.service.skill.report.tool.ReportDashboardDataFetchHelper;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.web.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * The data and resource look-ups offered to agents: field values and rows of a subject's tables,
 * knowledge documents, and the dashboards, cards and card data that a user may see.
 */
@AutoBind
public class FineConversationAgentApiService implements ConversationAgentApiService {

    /**
     * Rows read from the table at a time while it is scanned.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * The three services are fetched from ConversationContext once, when the instance is built, so
     * the context must already hold them at that point.
     */
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ConversationKnowledgeQueryService knowledgeQueryService = ConversationContext.getBean(ConversationKnowledgeQueryService.class);
    private final DashboardPreloadService preloadService = ConversationContext.getBean(DashboardPreloadService.class);

    /**
     * Gathers the distinct values of one field from one table, or from every available table of
     * the subject. It keeps values that contain query, or every non-null value when query is
     * empty. Example: table A yields Beijing and Shanghai and table B yields Shanghai and
     * Shenzhen, so query "Sh" gives [Shanghai, Shenzhen]. Tables lacking the field are skipped,
     * and the answer's id and type come from the last table that has it.
     */
    @Override
    public ChartRowDataBean filterDataItemsByQuery(String subjectId, String tableId, String fieldName, String query, UserAuthority userAuthority) {
        // Without a table, every table of the subject that has the field is searched.
        List<String> tableIds = StringUtils.isEmpty(tableId)
                ? subjectService.getSubjectItem(subjectId, userAuthority).getTables().getAvailableTables().stream()
                .map(table -> table.getName()).collect(Collectors.toList())
                : Collections.singletonList(tableId);
        // Stays null until some table has the field; if it is still null after the loop, no table
        // had it and the call throws.
        BusinessFieldBean found = null;
        // Drops repeats across rows and tables while keeping first-seen order; equality is
        // Object.equals, so the number 1 and the string "1" stay apart.
        Set<Object> values = new LinkedHashSet<>();
        for (String table : tableIds) {
            List<BusinessFieldBean> fields = subjectService.loadSubjectTableBusinessFields(subjectId, table, userAuthority);
            BusinessFieldBean field = findField(fields, fieldName);
            if (field == null) {
                continue;
            }
            found = field;
            for (List<Object> row : readTable(table, query, userAuthority)) {
                Object value = cell(row, fields, field);
                // The keyword given to readTable narrows rows by the preview service's own
                // matching, so this field's value is checked again here; contains is
                // case-sensitive.
                if (value != null && (StringUtils.isEmpty(query) || String.valueOf(value).contains(query))) {
                    values.add(value);
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("can not find field: " + fieldName);
        }
        // Each distinct value becomes a one-column row, so the total row count equals the number
        // of distinct values.
        List<List<Object>> rowData = values.stream().map(Collections::singletonList).collect(Collectors.toList());
        ChartRowDataBean bean = new ChartRowDataBean(Collections.singletonList(found.getId()), Collections.singletonList(fieldName),
                rowData, Collections.singletonList(String.valueOf(found.getType())));
        bean.setTotalRowCount(rowData.size());
        return bean;
    }

    /**
     * Returns the rows of one table whose filter field matches, with the chosen columns. Example:
     * five rows match and rowLimit is 2, so rowData holds the first two, totalRowCount is 5 and
     * hasNext is true.
     */
    @Override
    public ChartRowDataBean filterTableDataItems(TableItemsRequest request, UserAuthority userAuthority) {
        List<BusinessFieldBean> fields = subjectService.loadSubjectTableBusinessFields(request.getSubjectId(), request.getTableId(), userAuthority);
        BusinessFieldBean filterField = findField(fields, request.getFieldName());
        if (filterField == null) {
            throw new IllegalArgumentException("can not find field: " + request.getFieldName());
        }
        List<BusinessFieldBean> responseFields = new ArrayList<>();
        // An empty list of response fields means every field, in the table's field order.
        if (CollectionUtils.isEmpty(request.getResponseFields())) {
            responseFields.addAll(fields);
        } else {
            for (String name : request.getResponseFields()) {
                BusinessFieldBean field = findField(fields, name);
                if (field == null) {
                    throw new IllegalArgumentException("can not find field: " + name);
                }
                responseFields.add(field);
            }
        }
        List<List<Object>> rowData = new ArrayList<>();
        int matched = 0;
        // The whole table is read without a keyword; the filtering is done row by row here.
        for (List<Object> row : readTable(request.getTableId(), null, userAuthority)) {
            Object value = cell(row, fields, filterField);
            // Cells are compared as String.valueOf text, so the number 1 matches the filter value
            // "1"; an empty filter list lets every row through.
            if (CollectionUtils.isNotEmpty(request.getFilterValues()) && !request.getFilterValues().contains(value == null ? null : String.valueOf(value))) {
                continue;
            }
            // Every matching row is counted, even past the limit, so the total and hasNext
            // describe the whole table.
            matched++;
            // A null rowLimit keeps every match; a limit of 0 keeps none but still counts them.
            if (request.getRowLimit() == null || rowData.size() < request.getRowLimit()) {
                rowData.add(responseFields.stream().map(field -> cell(row, fields, field)).collect(Collectors.toList()));
            }
        }
        ChartRowDataBean bean = new ChartRowDataBean(
                responseFields.stream().map(BusinessFieldBean::getId).collect(Collectors.toList()),
                responseFields.stream().map(FineConversationAgentApiService::nameOf).collect(Collectors.toList()),
                rowData,
                responseFields.stream().map(field -> String.valueOf(field.getType())).collect(Collectors.toList()));
        bean.setTableWidget(true);
        bean.setTotalRowCount(matched);
        bean.setHasNext(matched > rowData.size());
        return bean;
    }

    @Override
    public List<KmsDoc> queryKms(String query) {
        // The query is wrapped as a simple sentence and the first two arguments are passed as
        // null; a null answer gives an empty list.
        Object answer = knowledgeQueryService.query(null, null, QuerySentence.createSimpleSentence(query));
        if (answer == null) {
            return Collections.emptyList();
        }
        // The knowledge service answers one document or a list of them.
        Collection<?> docs = answer instanceof Collection ? (Collection<?>) answer : Collections.singletonList(answer);
        // Each document is written and read back through ConversationMapper, so any answer object
        // whose properties match id, title and content maps onto KmsDoc.
        return docs.stream().map(doc -> ConversationMapper.read(ConversationMapper.write(doc), KmsDoc.class)).collect(Collectors.toList());
    }

    /**
     * Fetches chart data for every card of the report, or only for cards whose name equals
     * widgetName, keyed by card name. A missing report throws, and null conditions become an empty
     * map.
     */
    @Override
    public Map<String, ChartDataBean> getDashboardData(@Nullable String widgetName, Map<String, Object> conditions, UserAuthority userAuthority, String reportId) {
        ReportBean report = ReportBeanUtils.getReportBean(reportId)
                .orElseThrow(() -> new IllegalArgumentException("can not find report: " + reportId));
        Map<String, ChartDataBean> result = new LinkedHashMap<>();
        for (WidgetBean widget : report.getWidgets().values()) {
            // Without a name, every card of the dashboard is answered.
            if (StringUtils.isNotEmpty(widgetName) && !StringUtils.equals(widgetName, widget.getName())) {
                continue;
            }
            List<ChartDataBean> data = ReportDashboardDataFetchHelper.getChartDataBeans(reportId, widget.getWid(),
                    conditions == null ? Collections.emptyMap() : conditions, userAuthority);
            // Cards with no data are left out and only a card's first data set is kept; of two
            // cards with the same name, only the later one stays.
            if (!data.isEmpty()) {
                result.put(widget.getName(), data.get(0));
            }
        }
        return result;
    }

    /**
     * Fetches every data set of one card with no conditions and converts each one to row data.
     */
    @Override
    public Map<String, ChartRowDataBean> getWidgetData(String widgetId, UserAuthority userAuthority) {
        WidgetBean widget = StableManager.getContext().getServiceBean(FineDashBoardService.class).getWidgetById(widgetId);
        if (widget == null) {
            throw new IllegalArgumentException("can not find widget: " + widgetId);
        }
        List<ChartDataBean> data = ReportDashboardDataFetchHelper.getChartDataBeans(widget.getReportId(), widgetId,
                Collections.emptyMap(), userAuthority);
        // A card with several result sets answers each under its own key.
        Map<String, ChartRowDataBean> result = new LinkedHashMap<>();
        for (int i = 0; i < data.size(); i++) {
            // Example: a card named Sales with three data sets gives the keys Sales, Sales_1 and
            // Sales_2.
            result.put(i == 0 ? widget.getName() : widget.getName() + "_" + i, ChartRowDataBean.fromChartDataBean(data.get(i)));
        }
        return result;
    }

    @Override
    public List<SimpleReportInfo> getAuthReportInfo(UserAuthority userAuthority, Device device) {
        return authPublishInfos(userAuthority).stream()
                .map(info -> new SimpleReportInfo(info.getEntryId(), info.getDisplayName(), info.getPathList()))
                .collect(Collectors.toList());
    }

    /**
     * Collects the cards of every viewable dashboard whose display name equals entryName. Several
     * dashboards with that name all contribute, and reports that cannot be found are skipped.
     */
    @Override
    public List<SimpleWidgetInfo> getAuthWidgetInfo(UserAuthority userAuthority, String entryName) {
        List<SimpleWidgetInfo> result = new ArrayList<>();
        for (BIPublishInfoBean info : authPublishInfos(userAuthority)) {
            if (!StringUtils.equals(entryName, info.getDisplayName()) || info.getPublishReportIds() == null) {
                continue;
            }
            for (String reportId : info.getPublishReportIds()) {
                ReportBeanUtils.getReportBean(reportId).ifPresent(report -> report.getWidgets().values().forEach(widget -> {
                    // Each card gets a fresh list, so appending the dashboard name leaves the
                    // publish info and other cards untouched. Example: path [Sales, East] and
                    // dashboard Weekly give [Sales, East, Weekly].
                    List<String> paths = new ArrayList<>(info.getPathList() == null ? Collections.emptyList() : info.getPathList());
                    paths.add(info.getDisplayName());
                    result.add(new SimpleWidgetInfo(widget.getWid(), widget.getName(), paths));
                }));
            }
        }
        return result;
    }

    /**
     * The published dashboards that the user may view.
     */
    private List<BIPublishInfoBean> authPublishInfos(UserAuthority userAuthority) {
        // Only preloaded nodes typed DASHBOARD, in any letter case, are kept, and duplicate ids
        // collapse in the set.
        Set<String> entryIds = preloadService.getAllPreloadDashboardNodes().stream()
                .filter(node -> "DASHBOARD".equalsIgnoreCase(node.getType()))
                .map(node -> node.getId())
                .collect(Collectors.toSet());
        Set<String> authEntryIds = PublishInfoHelper.filterAuthEntryIds(entryIds, userAuthority);
        return PublishInfoHelper.getPublishSubjectInfos(PublishInfoHelper.getEntryNodeMap(authEntryIds)).values().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Every row of the table that holds the keyword (all rows without one), its columns in the
     * order of the table's fields.
     */
    private static List<List<Object>> readTable(String tableId, @Nullable String keyword, UserAuthority userAuthority) {
        FineTableService tableService = StableManager.getContext().getBean(FineTableService.class);
        List<List<Object>> rows = new ArrayList<>();
        // Pages start at 1, and the loop ends on an empty page or on one shorter than PAGE_SIZE.
        // Example: 2500 rows take pages of 1000, 1000 and 500, which is three calls; exactly 2000
        // rows need a third call that comes back empty.
        for (int pageIndex = 1; ; pageIndex++) {
            TableConfigPreviewRequestBean requestBean = new TableConfigPreviewRequestBean();
            requestBean.setTableName(tableId);
            requestBean.setKeyword(keyword);
            requestBean.setPageIndex(pageIndex);
            requestBean.setLimit(PAGE_SIZE);
            TablePagePreviewInfoResponseBean page = tableService.getTablePagePreviewInfoResponseBean(requestBean, userAuthority);
            if (page.getData() == null || page.getData().isEmpty()) {
                return rows;
            }
            rows.addAll(page.getData());
            if (page.getData().size() < PAGE_SIZE) {
                return rows;
            }
        }
    }

    /**
     * Checks each field's name, transfer name and id against name; the first field in list order
     * to match wins, and null means no field matched.
     */
    @Nullable
    private static BusinessFieldBean findField(List<BusinessFieldBean> fields, String name) {
        return fields.stream()
                .filter(field -> StringUtils.equals(name, field.getName()) || StringUtils.equals(name, field.getTransferName())
                        || StringUtils.equals(name, field.getId()))
                .findFirst().orElse(null);
    }

    /**
     * The row's value of the field: the columns follow the table's fields, and a measure of the
     * subject that is not a column of the table has no value.
     */
    @Nullable
    private static Object cell(List<Object> row, List<BusinessFieldBean> fields, BusinessFieldBean field) {
        // indexOf relies on equals, so the field must be one taken from the same list; a row
        // shorter than the list gives null rather than an exception.
        int column = fields.indexOf(field);
        return column >= 0 && column < row.size() ? row.get(column) : null;
    }

    /**
     * Uses the transfer name when it is set, otherwise the field name.
     */
    private static String nameOf(BusinessFieldBean field) {
        return StringUtils.isEmpty(field.getTransferName()) ? field.getName() : field.getTransferName();
    }
}
