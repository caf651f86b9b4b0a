/*
 * Manages benchmark sets owned by the calling user: saving them with generated ids and timestamps,
 * listing and fetching them by creator, deleting them, and moving their queries to and from Excel.
 * getById is used by delete, export and import, and it only returns a set whose creator id equals
 * the caller's user id. Export turns tag ids into names and writes one row per query. Import reads
 * an uploaded attachment, turns subject and tag names back into ids, and appends the new queries
 * to the stored ones before saving the whole set again.
 */
package com.solberix.plugin.conversation.service.benchmark.v2.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSourceType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.BenchmarkSetImportRequest;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.repository.BenchmarkSetRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.benchmark.v2.BenchmarkSetService;
import com.solberix.plugin.conversation.util.excel.data.BenchmarkQueryExcelRow;
import com.solberix.plugin.conversation.util.excel.listener.BenchmarkQueryExcelReadListener;
import com.fr.cache.Attachment;
import com.fr.stable.StringUtils;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;
import com.fr.web.AttachmentHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineBenchmarkSetService implements BenchmarkSetService {

    /**
     * These collaborators are looked up from ConversationContext once, when this service is
     * constructed, not on each call.
     */
    private final BenchmarkSetRepo benchmarkSetRepo = ConversationContext.getBean(BenchmarkSetRepo.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    private final ConversationDataTagService dataTagService = ConversationContext.getBean(ConversationDataTagService.class);

    @Override
    public BenchmarkSetBean save(BenchmarkSetBean bean, UserAuthority userAuthority) {
        // A bean with an empty id is treated as new and gets a random UUID, a creation time and
        // the caller as creator. A bean that already has an id keeps whatever creator and creation
        // time it carries.
        if (StringUtils.isEmpty(bean.getId())) {
            bean.setId(UUID.randomUUID().toString());
            bean.setCreateTime(System.currentTimeMillis());
            bean.setCreatorId(userAuthority.getUserId());
        }
        bean.setUpdateTime(System.currentTimeMillis());

        // Ensure all queries have IDs and set IDs
        if (bean.getQueries() != null) {
            for (BenchmarkQueryBean query : bean.getQueries()) {
                if (StringUtils.isEmpty(query.getId())) {
                    query.setId(UUID.randomUUID().toString());
                }
                // Every query is pointed at this set's id, including queries that already had an
                // id, so queries carried over from another bean are stored under this set.
                query.setBenchmarkSetId(bean.getId());
            }
        }

        benchmarkSetRepo.save(bean);
        return bean;
    }

    @Override
    public List<BenchmarkSetBean> listAll(UserAuthority userAuthority) {
        return benchmarkSetRepo.listByCreatorId(userAuthority.getUserId());
    }

    @Override
    public Optional<BenchmarkSetBean> getById(String id, UserAuthority userAuthority) {
        // The result is empty both when the id is unknown and when another user created the set,
        // so callers cannot tell the two cases apart.
        return benchmarkSetRepo.getById(id)
                .filter(set -> Objects.equals(set.getCreatorId(), userAuthority.getUserId()));
    }

    @Override
    public void delete(String id, UserAuthority userAuthority) {
        // When the set is missing or not owned by the caller, nothing is deleted and no error is
        // raised.
        getById(id, userAuthority).ifPresent(set -> benchmarkSetRepo.delete(id));
    }

    @Override
    public void exportQueries(String setId, OutputStream outputStream, UserAuthority userAuthority) {
        // This call only checks that the set exists and belongs to the caller. The queries are
        // then loaded from the repository by set id, not taken from the returned bean.
        getById(setId, userAuthority).orElseThrow(() ->
                new IllegalArgumentException("Benchmark set not found: " + setId));
        List<BenchmarkQueryBean> queries = benchmarkSetRepo.getQueriesBySetId(setId);

        // The same three label keys are resolved in convertToQueryBeans, so the type column
        // written here uses the labels that the import side matches against.
        String typeThemeDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Type_Theme");
        String typeMetricDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject");
        String typeTagDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Type_Tag");
        String sheetName = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Sheet_Name");

        // 构建标签ID到名称的映射
        Map<String, String> tagIdToName = dataTagService.getAllDataTagWithAuth(userAuthority)
                .stream().collect(Collectors.toMap(DataTagDTO::getTagId, DataTagDTO::getTagName, (a, b) -> a));

        // If two tags share an id, the first name is kept. Collectors.toMap throws on a null
        // value, so a tag with a null name would abort the export.
        List<BenchmarkQueryExcelRow> rows = new ArrayList<>();
        for (BenchmarkQueryBean benchmarkQueryBean : queries) {
            // A query with no stored source type is exported as a subject query.
            BenchmarkSourceType sourceType = benchmarkQueryBean.getSourceType() != null
                    ? benchmarkQueryBean.getSourceType()
                    : BenchmarkSourceType.SUBJECT;
            rows.add(new BenchmarkQueryExcelRow(
                    sourceType.getTypeDisplay(typeThemeDisplay, typeMetricDisplay, typeTagDisplay),
                    sourceType.getSubjectDisplayName(benchmarkQueryBean, tagIdToName),
                    benchmarkQueryBean.getText()
            ));
        }

        try (ExcelWriter excelWriter = EasyExcel.write(outputStream)
                .head(BenchmarkQueryExcelRow.HEADERS)
                .build()) {
            // Everything goes into a single sheet whose name is the localized text, with the
            // header row taken from BenchmarkQueryExcelRow.HEADERS.
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetName).build();
            excelWriter.write(rows, writeSheet);
            excelWriter.finish();
        }
    }


    @Override
    public BenchmarkSetBean importQueries(BenchmarkSetImportRequest request, UserAuthority userAuthority) {
        // The attachment id is validated before the set lookup, so a request missing both fails on
        // the attachment id.
        if (StringUtils.isEmpty(request.getAttachmentId())) {
            throw new IllegalArgumentException("attachmentId is required");
        }

        BenchmarkSetBean benchmarkSetBean =
                getById(request.getSetId(), userAuthority).orElseThrow(() ->
                        new IllegalArgumentException("Benchmark set not found: " + request.getSetId()));

        Attachment attachment = AttachmentHelper.getAttachment(request.getAttachmentId());
        List<BenchmarkQueryExcelRow> rows;
        // The whole sheet is read into memory before any row is converted.
        rows = getExcelRows(attachment);

        // 转换数据并追加到数据集
        List<BenchmarkQueryBean> queries = convertToQueryBeans(userAuthority, rows);
        appendImportedQueriesToSet(request, queries, benchmarkSetBean);
        return benchmarkSetBean;
    }

    /**
     * The listener collects the parsed rows while EasyExcel reads the default sheet. The stream is
     * opened inside the try-with-resources, so if the attachment is null, that
     * NullPointerException is wrapped in the same RuntimeException as any read failure.
     */
    private static List<BenchmarkQueryExcelRow> getExcelRows(Attachment attachment) {
        List<BenchmarkQueryExcelRow> rows;
        try (InputStream inputStream = attachment.getInputStream()) {
            BenchmarkQueryExcelReadListener listener = new BenchmarkQueryExcelReadListener();
            EasyExcel.read(inputStream)
                    .head(BenchmarkQueryExcelRow.HEADERS)
                    .registerReadListener(listener)
                    .sheet()
                    .doRead();
            rows = listener.getData();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read benchmark query excel", e);
        }
        return rows;
    }

    /**
     * 从 Excel 行对象转换为 BenchmarkQueryBean
     */
    @NotNull
    private List<BenchmarkQueryBean> convertToQueryBeans(UserAuthority userAuthority, List<BenchmarkQueryExcelRow> rows) {
        // 获取主题名称到ID的映射（名称重复时保留第一个）
        Map<String, String> subjectNameToId = conversationConfigService.getHasAuthorityPreloadSubjects(userAuthority)
                .stream().collect(Collectors.toMap(ConfigSubjectDTO::getSubjectName, ConfigSubjectDTO::getSubjectId, (a, b) -> a));

        String typeThemeDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Type_Theme");
        String typeMetricDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_DCSubject");
        String typeTagDisplay = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Benchmark_Excel_Type_Tag");

        // 获取标签名称到ID的映射
        Map<String, String> tagNameToId = dataTagService.getAllDataTagWithAuth(userAuthority)
                .stream().collect(Collectors.toMap(DataTagDTO::getTagName, DataTagDTO::getTagId, (a, b) -> a));

        List<BenchmarkQueryBean> queries = new ArrayList<>();
        for (BenchmarkQueryExcelRow row : rows) {
            // Rows with an empty query cell are dropped silently. For example, a sheet with 5 rows
            // where 2 have a blank query produces 3 beans.
            if (StringUtils.isEmpty(row.getQuery())) {
                continue;
            }

            BenchmarkQueryBean benchmarkQueryBean = new BenchmarkQueryBean();
            benchmarkQueryBean.setText(row.getQuery());

            // 使用枚举来处理不同类型的解析逻辑
            String typeDisplay = row.getSourceTypeDisplay() != null
                    ? row.getSourceTypeDisplay().trim()
                    : "";
            // A missing type cell becomes an empty string, and surrounding spaces are trimmed,
            // before the cell is compared with the three localized labels.
            BenchmarkSourceType sourceType = BenchmarkSourceType.fromTypeDisplay(
                    typeDisplay, typeThemeDisplay, typeMetricDisplay, typeTagDisplay);
            // The enum constant decides how the subject or tag name in the row is resolved through
            // the name-to-id maps. Duplicate subject or tag names resolve to the first id
            // collected.
            sourceType.fillBeanFromRow(benchmarkQueryBean, row, subjectNameToId, tagNameToId);

            queries.add(benchmarkQueryBean);
        }
        return queries;
    }

    /**
     * 追加到现有的数据集中
     */
    private void appendImportedQueriesToSet(BenchmarkSetImportRequest request, List<BenchmarkQueryBean> queries, BenchmarkSetBean benchmarkSetBean) {
        // The existing queries are reloaded from the repository rather than taken from the bean
        // returned by getById.
        List<BenchmarkQueryBean> existingQueries = benchmarkSetRepo.getQueriesBySetId(request.getSetId());
        for (BenchmarkQueryBean queryBean : queries) {
            // Beans built from Excel rows have no id, so in practice each imported query gets a
            // fresh UUID and is attached to this set.
            queryBean.setId(StringUtils.isEmpty(queryBean.getId()) ? UUID.randomUUID().toString() : queryBean.getId());
            queryBean.setBenchmarkSetId(benchmarkSetBean.getId());
        }

        // 追加到现有的数据集中
        List<BenchmarkQueryBean> finalQueries = new ArrayList<>(existingQueries);
        // Imported queries go after the existing ones, with no check for duplicates. Importing the
        // same file twice therefore stores each query twice.
        finalQueries.addAll(queries);

        benchmarkSetBean.setQueries(finalQueries);
        // The count is recomputed from the merged list. For example, 10 stored queries plus 3
        // imported ones give a queryCount of 13.
        benchmarkSetBean.setQueryCount(finalQueries.size());
        benchmarkSetBean.setUpdateTime(System.currentTimeMillis());
        benchmarkSetRepo.save(benchmarkSetBean);
    }
}
