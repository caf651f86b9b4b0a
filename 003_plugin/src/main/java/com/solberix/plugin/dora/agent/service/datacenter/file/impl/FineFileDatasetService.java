/*
 * Serves Excel and CSV datasets in the data center by parsing the node's uploaded attachment again
 * on every request instead of keeping parsed data. Each public call first runs resolveContext to
 * check the node, datasource and UploadFileConfig chain. It then loads the attachment, checks its
 * size, picks a parser by file name, and parses sheet metadata or one page of rows. Updates are
 * saved as LOADING tasks under a per-source lock, then run on one background thread that builds
 * the result file, registers it as a new attachment and repoints the datasource config. Business
 * terms for fields and enum values are saved, listed, exported and imported through a pipe-joined
 * semantic key.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileDatasetUpdateTaskBean;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.repository.FileDatasetUpdateTaskRepo;
import com.solberix.plugin.dora.agent.repository.FileSemanticInfoRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetException;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetPreviewSource;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetRowsQuery;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetService;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetUpdateSubmitCommand;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticImportCommand;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticSaveCommand;
import com.solberix.plugin.dora.agent.service.datacenter.file.lock.FileDatasetUpdateLockService;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FileDatasetInput;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FileDatasetParser;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FineCsvDatasetParserAdapter;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.FineExcelDatasetParserAdapter;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.ParsedFileDataset;
import com.solberix.plugin.dora.agent.service.datacenter.file.parser.ParsedSheetData;
import com.solberix.plugin.dora.agent.service.datacenter.file.security.FileDatasetLogSanitizer;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetColumnDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetDownloadDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetInputStreamSupplier;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetPreviewInitDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetPreviewSourceDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetRowsDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetSheetDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetUpdateRecordDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetUpdateRecordPageDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetUpdateTaskDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticEnumValueDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticFieldDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticImportErrorDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticImportResultDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticInfoItemDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticInfoPageDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticSaveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticSchemaDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticSheetDTO;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentFileBase;
import com.fr.cache.factory.AttachmentFileManager;
import com.fr.cache.type.AttachmentScope;
import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.general.SupportLocale;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;
import com.fr.web.AttachmentHelper;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * 基于附件原文件实时解析的文件数据集预览服务。
 */
@AutoBind
public class FineFileDatasetService implements FileDatasetService {
    /** 数据中心节点不存在错误码。 */
    private static final String ERROR_NODE_NOT_FOUND = "DORA_FILE_NODE_NOT_FOUND";

    /** 节点数据源关系不一致错误码。 */
    private static final String ERROR_SOURCE_NOT_MATCH = "DORA_FILE_SOURCE_NOT_MATCH";

    /** 文件数据源不存在错误码。 */
    private static final String ERROR_DATASOURCE_NOT_FOUND = "DORA_FILE_DATASOURCE_NOT_FOUND";

    /** 附件不存在错误码。 */
    private static final String ERROR_ATTACHMENT_NOT_FOUND = "DORA_FILE_ATTACHMENT_NOT_FOUND";

    /** 文件类型不支持错误码。 */
    private static final String ERROR_TYPE_UNSUPPORTED = "DORA_FILE_TYPE_UNSUPPORTED";

    /** 文件解析失败错误码。 */
    private static final String ERROR_PARSE_FAILED = "DORA_FILE_PARSE_FAILED";

    /** 更新任务已在运行错误码。 */
    private static final String ERROR_UPDATE_RUNNING = "DORA_FILE_UPDATE_RUNNING";

    /** 增量更新列结构不一致错误码。 */
    private static final String ERROR_SCHEMA_MISMATCH = "DORA_FILE_UPDATE_SCHEMA_MISMATCH";

    /** 语义信息 Excel 导入错误码。 */
    private static final String ERROR_IMPORT_INVALID = "DORA_FILE_SEMANTIC_IMPORT_INVALID";

    /** 文件大小超限错误码。 */
    private static final String ERROR_FILE_SIZE_EXCEEDED = "DORA_FILE_SIZE_EXCEEDED";

    /** 内部异常错误码。 */
    private static final String ERROR_INTERNAL = "DORA_INTERNAL_ERROR";

    /** 预览状态：可预览。 */
    private static final String PREVIEW_STATUS_READY = "READY";

    /** 预览状态：暂无可预览数据。 */
    private static final String PREVIEW_STATUS_EMPTY = "EMPTY";

    /** 预览来源：当前配置。 */
    private static final String PREVIEW_SOURCE_CURRENT = "CURRENT";

    /** 预览来源：已上传待预览文件。 */
    private static final String PREVIEW_SOURCE_UPLOAD = "UPLOAD";

    /** 增量更新模式。 */
    private static final String MODE_APPEND = "APPEND";

    /** 全量更新模式。 */
    private static final String MODE_REPLACE = "REPLACE";

    /** 更新任务状态：上传中/加载中。 */
    private static final String TASK_STATUS_LOADING = "LOADING";

    /** 更新任务状态：成功。 */
    private static final String TASK_STATUS_SUCCESS = "SUCCESS";

    /** 更新任务状态：失败。 */
    private static final String TASK_STATUS_FAILED = "FAILED";

    /** 语义对象类型：字段。 */
    private static final String OBJECT_TYPE_FIELD = "field";

    /** 语义对象类型：字段中文别名。 */
    private static final String OBJECT_TYPE_FIELD_ZH = "字段";

    /** 语义对象类型：枚举值。 */
    private static final String OBJECT_TYPE_ENUM_VALUE = "enumValue";

    /** 语义对象类型：枚举值中文别名。 */
    private static final String OBJECT_TYPE_ENUM_VALUE_ZH = "枚举值";

    /** 语义字段来源：手动录入。 */
    private static final String FIELD_SOURCE_MANUAL = "manual";

    /** 语义字段来源：导入。 */
    private static final String FIELD_SOURCE_IMPORT = "import";

    /** 数值字段类型，不作为可枚举维度字段。 */
    private static final String FIELD_TYPE_NUMBER = "NUMBER";

    /** 默认字段类型：文本。 */
    private static final String FIELD_TYPE_TEXT = "TEXT";

    /** 语义信息保存成功提示 key。 */
    private static final String SEMANTIC_SAVE_SUCCESS_KEY = "Fine-Plugin-Dora_File_Semantic_Save_Success";

    /** 语义导入/导出表头-对象类型。 */
    private static final String SEMANTIC_HEADER_OBJECT_TYPE_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Object_Type";

    /** 语义导入/导出表头-工作表。 */
    private static final String SEMANTIC_HEADER_SHEET_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Sheet";

    /** 语义导入/导出表头-字段。 */
    private static final String SEMANTIC_HEADER_FIELD_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Field";

    /** 语义导入/导出表头-枚举值。 */
    private static final String SEMANTIC_HEADER_ENUM_VALUE_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Enum_Value";

    /** 语义导入/导出表头-业务术语。 */
    private static final String SEMANTIC_HEADER_BUSINESS_TERMS_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Business_Terms";

    /** 语义导入/导出表头-字段来源。 */
    private static final String SEMANTIC_HEADER_FIELD_SOURCE_KEY = "Fine-Plugin-Dora_File_Semantic_Header_Field_Source";

    /** 语义对象类型-字段。 */
    private static final String SEMANTIC_OBJECT_FIELD_KEY = "Fine-Plugin-Dora_File_Semantic_Object_Type_Field";

    /** 语义对象类型-枚举值。 */
    private static final String SEMANTIC_OBJECT_ENUM_VALUE_KEY = "Fine-Plugin-Dora_File_Semantic_Object_Type_Enum_Value";

    /** 语义字段来源-手动录入。 */
    private static final String SEMANTIC_SOURCE_MANUAL_KEY = "Fine-Plugin-Dora_File_Semantic_Field_Source_Manual";

    /** 语义字段来源-导入。 */
    private static final String SEMANTIC_SOURCE_IMPORT_KEY = "Fine-Plugin-Dora_File_Semantic_Field_Source_Import";

    /** 语义模板名称。 */
    private static final String SEMANTIC_TEMPLATE_FILE_NAME_KEY = "Fine-Plugin-Dora_File_Semantic_Template_File_Name";

    /**
     * Localized name of the single sheet in the downloadable semantic template; writeWorkbook
     * passes it through safeSheetName, which cuts names longer than 31 characters.
     */
    private static final String SEMANTIC_TEMPLATE_SHEET_NAME_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sheet_Name";

    /**
     * Localized sample field name written into the template's field-level example row, beside an
     * empty enum value column.
     */
    private static final String SEMANTIC_TEMPLATE_SAMPLE_FIELD_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sample_Field";

    /**
     * Localized sample business terms for the template's field-level example row.
     */
    private static final String SEMANTIC_TEMPLATE_SAMPLE_FIELD_TERMS_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sample_Field_Terms";

    /**
     * Localized sample field name used by the template's enum value example row.
     */
    private static final String SEMANTIC_TEMPLATE_SAMPLE_ENUM_FIELD_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sample_Enum_Field";

    /**
     * Localized sample enum value for the template's enum value example row, filling the fourth
     * column that field rows leave empty.
     */
    private static final String SEMANTIC_TEMPLATE_SAMPLE_ENUM_VALUE_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sample_Enum_Value";

    /**
     * Localized sample business terms for the template's enum value example row.
     */
    private static final String SEMANTIC_TEMPLATE_SAMPLE_ENUM_TERMS_KEY = "Fine-Plugin-Dora_File_Semantic_Template_Sample_Enum_Terms";

    /**
     * Localized name of the only sheet in the semantic export workbook.
     */
    private static final String SEMANTIC_EXPORT_SHEET_NAME_KEY = "Fine-Plugin-Dora_File_Semantic_Export_Sheet_Name";

    /**
     * Localized text appended to the datasource name to form the export file name, so the name is
     * the datasource name followed by this suffix.
     */
    private static final String SEMANTIC_EXPORT_FILE_SUFFIX_KEY = "Fine-Plugin-Dora_File_Semantic_Export_File_Suffix";

    /** 更新任务成功提示 key。 */
    private static final String UPDATE_SUCCESS_KEY = "Fine-Plugin-Dora_File_Update_Success";

    /** 更新任务失败提示 key。 */
    private static final String UPDATE_FAILED_KEY = "Fine-Plugin-Dora_File_Update_Failed";

    /** 增量更新数据变化提示 key。 */
    private static final String DATA_CHANGE_APPEND_KEY = "Fine-Plugin-Dora_File_Update_Data_Change_Append";

    /** 全量更新数据变化提示 key。 */
    private static final String DATA_CHANGE_REPLACE_KEY = "Fine-Plugin-Dora_File_Update_Data_Change_Replace";

    /** Excel 下载内容类型。 */
    private static final String EXCEL_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** CSV 下载内容类型。 */
    private static final String CSV_CONTENT_TYPE = "text/csv;charset=UTF-8";

    /** 默认分页页码。 */
    private static final int DEFAULT_PAGE_INDEX = 1;

    /** 默认分页大小。 */
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** 最大分页大小。 */
    private static final int MAX_PAGE_SIZE = 200;

    /** 默认预览最大行数。 */
    private static final int DEFAULT_PREVIEW_LIMIT = 5000;

    /** 最大预览最大行数。 */
    private static final int MAX_PREVIEW_LIMIT = 10000;

    /** 增量更新内部读取数据行时使用的行数限制。 */
    private static final int FULL_APPEND_ROW_LIMIT = 0;

    /** 文件预览初始化时解析的行数上限。 */
    private static final int UPDATE_PARSE_LIMIT = 10000;

    /** 单次解析最多读取的数据行数。 */
    private static final int MAX_PARSE_ROWS = 10000;

    /** 预览枚举值候选扫描上限。 */
    private static final int MAX_ENUM_SCAN_ROWS = 5000;

    /** 语义信息 Excel 导入只校验当前模板的第一层表头结构。 */
    private static final int SEMANTIC_IMPORT_HEADER_ROW_LIMIT = 1;

    /** 单个字段返回的枚举值候选上限。 */
    private static final int MAX_ENUM_VALUES = 200;

    /** 导入预览最多返回错误数。 */
    private static final int MAX_IMPORT_ERRORS = 20;

    /** 文件大小限制：100MB。 */
    private static final long MAX_FILE_SIZE_BYTES = 100L * 1024L * 1024L;

    /** 更新任务线程池。 */
    private static final ExecutorService UPDATE_EXECUTOR =
            FineExecutors.newSingleThreadExecutor(new NamedThreadFactory("dora-file-update-task"));

    /** 数据中心服务。 */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);

    /** 数据源服务。 */
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);

    /** 更新锁服务。 */
    private final FileDatasetUpdateLockService updateLockService = ConversationContext.getBean(FileDatasetUpdateLockService.class);

    /** 更新任务仓库。 */
    private final FileDatasetUpdateTaskRepo updateTaskRepo = ConversationContext.getBean(FileDatasetUpdateTaskRepo.class);

    /** 文件数据语义信息仓库。 */
    private final FileSemanticInfoRepo semanticInfoRepo = ConversationContext.getBean(FileSemanticInfoRepo.class);

    /** 文件解析器列表。 */
    private final List<FileDatasetParser> parsers = Arrays.asList(
            new FineExcelDatasetParserAdapter(),
            new FineCsvDatasetParserAdapter()
    );

    /**
     * 初始化当前数据集原文件预览。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param userAuthority 当前用户
     * @return 初始化响应
     */
    @Override
    public FileDatasetPreviewInitDTO initPreview(String nodeId, String sourceId, UserAuthority userAuthority) {
        // The context check runs before any attachment access, so a missing node, mismatched
        // source or non-file datasource fails early. The attachment ID comes from the datasource
        // config's fileId, never from the caller.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        Attachment attachment = loadAttachment(context.getAttachmentId());
        // The file name stored in the datasource config wins over the attachment's own name, so
        // parser choice and file type follow the configured name.
        String fileName = resolveFileName(context, attachment);
        // Throws FILE_SIZE_EXCEEDED above 100 MB before any parsing. When the attachment manager
        // cannot report a length this is null, the preview still goes ahead, and fileSize in the
        // response is null.
        Long fileSize = resolveAndValidateAttachmentSize(attachment);
        // The Excel adapter is asked first and then the CSV adapter. A name neither supports ends
        // the call with TYPE_UNSUPPORTED.
        FileDatasetParser parser = resolveParser(fileName);
        // inputOf returns a supplier that opens a fresh stream on each call, so the parser may
        // read the file more than once. Parsing stops at UPDATE_PARSE_LIMIT (10000) rows.
        ParsedFileDataset parsed = parseMetadata(parser, inputOf(attachment), fileName, UPDATE_PARSE_LIMIT);
        List<FileDatasetSheetDTO> sheets = toSheetDTOs(parsed);
        // True when any sheet has at least one column or one raw row, so a sheet holding only a
        // header row still counts as data and the status is READY.
        boolean hasData = hasData(parsed);

        // The creator comes from the datasource's createdBy. When that ID equals the current
        // user's ID, the current user's name is used without a lookup. downloadable is true
        // because this describes the file already in use.
        FileDatasetInfoDTO fileInfo = FileDatasetInfoDTO.builder()
                .nodeId(context.getNode().getId())
                .sourceId(context.getSourceId())
                .previewStatus(hasData ? PREVIEW_STATUS_READY : PREVIEW_STATUS_EMPTY)
                .fileName(fileName)
                .fileType(resolveFileType(context, attachment))
                .fileSize(fileSize)
                .creator(resolveUserName(context.getDatasource().getCreatedBy(), userAuthority))
                .uploadTime(formatTime(context.getDatasource().getCreatedAt()))
                .sheetCount(sheets.size())
                .hasData(hasData)
                .downloadable(true)
                .build();
        // The first sheet becomes the active one. With no sheets, activeSheetId is null.
        return FileDatasetPreviewInitDTO.builder()
                .fileInfo(fileInfo)
                .sheets(sheets)
                .activeSheetId(sheets.isEmpty() ? null : sheets.get(0).getSheetId())
                .build();
    }

    /**
     * 初始化上传待预览文件。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param attachmentId  上传附件 ID
     * @param userAuthority 当前用户
     * @return 初始化响应
     */
    @Override
    public FileDatasetPreviewInitDTO initUploadPreview(String nodeId, String sourceId, String attachmentId, UserAuthority userAuthority) {
        // Checked before resolveContext, so an empty upload ID fails without any node lookup.
        if (StringUtils.isEmpty(attachmentId)) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        // The context is still validated even though the file comes from the caller. Here it only
        // supplies the node and source IDs for the response.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        Attachment attachment = loadAttachment(attachmentId);
        // Uses the uploaded attachment's own name and not the config's, because this file is not
        // yet part of the datasource.
        String fileName = attachment.getFilename();
        Long fileSize = resolveAndValidateAttachmentSize(attachment);
        FileDatasetParser parser = resolveParser(fileName);
        ParsedFileDataset parsed = parseMetadata(parser, inputOf(attachment), fileName, UPDATE_PARSE_LIMIT);
        List<FileDatasetSheetDTO> sheets = toSheetDTOs(parsed);
        boolean hasData = hasData(parsed);
        // Unlike initPreview, the creator is the current user (name, or user ID when the name is
        // empty), uploadTime is null, and downloadable is false.
        FileDatasetInfoDTO fileInfo = FileDatasetInfoDTO.builder()
                .nodeId(context.getNode().getId())
                .sourceId(context.getSourceId())
                .previewStatus(hasData ? PREVIEW_STATUS_READY : PREVIEW_STATUS_EMPTY)
                .fileName(fileName)
                .fileType(resolveFileType(fileName))
                .fileSize(fileSize)
                .creator(userName(userAuthority))
                .uploadTime(null)
                .sheetCount(sheets.size())
                .hasData(hasData)
                .downloadable(false)
                .build();
        return FileDatasetPreviewInitDTO.builder()
                .fileInfo(fileInfo)
                .sheets(sheets)
                .activeSheetId(sheets.isEmpty() ? null : sheets.get(0).getSheetId())
                .build();
    }

    /**
     * 分页查询数据预览。
     *
     * @param query         数据查询条件
     * @param userAuthority 当前用户
     * @return 数据预览响应
     */
    @Override
    public FileDatasetRowsDTO queryRows(FileDatasetRowsQuery query, UserAuthority userAuthority) {
        // normalizeQuery changes the given query in place and returns it. Example: previewLimit
        // 50000 becomes 10000, pageSize 0 becomes 20, pageIndex -1 becomes 1, and a blank sheetId
        // becomes "0".
        FileDatasetRowsQuery normalized = normalizeQuery(query);
        FileDatasetContext context = resolveContext(normalized.getNodeId(), normalized.getSourceId());
        // An UPLOAD preview source must carry its own non-empty attachment ID. Any other source
        // type reads the datasource's current attachment.
        Attachment attachment = loadAttachment(resolveAttachmentId(normalized.getPreviewSource(), context));
        // For an UPLOAD source the name comes from the uploaded attachment; otherwise the
        // configured name is preferred.
        String fileName = resolvePreviewFileName(context, attachment, normalized.getPreviewSource());
        validateAttachmentSize(attachment);
        FileDatasetParser parser = resolveParser(fileName);
        // The parser returns rows for one sheet under the query's preview limit. Keyword filtering
        // and paging are then done in memory by toRowsDTO.
        ParsedSheetData parsed = parseRows(parser, inputOf(attachment), fileName, normalized);
        return toRowsDTO(parsed, normalized);
    }

    /**
     * 分页查询更新记录。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param pageIndex     页码
     * @param pageSize      分页大小
     * @param userAuthority 当前用户
     * @return 更新记录分页
     */
    @Override
    public FileDatasetUpdateRecordPageDTO getUpdateRecords(String nodeId, String sourceId, Integer pageIndex, Integer pageSize, UserAuthority userAuthority) {
        // The result is used only for the resolved source ID and to reject invalid node and source
        // pairs before the repository query.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        int normalizedPageIndex = normalizePageIndex(pageIndex);
        int normalizedPageSize = normalizePageSize(pageSize);
        // Paging is done by the repository using the normalized 1-based page index and a size
        // capped at 200.
        PageResult<FileDatasetUpdateTaskBean> page = updateTaskRepo.queryBySourceId(context.getSourceId(), normalizedPageIndex, normalizedPageSize);
        List<FileDatasetUpdateRecordDTO> list = new ArrayList<FileDatasetUpdateRecordDTO>();
        for (FileDatasetUpdateTaskBean record : page.getItems()) {
            list.add(toUpdateRecordDTO(record));
        }
        // The repository's long total is narrowed to int for the DTO.
        return FileDatasetUpdateRecordPageDTO.builder()
                .list(list)
                .total((int) page.getTotal())
                .build();
    }

    /**
     * 提交增量或全量更新任务。
     *
     * @param command       更新命令
     * @param userAuthority 当前用户
     * @return 更新任务
     */
    @Override
    public FileDatasetUpdateTaskDTO submitUpdate(FileDatasetUpdateSubmitCommand command, UserAuthority userAuthority) {
        // A null command or empty attachment ID is reported as ATTACHMENT_NOT_FOUND before the
        // context is resolved.
        if (command == null || StringUtils.isEmpty(command.getAttachmentId())) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        FileDatasetContext context = resolveContext(command.getNodeId(), command.getSourceId());
        // Loaded here to check it exists and to record its file name on the task. The background
        // run loads it again by ID.
        Attachment uploadAttachment = loadAttachment(command.getAttachmentId());
        // Only a case-insensitive "REPLACE" selects full replacement. Anything else, including
        // null, becomes APPEND.
        String mode = normalizeUpdateMode(command.getMode());
        long now = System.currentTimeMillis();
        String taskId = UUID.randomUUID().toString();
        // The task records both the datasource's current attachment and the uploaded one. It
        // starts as LOADING with message "Updating", and createdAt equals startedAt.
        FileDatasetUpdateTaskBean task = FileDatasetUpdateTaskBean.builder()
                .id(taskId)
                .nodeId(context.getNode().getId())
                .sourceId(context.getSourceId())
                .sourceAttachmentId(context.getAttachmentId())
                .uploadAttachmentId(command.getAttachmentId())
                .mode(mode)
                .status(TASK_STATUS_LOADING)
                .fileName(uploadAttachment.getFilename())
                .datasetName(context.getDatasource().getName())
                .operatorId(userAuthority == null ? null : userAuthority.getUserId())
                .operatorName(userAuthority == null ? null : userAuthority.getUserName())
                .messageKey(UPDATE_SUCCESS_KEY)
                .message("Updating")
                .createdAt(now)
                .startedAt(now)
                .build();
        // The size check runs after the task object is built but before it is saved, so an
        // oversized upload throws without leaving any task row.
        validateAttachmentSize(uploadAttachment);
        // Throws UPDATE_RUNNING when the per-source lock is taken or a LOADING task already exists
        // for this source. Otherwise the task is saved.
        createUpdateTaskUnderSubmitLock(context.getSourceId(), task);
        try {
            // The executor has a single thread, so update tasks for all sources run one at a time
            // in submission order. The lambda captures only the task ID and reloads the task from
            // the repository.
            UPDATE_EXECUTOR.submit(() -> runUpdateTask(taskId));
        } catch (RuntimeException e) {
            // If the executor rejects the job, the saved LOADING task is marked FAILED. Without
            // this, existsLoadingBySourceId would block every later submission for this source.
            markTaskSubmitFailed(task, e);
            throw new FileDatasetException(ERROR_INTERNAL, ERROR_INTERNAL);
        }
        // The returned DTO shows the LOADING state; the final outcome is read later through
        // getUpdateTask.
        return toUpdateTaskDTO(task);
    }

    /**
     * 查询更新任务。
     *
     * @param taskId        任务 ID
     * @param userAuthority 当前用户
     * @return 更新任务
     */
    @Override
    public FileDatasetUpdateTaskDTO getUpdateTask(String taskId, UserAuthority userAuthority) {
        // A missing task is reported with the ATTACHMENT_NOT_FOUND code.
        FileDatasetUpdateTaskBean task = updateTaskRepo.findById(taskId);
        if (task == null) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        // The returned context is discarded. The call only makes the request throw when the task's
        // node or source no longer passes validation.
        resolveContext(task.getNodeId(), task.getSourceId());
        return toUpdateTaskDTO(task);
    }

    /**
     * 下载当前数据源文件。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param userAuthority 当前用户
     * @return 下载文件信息
     */
    @Override
    public FileDatasetDownloadDTO download(String nodeId, String sourceId, UserAuthority userAuthority) {
        // Downloads always target the datasource's current attachment, named as the config names
        // it.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        Attachment attachment = loadAttachment(context.getAttachmentId());
        // Rejects files over 100 MB. Returns null when the length cannot be read, and that null
        // becomes the DTO size.
        Long fileSize = resolveAndValidateAttachmentSize(attachment);
        String fileName = resolveFileName(context, attachment);
        // The stream is opened only when the supplier is called. openDownloadAttachmentInput tries
        // the attachment's stream, then the attachment manager's file, and gives an empty stream
        // only for a zero-length file.
        return FileDatasetDownloadDTO.builder()
                .fileName(fileName)
                .contentType(resolveContentType(fileName))
                .size(fileSize)
                .streamSupplier(() -> openDownloadAttachmentInput(attachment))
                .build();
    }

    /**
     * 查询文件数据语义信息结构。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param userAuthority 当前用户
     * @return 语义信息结构
     */
    @Override
    public FileSemanticSchemaDTO getSemanticSchema(String nodeId, String sourceId, UserAuthority userAuthority) {
        // Builds the field and enum value tree that the semantic editor shows for the current
        // file.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        Attachment attachment = loadAttachment(context.getAttachmentId());
        String fileName = resolveFileName(context, attachment);
        validateAttachmentSize(attachment);
        FileDatasetParser parser = resolveParser(fileName);
        // The row limit is min(10000, 5000) = 5000, so enum candidates come from at most the first
        // 5000 data rows of each sheet.
        ParsedFileDataset metadata = parseMetadata(parser, inputOf(attachment), fileName, Math.min(MAX_PARSE_ROWS, MAX_ENUM_SCAN_ROWS));
        List<FileSemanticSheetDTO> sheets = new ArrayList<FileSemanticSheetDTO>();
        // Each sheet becomes a list of fields. Saved business terms are fetched with one
        // repository lookup per field and per enum value.
        for (ParsedSheetData sheet : metadata.getSheets()) {
            sheets.add(toSemanticSheet(context.getSourceId(), sheet));
        }
        // The file name is resolved again in the same way as above, from the config first and then
        // the attachment.
        return FileSemanticSchemaDTO.builder()
                .nodeId(context.getNode().getId())
                .sourceId(context.getSourceId())
                .fileName(resolveFileName(context, attachment))
                .sheets(sheets)
                .build();
    }

    /**
     * 分页查询字段与枚举值语义信息。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param objectType    对象类型
     * @param keyword       关键词
     * @param pageIndex     页码
     * @param pageSize      分页大小
     * @param userAuthority 当前用户
     * @return 语义信息分页
     */
    @Override
    public FileSemanticInfoPageDTO listSemantic(String nodeId, String sourceId, String objectType, String keyword, Integer pageIndex, Integer pageSize, UserAuthority userAuthority) {
        // Loads every semantic record of the source and does filtering, sorting and paging in
        // memory.
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        int normalizedPageIndex = normalizePageIndex(pageIndex);
        int normalizedPageSize = normalizePageSize(pageSize);
        String normalizedKeyword = normalizeKeyword(keyword);
        List<FileSemanticInfoItemDTO> matched = new ArrayList<FileSemanticInfoItemDTO>();
        List<FileSemanticInfoBean> records = semanticInfoRepo.findBySourceId(context.getSourceId());
        for (FileSemanticInfoBean record : records) {
            // The object type filter is an exact, case-sensitive match. The keyword matches sheet
            // name, field name, enum value or business terms, ignoring case. An empty filter is
            // skipped.
            if ((StringUtils.isNotEmpty(objectType) && !StringUtils.equals(objectType, record.getObjectType()))
                    || (StringUtils.isNotEmpty(normalizedKeyword) && !semanticContains(record, normalizedKeyword))) {
                continue;
            }
            matched.add(toSemanticInfoDTO(record));
        }
        // Sorts on the formatted updatedAt text, newest first. The yyyy/MM/dd HH:mm:ss pattern
        // makes text order match time order. Records without a timestamp go last.
        matched.sort(Comparator.comparing(FileSemanticInfoItemDTO::getUpdatedAt, Comparator.nullsLast(Comparator.reverseOrder())));
        // Example with 45 matches and page size 20: page 3 gives from = min(40, 45) = 40 and to =
        // min(60, 45) = 45, so 5 items. Page 5 gives from = to = 45, an empty page.
        int from = Math.min((normalizedPageIndex - 1) * normalizedPageSize, matched.size());
        int to = Math.min(from + normalizedPageSize, matched.size());
        // The subList view is copied, so the response does not depend on the working list.
        return FileSemanticInfoPageDTO.builder()
                .list(new ArrayList<FileSemanticInfoItemDTO>(matched.subList(from, to)))
                .total(matched.size())
                .build();
    }

    /**
     * 保存字段或枚举值语义信息。
     *
     * @param command       保存命令
     * @param userAuthority 当前用户
     * @return 保存结果
     */
    @Override
    public FileSemanticSaveResultDTO saveSemantic(FileSemanticSaveCommand command, UserAuthority userAuthority, Locale locale) {
        // A null command is rejected as IMPORT_INVALID, the same code used for bad import rows.
        if (command == null) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        FileDatasetContext context = resolveContext(command.getNodeId(), command.getSourceId());
        int saved = 0;
        // Null items give savedCount 0 while success stays true.
        if (command.getItems() != null) {
            for (FileSemanticInfoItemDTO item : command.getItems()) {
                // Items without an object type or field ID are skipped silently and not counted.
                if (item == null || StringUtils.isEmpty(item.getObjectType()) || StringUtils.isEmpty(item.getFieldId())) {
                    continue;
                }
                // Fills in sheet and field IDs. Example: sheetId empty and fieldId "1:c_3" gives
                // sheetId "1". sheetId "2" with fieldId "c_0" gives "2:c_0". With neither, sheetId
                // becomes "0".
                FileSemanticInfoItemDTO normalizedItem = normalizeSemanticItem(item);
                // Counts both upserts and actual deletions. Blank terms for an item that has no
                // stored record return false and are not counted.
                if (saveSemanticItem(context.getSourceId(), normalizedItem, userAuthority)) {
                    saved++;
                }
            }
        }
        // The message field carries the i18n key itself, not resolved text.
        return FileSemanticSaveResultDTO.builder()
                .success(true)
                .savedCount(saved)
                .messageKey(SEMANTIC_SAVE_SUCCESS_KEY)
                .message(SEMANTIC_SAVE_SUCCESS_KEY)
                .build();
    }

    /**
     * 导出字段与枚举值语义信息 Excel。
     *
     * @param nodeId        节点 ID
     * @param sourceId      数据源 ID
     * @param userAuthority 当前用户
     * @param locale        导出语言
     * @return 导出文件信息
     */
    @Override
    public FileDatasetDownloadDTO exportSemantic(String nodeId, String sourceId, UserAuthority userAuthority, Locale locale) {
        // A null locale falls back to Locale.CHINA, both here and inside i18n.
        Locale actualLocale = normalizeLocale(locale);
        FileDatasetContext context = resolveContext(nodeId, sourceId);
        List<List<String>> rows = new ArrayList<List<String>>();
        // The header row has the same six columns in the same order that
        // validateSemanticImportHeaders checks, so an exported file can be imported again.
        rows.add(Arrays.asList(
                i18n(actualLocale, SEMANTIC_HEADER_OBJECT_TYPE_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_SHEET_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_FIELD_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_ENUM_VALUE_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_BUSINESS_TERMS_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_FIELD_SOURCE_KEY)
        ));
        // Rows follow the repository's order. Object type and field source are written as
        // localized labels, and an unrecognized field source is written as stored.
        for (FileSemanticInfoBean record : semanticInfoRepo.findBySourceId(context.getSourceId())) {
            rows.add(Arrays.asList(
                    resolveSemanticObjectTypeName(record.getObjectType(), actualLocale),
                    record.getSheetName(),
                    record.getFieldName(),
                    resolveSemanticExportEnumValue(record),
                    record.getBusinessTerms(),
                    resolveSemanticFieldSourceName(record.getFieldSource(), actualLocale)
            ));
        }
        // The whole workbook is built in memory. The supplier opens a new stream over the same
        // bytes on each call.
        byte[] bytes = writeWorkbook(Collections.singletonList(new WorkbookSheet(i18n(actualLocale, SEMANTIC_EXPORT_SHEET_NAME_KEY), rows)));
        // The download name is the datasource name followed by the localized export suffix.
        return FileDatasetDownloadDTO.builder()
                .fileName(context.getDatasource().getName() + i18n(actualLocale, SEMANTIC_EXPORT_FILE_SUFFIX_KEY))
                .contentType(EXCEL_CONTENT_TYPE)
                .size((long) bytes.length)
                .streamSupplier(() -> new ByteArrayInputStream(bytes))
                .build();
    }

    /**
     * 下载字段与枚举值语义信息模板。
     *
     * @param userAuthority 当前用户
     * @param locale        导出语言
     * @return 模板文件信息
     */
    @Override
    public FileDatasetDownloadDTO semanticTemplate(UserAuthority userAuthority, Locale locale) {
        // Builds the template without any dataset context; only the locale affects its text.
        Locale actualLocale = normalizeLocale(locale);
        List<List<String>> rows = new ArrayList<List<String>>();
        // Same six headers as the export, so a filled-in template passes header validation on
        // import.
        rows.add(Arrays.asList(
                i18n(actualLocale, SEMANTIC_HEADER_OBJECT_TYPE_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_SHEET_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_FIELD_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_ENUM_VALUE_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_BUSINESS_TERMS_KEY),
                i18n(actualLocale, SEMANTIC_HEADER_FIELD_SOURCE_KEY)
        ));
        // Field-level example row: the enum value column stays empty, matching how export writes
        // field-level records.
        rows.add(Arrays.asList(
                i18n(actualLocale, SEMANTIC_OBJECT_FIELD_KEY),
                "Sheet1",
                i18n(actualLocale, SEMANTIC_TEMPLATE_SAMPLE_FIELD_KEY),
                "",
                i18n(actualLocale, SEMANTIC_TEMPLATE_SAMPLE_FIELD_TERMS_KEY),
                i18n(actualLocale, SEMANTIC_SOURCE_MANUAL_KEY)
        ));
        // Enum value example row: all six columns are filled, with the enum value in the fourth
        // column.
        rows.add(Arrays.asList(
                i18n(actualLocale, SEMANTIC_OBJECT_ENUM_VALUE_KEY),
                "Sheet1",
                i18n(actualLocale, SEMANTIC_TEMPLATE_SAMPLE_ENUM_FIELD_KEY),
                i18n(actualLocale, SEMANTIC_TEMPLATE_SAMPLE_ENUM_VALUE_KEY),
                i18n(actualLocale, SEMANTIC_TEMPLATE_SAMPLE_ENUM_TERMS_KEY),
                i18n(actualLocale, SEMANTIC_SOURCE_MANUAL_KEY)
        ));
        // Written to memory like the export; the template sheet name is localized.
        byte[] bytes = writeWorkbook(Collections.singletonList(new WorkbookSheet(i18n(actualLocale, SEMANTIC_TEMPLATE_SHEET_NAME_KEY), rows)));
        return FileDatasetDownloadDTO.builder()
                .fileName(i18n(actualLocale, SEMANTIC_TEMPLATE_FILE_NAME_KEY))
                .contentType(EXCEL_CONTENT_TYPE)
                .size((long) bytes.length)
                .streamSupplier(() -> new ByteArrayInputStream(bytes))
                .build();
    }

    /**
     * 导入字段与枚举值语义信息 Excel。
     *
     * @param command       导入命令
     * @param userAuthority 当前用户
     * @return 导入结果
     */
    @Override
    public FileSemanticImportResultDTO importSemantic(FileSemanticImportCommand command, UserAuthority userAuthority, Locale locale) {
        // A null command or empty attachment ID fails before the context is resolved.
        if (command == null || StringUtils.isEmpty(command.getAttachmentId())) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        FileDatasetContext context = resolveContext(command.getNodeId(), command.getSourceId());
        Attachment attachment = loadAttachment(command.getAttachmentId());
        // The parser is chosen by the uploaded file's own name, so the import file can be any type
        // the adapters support.
        FileDatasetParser parser = resolveParser(attachment.getFilename());
        // The first pass parses only one row so the header layout of the first sheet can be
        // checked before any data row is read.
        ParsedFileDataset importMetadata = parseMetadata(parser, inputOf(attachment), attachment.getFilename(), SEMANTIC_IMPORT_HEADER_ROW_LIMIT);
        // Throws IMPORT_INVALID unless the first sheet's headers are exactly the six semantic
        // columns in order.
        validateSemanticImportMetadata(importMetadata);
        // The lookup of known fields and enum values is built from the dataset's current file,
        // scanning at most 5000 data rows per sheet.
        SemanticImportSchema importSchema = buildSemanticImportSchema(context);
        // Data rows are read from sheet "0" of the uploaded file through the internal query used
        // for appends, with a preview limit of MAX_PARSE_ROWS (10000).
        ParsedSheetData parsed = parseRows(parser, inputOf(attachment), attachment.getFilename(), buildInternalRowsQuery(context, "0", MAX_PARSE_ROWS));
        int success = 0;
        int failed = 0;
        List<FileSemanticImportErrorDTO> errors = new ArrayList<FileSemanticImportErrorDTO>();
        // Null rows are treated as none, giving success true with both counts at zero.
        List<List<String>> rows = parsed.getRows() == null ? Collections.emptyList() : parsed.getRows();
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            try {
                // Rows are handled independently. Only FileDatasetException counts as a row
                // failure; any other exception ends the import, and rows saved before it stay
                // saved.
                FileSemanticInfoItemDTO item = importSemanticItem(row, importSchema);
                // A row with blank terms deletes the matching stored record. When nothing matches,
                // it counts as neither success nor failure.
                if (saveSemanticItem(context.getSourceId(), item, userAuthority)) {
                    success++;
                }
            } catch (FileDatasetException e) {
                failed++;
                if (errors.size() < MAX_IMPORT_ERRORS) {
                    // i + 2 turns the 0-based data index into the 1-based sheet row below the
                    // header, so i = 0 is row 2. Only the first 20 errors are kept, but failed
                    // counts every failure.
                    errors.add(FileSemanticImportErrorDTO.builder()
                            .rowIndex(i + 2)
                            .messageKey(ERROR_IMPORT_INVALID)
                            .message(ERROR_IMPORT_INVALID)
                            .build());
                }
            }
        }
        // success is true only when no row failed, even if nothing was saved.
        return FileSemanticImportResultDTO.builder()
                .success(failed == 0)
                .successCount(success)
                .failedCount(failed)
                .errors(errors)
                .build();
    }

    /**
     * 在提交锁内校验并落库更新任务。
     *
     * @param sourceId 数据源 ID
     * @param task     更新任务
     */
    private void createUpdateTaskUnderSubmitLock(String sourceId, FileDatasetUpdateTaskBean task) {
        // tryLock does not wait. A held lock means another submission for the same source is in
        // progress and is reported as UPDATE_RUNNING.
        if (!updateLockService.tryLock(sourceId)) {
            throw new FileDatasetException(ERROR_UPDATE_RUNNING, ERROR_UPDATE_RUNNING);
        }
        try {
            // The lock only covers this check and the insert. Once the task exists, its LOADING
            // status is what keeps later submissions out.
            if (updateTaskRepo.existsLoadingBySourceId(sourceId)) {
                throw new FileDatasetException(ERROR_UPDATE_RUNNING, ERROR_UPDATE_RUNNING);
            }
            updateTaskRepo.create(task);
        } finally {
            // The lock is released right after the insert, even when create throws, and is not
            // held while the task runs.
            updateLockService.unlock(sourceId);
        }
    }

    /**
     * 标记任务提交失败。
     *
     * @param task      更新任务
     * @param exception 异常
     */
    private void markTaskSubmitFailed(FileDatasetUpdateTaskBean task, RuntimeException exception) {
        // The task ID is masked before logging.
        FineLoggerFactory.getLogger().error("[FileDatasetUpdate] Submit update task failed, taskId={}", FileDatasetLogSanitizer.maskId(task.getId()), exception);
        task.setStatus(TASK_STATUS_FAILED);
        task.setMessageKey(UPDATE_FAILED_KEY);
        task.setMessage(ERROR_INTERNAL);
        task.setFinishedAt(System.currentTimeMillis());
        // Saving FAILED status clears the LOADING marker checked by
        // createUpdateTaskUnderSubmitLock.
        updateTaskRepo.update(task);
    }

    /**
     * 后台执行更新任务。
     *
     * @param taskId 任务 ID
     */
    private void runUpdateTask(String taskId) {
        // Declared outside the try so the finally block can delete the temporary append output on
        // every path.
        File generatedFile = null;
        FileDatasetUpdateTaskBean task = null;
        try {
            // Reloaded by ID because the executor gets only the ID. A task that can no longer be
            // found ends the run silently.
            task = updateTaskRepo.findById(taskId);
            if (task == null) {
                return;
            }
            // The context is resolved again when the task runs, so the current file is whatever
            // the datasource points to now, not the sourceAttachmentId recorded at submit time.
            FileDatasetContext context = resolveContext(task.getNodeId(), task.getSourceId());
            Attachment current = loadAttachment(context.getAttachmentId());
            Attachment upload = loadAttachment(task.getUploadAttachmentId());
            String resultFileName;
            int importedRows;
            int totalRows;
            FileDatasetInputStreamSupplier resultStreamSupplier;
            // Replace mode uses the uploaded file as it is. Parsing, limited to 10000 rows, only
            // checks content and counts rows.
            if (MODE_REPLACE.equals(task.getMode())) {
                ParsedFileDataset uploaded = parseMetadata(resolveParser(upload.getFilename()), inputOf(upload), upload.getFilename(), MAX_PARSE_ROWS);
                // Throws PARSE_FAILED when no sheet has any column or row, so an empty upload
                // cannot replace the dataset.
                validateHasReadableContent(uploaded);
                resultFileName = upload.getFilename();
                // Sums each sheet's rawTotalRows. In replace mode the imported and total counts
                // are the same number.
                importedRows = countRows(uploaded);
                totalRows = importedRows;
                // The supplier reopens the uploaded attachment's stream when the result attachment
                // is added.
                resultStreamSupplier = () -> openAttachmentInput(upload);
            } else {
                // Append mode merges both files into a temporary file and reports row counts.
                AppendResult appendResult = appendFiles(current, upload, context);
                generatedFile = appendResult.getFile();
                resultFileName = appendResult.getFileName();
                importedRows = appendResult.getImportedRows();
                totalRows = appendResult.getTotalRows();
                // Copied to a local variable that is never reassigned, so the lambda can capture
                // it.
                File resultFile = generatedFile;
                resultStreamSupplier = () -> new FileInputStream(resultFile);
            }
            // Registers the result as a new attachment. A null result or empty ID is treated as
            // ATTACHMENT_NOT_FOUND.
            Attachment resultAttachment = addUpdateAttachment(resultFileName, resultStreamSupplier);
            if (resultAttachment == null || StringUtils.isEmpty(resultAttachment.getID())) {
                throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
            }
            // The datasource is repointed to the new attachment before the task is marked SUCCESS.
            // An exception here lands in the catch and the task is marked FAILED.
            updateDatasourceAttachment(context, resultAttachment.getID(), resultFileName);
            task.setResultAttachmentId(resultAttachment.getID());
            task.setImportedRows(importedRows);
            task.setTotalRows(totalRows);
            task.setStatus(TASK_STATUS_SUCCESS);
            task.setMessageKey(UPDATE_SUCCESS_KEY);
            task.setMessage(UPDATE_SUCCESS_KEY);
            task.setFinishedAt(System.currentTimeMillis());
            updateTaskRepo.update(task);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetUpdate] Update task failed, taskId={}", FileDatasetLogSanitizer.maskId(taskId), e);
            // When the failure happened before the task was loaded, there is no row to update and
            // the run ends after logging.
            if (task == null) {
                return;
            }
            task.setStatus(TASK_STATUS_FAILED);
            task.setMessageKey(UPDATE_FAILED_KEY);
            task.setMessage(e instanceof FileDatasetException ? ((FileDatasetException) e).getCode() : ERROR_PARSE_FAILED);
            // Stores a one-line class name and message summary built by buildFailureMessageArgs.
            task.setMessageArgs(buildFailureMessageArgs(e));
            task.setFinishedAt(System.currentTimeMillis());
            updateTaskRepo.update(task);
        } finally {
            // deleteTempFile ignores null, so replace mode and early failures need no special case
            // here.
            deleteTempFile(generatedFile);
        }
    }

    /**
     * 追加上传文件与当前文件。
     *
     * @param current 当前数据源附件
     * @param upload  上传附件
     * @param context 数据源上下文
     * @return 追加结果
     */
    private AppendResult appendFiles(Attachment current, Attachment upload, FileDatasetContext context) {
        // The current file is named from the config; the upload uses the attachment's own name.
        String currentFileName = resolveFileName(context, current);
        String uploadFileName = upload.getFilename();
        FileDatasetParser currentParser = resolveParser(currentFileName);
        FileDatasetParser uploadParser = resolveParser(uploadFileName);
        // Both files are size-checked before any parsing.
        validateAttachmentSize(current);
        validateAttachmentSize(upload);
        // Metadata for both files is parsed only to compare sheet counts; rows are read per sheet
        // below.
        ParsedFileDataset currentMetadata = parseMetadata(currentParser, inputOf(current), currentFileName, MAX_PARSE_ROWS);
        ParsedFileDataset uploadMetadata = parseMetadata(uploadParser, inputOf(upload), uploadFileName, MAX_PARSE_ROWS);
        // Files with different numbers of sheets fail with SCHEMA_MISMATCH before any rows are
        // read.
        if (currentMetadata.getSheets().size() != uploadMetadata.getSheets().size()) {
            throw new FileDatasetException(ERROR_SCHEMA_MISMATCH, ERROR_SCHEMA_MISMATCH);
        }
        List<WorkbookSheet> workbookSheets = new ArrayList<WorkbookSheet>();
        int importedRows = 0;
        int totalRows = 0;
        // Sheets are paired by the current sheet's ID, not by name. Each file is opened again for
        // every sheet through its input supplier.
        for (ParsedSheetData currentSheetMeta : currentMetadata.getSheets()) {
            String sheetId = currentSheetMeta.getSheetId();
            // Reads rows with FULL_APPEND_ROW_LIMIT as the preview limit. The same query shape is
            // used for both files so their rows are read in the same way.
            ParsedSheetData currentSheet = parseRows(currentParser, inputOf(current), currentFileName, buildInternalRowsQuery(context, sheetId, FULL_APPEND_ROW_LIMIT));
            ParsedSheetData uploadSheet = parseRows(uploadParser, inputOf(upload), uploadFileName, buildInternalRowsQuery(context, sheetId, FULL_APPEND_ROW_LIMIT));
            // Column count and the header list must be equal, including order and case.
            validateAppendSchema(currentSheet, uploadSheet);
            List<List<String>> rows = new ArrayList<List<String>>();
            // The result sheet is the header, then the current rows, then the uploaded rows, and
            // it keeps the current sheet's name.
            rows.add(currentSheet.getHeaders());
            rows.addAll(currentSheet.getRows());
            rows.addAll(uploadSheet.getRows());
            workbookSheets.add(new WorkbookSheet(currentSheet.getSheetName(), rows));
            // Example: 100 current rows and 30 uploaded rows give importedRows 30 and totalRows
            // 130 for that sheet. Both are summed over all sheets.
            importedRows += uploadSheet.getRows().size();
            totalRows += currentSheet.getRows().size() + uploadSheet.getRows().size();
        }
        // A CSV result keeps its name. Otherwise the extension becomes .xlsx, because the merged
        // file is written as a workbook.
        String resultFileName = resolveAppendResultFileName(context, current);
        File file = createUpdateTempFile(resultFileName);
        try {
            // CSV output is written only when the result name is CSV and there is exactly one
            // sheet; all other cases are written as a workbook.
            if (isCsv(resultFileName) && workbookSheets.size() == 1) {
                writeCsv(workbookSheets.get(0).getRows(), file);
            } else {
                writeWorkbook(workbookSheets, file);
            }
            // Throws FILE_SIZE_EXCEEDED when the merged file is over 100 MB, the same limit
            // applied to inputs.
            validateGeneratedFileSize(file);
        } catch (RuntimeException e) {
            // The caller has not yet received the file, so it is deleted here before the exception
            // is rethrown.
            deleteTempFile(file);
            throw e;
        }
        // The caller owns the temporary file from here and deletes it in runUpdateTask's finally
        // block.
        return AppendResult.builder().file(file).fileName(resultFileName).importedRows(importedRows).totalRows(totalRows).build();
    }

    /**
     * 校验全量替换后的文件是否真的能展示数据。
     *
     * @param parsed 解析后的文件数据
     */
    private void validateHasReadableContent(ParsedFileDataset parsed) {
        // Uses the same test as the preview status: at least one sheet with a column or a raw row.
        if (!hasData(parsed)) {
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 构造上传文件可展示的失败原因参数。
     *
     * @param e 原始异常
     * @return 可展示且已清洗的异常摘要
     */
    private String buildFailureMessageArgs(Exception e) {
        // A null exception gives null arguments.
        if (e == null) {
            return null;
        }
        String message = e.getMessage();
        if (StringUtils.isEmpty(message)) {
            // An empty message falls back to the simple class name, e.g. "java.io.IOException:
            // IOException".
            message = e.getClass().getSimpleName();
        }
        // Tabs and line breaks become spaces so the summary stays on one line. Example:
        // IllegalStateException with "bad\nrow" gives "java.lang.IllegalStateException: bad row".
        String sanitized = message.replaceAll("[\\r\\n\\t]", " ");
        return e.getClass().getName() + ": " + sanitized;
    }

    /**
     * 校验增量更新字段结构。
     *
     * @param currentSheet 当前 sheet
     * @param uploadSheet  上传 sheet
     */
    private void validateAppendSchema(ParsedSheetData currentSheet, ParsedSheetData uploadSheet) {
        // A current sheet with no column count always fails. Otherwise both Integer counts must be
        // equal by value.
        if (currentSheet.getTotalColumns() == null || !currentSheet.getTotalColumns().equals(uploadSheet.getTotalColumns())) {
            throw new FileDatasetException(ERROR_SCHEMA_MISMATCH, ERROR_SCHEMA_MISMATCH);
        }
        // List equality compares header text element by element, so a renamed, reordered or
        // differently cased header fails the append.
        if (!currentSheet.getHeaders().equals(uploadSheet.getHeaders())) {
            throw new FileDatasetException(ERROR_SCHEMA_MISMATCH, ERROR_SCHEMA_MISMATCH);
        }
    }

    /**
     * 更新数据源配置中的附件引用。
     *
     * @param context      数据源上下文
     * @param attachmentId 结果附件 ID
     * @param fileName     文件名
     */
    private void updateDatasourceAttachment(FileDatasetContext context, String attachmentId, String fileName) {
        // Changes the context's datasource object in place and saves it.
        DatasourceBean datasource = context.getDatasource();
        UploadFileConfig oldConfig = (UploadFileConfig) datasource.getConfig();
        // A new config replaces the previous one. It points at the result attachment with path
        // "attachment/<id>" and a format taken from the file extension, e.g. "xlsx".
        datasource.setConfig(UploadFileConfig.builder()
                .fileId(attachmentId)
                .fileName(fileName)
                .filePath("attachment/" + attachmentId)
                .fileFormat(extractFileFormat(fileName))
                .build());
        // The datasource type follows the result name: CSV for names ending in .csv, EXCEL for all
        // others.
        datasource.setType(isCsv(fileName) ? DatasourceType.CSV : DatasourceType.EXCEL);
        datasourceService.saveDatasource(datasource);
    }

    /**
     * 规范化更新模式。
     *
     * @param mode 更新模式
     * @return APPEND 或 REPLACE
     */
    private String normalizeUpdateMode(String mode) {
        // equalsIgnoreCase returns false for null, so a missing mode falls through to APPEND.
        if (MODE_REPLACE.equalsIgnoreCase(mode)) {
            return MODE_REPLACE;
        }
        return MODE_APPEND;
    }

    /**
     * 构造内部解析查询。
     *
     * @param context  数据源上下文
     * @param sheetId  sheet 标识
     * @param rowLimit 行数限制
     * @return 数据查询
     */
    private FileDatasetRowsQuery buildInternalRowsQuery(FileDatasetContext context, String sheetId, int rowLimit) {
        // Internal reads use page 1, page size 200, the caller's row limit as previewLimit, and
        // the CURRENT source type.
        return FileDatasetRowsQuery.builder()
                .nodeId(context.getNode().getId())
                .sourceId(context.getSourceId())
                .sheetId(sheetId)
                .pageIndex(1)
                .pageSize(MAX_PAGE_SIZE)
                .previewLimit(rowLimit)
                .previewSource(FileDatasetPreviewSource.builder().type(PREVIEW_SOURCE_CURRENT).build())
                .build();
    }

    /**
     * 任务实体转 DTO。
     *
     * @param task 任务实体
     * @return 任务 DTO
     */
    private FileDatasetUpdateTaskDTO toUpdateTaskDTO(FileDatasetUpdateTaskBean task) {
        // Times go through formatTime, so finishedAt is null while the task is still loading.
        return FileDatasetUpdateTaskDTO.builder()
                .taskId(task.getId())
                .status(task.getStatus())
                .mode(task.getMode())
                .messageKey(task.getMessageKey())
                .message(task.getMessage())
                .createdAt(formatTime(task.getCreatedAt()))
                .finishedAt(formatTime(task.getFinishedAt()))
                .build();
    }

    /**
     * 更新历史实体转 DTO。
     *
     * @param record 更新历史/任务实体
     * @return 更新历史 DTO
     */
    private FileDatasetUpdateRecordDTO toUpdateRecordDTO(FileDatasetUpdateTaskBean record) {
        // The task ID fills both recordId and taskId, and the trigger type is always MANUAL.
        return FileDatasetUpdateRecordDTO.builder()
                .recordId(record.getId())
                .taskId(record.getId())
                .fileName(record.getFileName())
                .mode(record.getMode())
                .triggerType("MANUAL")
                .datasetName(record.getDatasetName())
                .status(record.getStatus())
                .startedAt(formatTime(record.getStartedAt()))
                .finishedAt(formatTime(record.getFinishedAt()))
                .importedRows(record.getImportedRows())
                .totalRows(record.getTotalRows())
                .operatorName(record.getOperatorName())
                .taskStartedAt(formatTime(record.getStartedAt()))
                .dataChangeTextKey(MODE_APPEND.equals(record.getMode()) ? DATA_CHANGE_APPEND_KEY : DATA_CHANGE_REPLACE_KEY)
                .dataChangeTextArgs(Arrays.<Object>asList(record.getImportedRows(), record.getTotalRows()))
                .messageKey(record.getMessageKey())
                .message(record.getMessage())
                .build();
    }

    /**
     * 统计解析结果数据行数。
     *
     * @param parsed 文件解析结果
     * @return 行数
     */
    private int countRows(ParsedFileDataset parsed) {
        // A null result or missing sheet list counts as zero rows.
        int total = 0;
        if (parsed == null || parsed.getSheets() == null) {
            return total;
        }
        for (ParsedSheetData sheet : parsed.getSheets()) {
            // A sheet with a null rawTotalRows adds nothing.
            total += sheet.getRawTotalRows() == null ? 0 : sheet.getRawTotalRows();
        }
        return total;
    }

    /**
     * sheet 解析结果转语义 sheet DTO。
     *
     * @param sourceId 数据源 ID
     * @param sheet    解析后的 sheet
     * @return 语义 sheet
     */
    private FileSemanticSheetDTO toSemanticSheet(String sourceId, ParsedSheetData sheet) {
        List<FileSemanticFieldDTO> fields = new ArrayList<FileSemanticFieldDTO>();
        // Null headers and types become empty lists, so missing entries give empty names and the
        // TEXT type.
        List<String> headers = sheet.getHeaders() == null ? Collections.emptyList() : sheet.getHeaders();
        List<String> columnTypes = sheet.getColumnTypes() == null ? Collections.emptyList() : sheet.getColumnTypes();
        // Loops over totalColumns, not over the headers, so every column yields a field even when
        // it has no header text.
        for (int i = 0; i < sheet.getTotalColumns(); i++) {
            String fieldType = resolveSemanticFieldType(columnTypes, i);
            // Field IDs are "<sheetId>:c_<index>", e.g. sheet "0", column 2 gives "0:c_2". This
            // matches the c_<index> column keys of the row preview.
            String fieldId = sheet.getSheetId() + ":c_" + i;
            String fieldName = i < headers.size() ? headers.get(i) : "";
            // Field-level terms are looked up with an empty enum value, which also checks the
            // buildLegacySemanticKey form. NUMBER columns get no enum candidates.
            fields.add(FileSemanticFieldDTO.builder()
                    .fieldId(fieldId)
                    .fieldName(fieldName)
                    .fieldAlias(resolveSavedBusinessTerms(sourceId, sheet.getSheetId(), OBJECT_TYPE_FIELD, fieldId, ""))
                    .fieldType(fieldType)
                    .enumValues(isDimensionField(fieldType) ? buildEnumValues(sourceId, sheet, i, fieldId) : Collections.<FileSemanticEnumValueDTO>emptyList())
                    .build());
        }
        return FileSemanticSheetDTO.builder()
                .sheetId(sheet.getSheetId())
                .sheetName(sheet.getSheetName())
                .sheetIndex(sheet.getSheetIndex())
                .fields(fields)
                .build();
    }

    /**
     * 构建字段枚举值候选。
     *
     * @param sourceId    数据源 ID
     * @param sheet       sheet 数据
     * @param columnIndex 字段列索引
     * @param fieldId     字段 ID
     * @return 枚举值列表
     */
    private List<FileSemanticEnumValueDTO> buildEnumValues(String sourceId, ParsedSheetData sheet, int columnIndex, String fieldId) {
        // LinkedHashSet drops duplicates and keeps first-seen order, so candidates appear in file
        // order.
        Set<String> values = new LinkedHashSet<String>();
        List<List<String>> rows = sheet.getRows() == null ? Collections.emptyList() : sheet.getRows();
        for (List<String> row : rows) {
            // Null rows, short rows and empty cells are skipped.
            if (row != null && columnIndex < row.size() && StringUtils.isNotEmpty(row.get(columnIndex))) {
                values.add(row.get(columnIndex));
            }
            // Stops scanning once 200 distinct values are collected, so later values never appear
            // as candidates.
            if (values.size() >= MAX_ENUM_VALUES) {
                break;
            }
        }
        List<FileSemanticEnumValueDTO> enumValues = new ArrayList<FileSemanticEnumValueDTO>();
        for (String value : values) {
            // Each candidate costs one repository lookup for its saved terms.
            enumValues.add(FileSemanticEnumValueDTO.builder()
                    .value(value)
                    .businessTerms(resolveSavedBusinessTerms(sourceId, sheet.getSheetId(), OBJECT_TYPE_ENUM_VALUE, fieldId, value))
                    .build());
        }
        return enumValues;
    }

    /**
     * 解析字段类型。
     *
     * @param columnTypes 字段类型列表
     * @param columnIndex 字段列索引
     * @return 字段类型
     */
    private String resolveSemanticFieldType(List<String> columnTypes, int columnIndex) {
        // A missing or empty type falls back to TEXT, which makes the column a dimension with enum
        // values.
        if (columnTypes != null && columnIndex < columnTypes.size() && !StringUtils.isEmpty(columnTypes.get(columnIndex))) {
            return columnTypes.get(columnIndex);
        }
        return FIELD_TYPE_TEXT;
    }

    /**
     * 判断字段是否是可枚举维度字段。
     *
     * @param fieldType 字段类型
     * @return 是维度字段返回 true
     */
    private boolean isDimensionField(String fieldType) {
        // Only the exact string "NUMBER" is excluded. Every other type, including TEXT from the
        // fallback, counts as a dimension.
        return !FIELD_TYPE_NUMBER.equals(fieldType);
    }

    /**
     * 读取字段或枚举值已保存业务术语。
     *
     * @param sourceId    数据源 ID
     * @param sheetId     sheet 标识
     * @param objectType  对象类型
     * @param fieldId     字段 ID
     * @param enumValue   枚举值
     * @return 业务术语
     */
    private String resolveSavedBusinessTerms(String sourceId, String sheetId, String objectType, String fieldId, String enumValue) {
        // Returns "" when nothing is stored; a stored record may still hold null terms.
        FileSemanticInfoBean record = findSemanticInfo(sourceId, sheetId, objectType, fieldId, enumValue);
        return record == null ? "" : record.getBusinessTerms();
    }

    /**
     * 判断语义记录是否包含关键词。
     *
     * @param record  语义记录
     * @param keyword 关键词
     * @return 包含返回 true
     */
    private boolean semanticContains(FileSemanticInfoBean record, String keyword) {
        // Null parts never match; any one matching part is enough.
        return containsIgnoreCase(record.getSheetName(), keyword)
                || containsIgnoreCase(record.getFieldName(), keyword)
                || containsIgnoreCase(record.getEnumValue(), keyword)
                || containsIgnoreCase(record.getBusinessTerms(), keyword);
    }

    /**
     * 转换语义信息 DTO。
     *
     * @param record 语义实体
     * @return 语义 DTO
     */
    private FileSemanticInfoItemDTO toSemanticInfoDTO(FileSemanticInfoBean record) {
        // Timestamps are formatted as display text, which listSemantic then sorts on.
        return FileSemanticInfoItemDTO.builder()
                .id(record.getId())
                .sourceId(record.getSourceId())
                .sheetId(record.getSheetId())
                .sheetName(record.getSheetName())
                .objectType(record.getObjectType())
                .fieldId(record.getFieldId())
                .fieldName(record.getFieldName())
                .enumValue(record.getEnumValue())
                .businessTerms(record.getBusinessTerms())
                .fieldSource(record.getFieldSource())
                .createdBy(record.getCreatedBy())
                .createdAt(formatTime(record.getCreatedAt()))
                .updatedAt(formatTime(record.getUpdatedAt()))
                .build();
    }

    /**
     * 保存字段或枚举值语义。
     *
     * @param sourceId 数据源 ID
     * @param item     语义条目
     * @param userAuthority 当前用户
     * @return 是否写入或更新成功
     */
    private boolean saveSemanticItem(String sourceId, FileSemanticInfoItemDTO item, UserAuthority userAuthority) {
        // Field-level items always use an empty enum value, so they map to one key per field.
        String enumValue = normalizeSemanticEnumValue(item.getObjectType(), item.getEnumValue());
        String businessTerms = normalizeBusinessTerms(item.getBusinessTerms());
        // Blank or whitespace-only terms delete the record instead of saving it. The result says
        // whether anything was removed.
        if (StringUtils.isEmpty(businessTerms)) {
            return deleteSemanticItem(sourceId, item.getSheetId(), item.getObjectType(), item.getFieldId(), enumValue);
        }
        // The trimmed terms are written back into the given item before the record is built from
        // it.
        item.setBusinessTerms(businessTerms);
        // toSemanticRecord reuses an existing record's ID and creation data when one is found
        // under the same key.
        semanticInfoRepo.upsert(toSemanticRecord(sourceId, item, userAuthority));
        return true;
    }

    /**
     * 规范化业务术语。
     *
     * @param businessTerms 业务术语
     * @return 去除首尾空格后的业务术语
     */
    private String normalizeBusinessTerms(String businessTerms) {
        // Null becomes "", so null and blank terms both lead to deletion.
        return businessTerms == null ? "" : businessTerms.trim();
    }

    /**
     * 删除字段或枚举值语义。
     *
     * @param sourceId   数据源 ID
     * @param sheetId    sheet 标识
     * @param objectType 对象类型
     * @param fieldId    字段 ID
     * @param enumValue  枚举值；字段级语义传空字符串
     * @return 是否删除成功
     */
    private boolean deleteSemanticItem(String sourceId, String sheetId, String objectType, String fieldId, String enumValue) {
        // Nothing is deleted and false is returned when no record exists under either key form.
        FileSemanticInfoBean existing = findSemanticInfo(sourceId, sheetId, objectType, fieldId, enumValue);
        if (existing == null) {
            return false;
        }
        // Deletes by the current key. For field-level items it also deletes the
        // buildLegacySemanticKey form with a "null" enum segment, since findSemanticInfo may have
        // found the record there.
        semanticInfoRepo.deleteBySemanticKey(buildSemanticKey(sourceId, sheetId, objectType, fieldId, enumValue));
        if (StringUtils.isEmpty(enumValue)) {
            semanticInfoRepo.deleteBySemanticKey(buildLegacySemanticKey(sourceId, sheetId, objectType, fieldId, null));
        }
        return true;
    }

    /**
     * 转换语义信息实体。
     *
     * @param sourceId 数据源 ID
     * @param item     语义条目
     * @param userAuthority 当前用户
     * @return 语义实体
     */
    private FileSemanticInfoBean toSemanticRecord(String sourceId, FileSemanticInfoItemDTO item, UserAuthority userAuthority) {
        // One timestamp serves as updatedAt, and also as createdAt for a new record.
        long now = System.currentTimeMillis();
        String enumValue = normalizeSemanticEnumValue(item.getObjectType(), item.getEnumValue());
        // The stored key always uses the current form, even when the existing record was found
        // under the buildLegacySemanticKey form.
        String key = buildSemanticKey(sourceId, item.getSheetId(), item.getObjectType(), item.getFieldId(), enumValue);
        FileSemanticInfoBean existing = findSemanticInfo(sourceId, item.getSheetId(), item.getObjectType(), item.getFieldId(), enumValue);
        // An existing record keeps its ID, creator and creation time. Only terms, names, source
        // and updatedAt take new values. An empty field source defaults to manual.
        return FileSemanticInfoBean.builder()
                .id(existing == null ? UUID.randomUUID().toString() : existing.getId())
                .semanticKey(key)
                .sourceId(sourceId)
                .sheetId(item.getSheetId())
                .sheetName(item.getSheetName())
                .objectType(item.getObjectType())
                .fieldId(item.getFieldId())
                .fieldName(item.getFieldName())
                .enumValue(enumValue)
                .businessTerms(item.getBusinessTerms())
                .fieldSource(normalizeSemanticFieldSource(item.getFieldSource(), FIELD_SOURCE_MANUAL))
                .createdBy(existing == null ? userId(userAuthority) : existing.getCreatedBy())
                .createdAt(existing == null ? now : existing.getCreatedAt())
                .updatedAt(now)
                .build();
    }

    /**
     * 校验语义信息导入 Excel 结构。
     *
     * @param metadata 导入 Excel 的第一行解析结果
     */
    private void validateSemanticImportMetadata(ParsedFileDataset metadata) {
        // Missing sheets fail as IMPORT_INVALID instead of reaching the row pass.
        if (metadata == null || metadata.getSheets() == null || metadata.getSheets().isEmpty()) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        // Only the first sheet's headers are checked.
        ParsedSheetData sheet = metadata.getSheets().get(0);
        List<String> headers = sheet.getHeaders();
        validateSemanticImportHeaders(headers);
    }

    /**
     * 校验语义信息导入 Excel 表头。
     *
     * @param headers 表头
     */
    private void validateSemanticImportHeaders(List<String> headers) {
        // Exactly six headers in fixed order. Each is compared against its label in every
        // supported locale, so a file exported in one language imports in another.
        if (headers == null || headers.size() != 6
                || !isSemanticHeader(headers.get(0), SEMANTIC_HEADER_OBJECT_TYPE_KEY)
                || !isSemanticHeader(headers.get(1), SEMANTIC_HEADER_SHEET_KEY)
                || !isSemanticHeader(headers.get(2), SEMANTIC_HEADER_FIELD_KEY)
                || !isSemanticHeader(headers.get(3), SEMANTIC_HEADER_ENUM_VALUE_KEY)
                || !isSemanticHeader(headers.get(4), SEMANTIC_HEADER_BUSINESS_TERMS_KEY)
                || !isSemanticHeader(headers.get(5), SEMANTIC_HEADER_FIELD_SOURCE_KEY)) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
    }

    /**
     * 判断表头是否匹配指定语义字段名，兼容当前语言和其他支持语言。
     *
     * @param value 实际表头值
     * @param key 语义表头 i18n key
     * @return 匹配返回 true
     */
    private boolean isSemanticHeader(String value, String key) {
        // Both sides are normalized, so case, spacing, underscores and hyphens do not affect the
        // match.
        return equalsAnySemanticLabel(normalizeSemanticLabel(value), semanticLabelCandidates(key));
    }

    /**
     * 从 Excel 行构建语义条目。
     *
     * @param row  Excel 行
     * @param importSchema 当前数据集的字段与枚举值映射
     * @return 语义条目
     */
    private FileSemanticInfoItemDTO importSemanticItem(List<String> row, SemanticImportSchema importSchema) {
        // cell trims values and returns "" for missing cells, so short rows read as empty columns.
        String objectType = cell(row, 0);
        String sheetName = cell(row, 1);
        String fieldName = cell(row, 2);
        String enumValue = cell(row, 3);
        String businessTerms = cell(row, 4);
        String fieldSource = cell(row, 5);
        // Object type and field name are required; sheet name may be empty.
        if (StringUtils.isEmpty(objectType) || StringUtils.isEmpty(fieldName)) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        // Throws IMPORT_INVALID for labels that are neither field nor enum value.
        String normalizedObjectType = normalizeImportedObjectType(objectType);
        // Enum rows must also name a value seen in that column of the current file. Field rows
        // only need the field to resolve.
        SemanticFieldRef fieldRef = OBJECT_TYPE_ENUM_VALUE.equals(normalizedObjectType)
                ? resolveImportEnumField(importSchema, sheetName, fieldName, enumValue)
                : resolveImportField(importSchema, sheetName, fieldName);
        // Field rows always carry an empty enum value.
        String normalizedEnumValue = OBJECT_TYPE_ENUM_VALUE.equals(normalizedObjectType) ? resolveImportEnumValue(enumValue) : "";
        // The item has no ID or creator; saveSemanticItem fills these from any existing record. An
        // empty field source becomes import.
        return FileSemanticInfoItemDTO.builder()
                .sheetId(fieldRef.getSheetId())
                .sheetName(fieldRef.getSheetName())
                .objectType(normalizedObjectType)
                .fieldId(fieldRef.getFieldId())
                .fieldName(fieldRef.getFieldName())
                .enumValue(normalizedEnumValue)
                .businessTerms(businessTerms)
                .fieldSource(normalizeSemanticFieldSource(fieldSource, FIELD_SOURCE_IMPORT))
                .build();
    }

    /**
     * 根据当前数据集文件构建导入时可识别的字段结构。
     *
     * @param context 数据源上下文
     * @return 导入识别结构
     */
    private SemanticImportSchema buildSemanticImportSchema(FileDatasetContext context) {
        // Built from the dataset's current file on every import, so imports follow the file as it
        // is now.
        Attachment attachment = loadAttachment(context.getAttachmentId());
        String fileName = resolveFileName(context, attachment);
        validateAttachmentSize(attachment);
        FileDatasetParser parser = resolveParser(fileName);
        // Same 5000-row scan as getSemanticSchema, so accepted enum values match what the editor
        // could show, without the 200-value cap.
        ParsedFileDataset metadata = parseMetadata(parser, inputOf(attachment), fileName, Math.min(MAX_PARSE_ROWS, MAX_ENUM_SCAN_ROWS));
        SemanticImportSchema importSchema = new SemanticImportSchema();
        for (ParsedSheetData sheet : metadata.getSheets()) {
            registerImportSheet(importSchema, sheet);
        }
        return importSchema;
    }

    /**
     * 注册 sheet 中可用于导入识别的字段和枚举值。
     *
     * @param importSchema 导入结构
     * @param sheet sheet 数据
     */
    private void registerImportSheet(SemanticImportSchema importSchema, ParsedSheetData sheet) {
        // Null lists become empty so short header or type lists are handled column by column.
        List<String> headers = sheet.getHeaders() == null ? Collections.<String>emptyList() : sheet.getHeaders();
        List<String> columnTypes = sheet.getColumnTypes() == null ? Collections.<String>emptyList() : sheet.getColumnTypes();
        for (int i = 0; i < sheet.getTotalColumns(); i++) {
            String fieldType = resolveSemanticFieldType(columnTypes, i);
            String fieldName = i < headers.size() ? headers.get(i) : "";
            // Columns without a header name are skipped, so import rows cannot target them.
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            // Same "<sheetId>:c_<index>" form as toSemanticSheet, so imported records use the
            // editor's keys.
            String fieldId = sheet.getSheetId() + ":c_" + i;
            SemanticFieldRef fieldRef = new SemanticFieldRef(sheet.getSheetId(), sheet.getSheetName(), fieldId, fieldName);
            importSchema.addField(fieldRef);
            // Only non-NUMBER columns register enum values, so enum rows for numeric columns fail
            // validation.
            if (isDimensionField(fieldType)) {
                registerImportEnumValues(importSchema, sheet, i, fieldRef);
            }
        }
    }

    /**
     * 注册字段下的枚举值，用于导入时校验枚举值归属字段。
     *
     * @param importSchema 导入结构
     * @param sheet sheet 数据
     * @param columnIndex 字段列索引
     * @param fieldRef 字段引用
     */
    private void registerImportEnumValues(SemanticImportSchema importSchema, ParsedSheetData sheet, int columnIndex, SemanticFieldRef fieldRef) {
        // The set avoids registering the same value twice. Unlike buildEnumValues there is no
        // 200-value cap, so any value in the scanned rows is accepted.
        Set<String> values = new HashSet<String>();
        List<List<String>> rows = sheet.getRows() == null ? Collections.<List<String>>emptyList() : sheet.getRows();
        for (List<String> row : rows) {
            if (row != null && columnIndex < row.size() && !StringUtils.isEmpty(row.get(columnIndex))) {
                if (values.add(row.get(columnIndex))) {
                    importSchema.addEnumValue(fieldRef, row.get(columnIndex));
                }
            }
        }
    }

    /**
     * 解析导入的字段名称。
     *
     * @param importSchema 导入结构
     * @param sheetName 工作表名
     * @param fieldName 字段名称
     * @return 字段引用
     */
    private SemanticFieldRef resolveImportField(SemanticImportSchema importSchema, String sheetName, String fieldName) {
        // findField returns null for unknown or ambiguous names, and both become IMPORT_INVALID.
        SemanticFieldRef fieldRef = importSchema.findField(sheetName, fieldName);
        if (fieldRef == null) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        return fieldRef;
    }

    /**
     * 解析并校验导入的枚举值结构。
     *
     * @param importSchema 导入结构
     * @param sheetName 工作表名
     * @param fieldName 字段名称
     * @param enumValue 枚举值
     * @return 字段引用
     */
    private SemanticFieldRef resolveImportEnumField(SemanticImportSchema importSchema, String sheetName, String fieldName, String enumValue) {
        // Fails when the field is unknown, the value is empty, or the value never appeared in that
        // field's column.
        SemanticFieldRef fieldRef = importSchema.findField(sheetName, fieldName);
        if (fieldRef == null || StringUtils.isEmpty(enumValue) || !importSchema.hasEnumValue(fieldRef, enumValue)) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        return fieldRef;
    }

    /**
     * 校验导入的枚举值不为空。
     *
     * @param enumValue 枚举值列
     * @return 枚举值
     */
    private String resolveImportEnumValue(String enumValue) {
        // Checks the value is present before it is stored.
        if (StringUtils.isEmpty(enumValue)) {
            throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
        }
        return enumValue;
    }

    /**
     * 导入对象类型可使用内部值或各语言展示值。
     *
     * @param objectType 导入对象类型
     * @return 内部对象类型
     */
    private String normalizeImportedObjectType(String objectType) {
        // Example: " Enum_Value " normalizes to "enum value", matching the "enum value" candidate.
        // "enumValue" normalizes to "enumvalue", matching the normalized internal value.
        String normalized = normalizeSemanticLabel(objectType);
        // Field labels are checked first, then enum value labels, each against internal values,
        // Chinese aliases and every locale's label.
        if (equalsAnySemanticLabel(normalized, semanticLabelCandidates(SEMANTIC_OBJECT_FIELD_KEY, OBJECT_TYPE_FIELD, OBJECT_TYPE_FIELD_ZH))) {
            return OBJECT_TYPE_FIELD;
        }
        if (equalsAnySemanticLabel(normalized, semanticLabelCandidates(SEMANTIC_OBJECT_ENUM_VALUE_KEY, OBJECT_TYPE_ENUM_VALUE, OBJECT_TYPE_ENUM_VALUE_ZH, "enum value", "enum_value"))) {
            return OBJECT_TYPE_ENUM_VALUE;
        }
        throw new FileDatasetException(ERROR_IMPORT_INVALID, ERROR_IMPORT_INVALID);
    }

    /**
     * 解析导出的枚举值列。
     *
     * @param record 语义记录
     * @return 枚举值；字段级语义返回空字符串
     */
    private String resolveSemanticExportEnumValue(FileSemanticInfoBean record) {
        // Field-level records export an empty enum column whatever is stored.
        return OBJECT_TYPE_ENUM_VALUE.equals(record.getObjectType()) ? record.getEnumValue() : "";
    }

    /**
     * Every type other than enumValue is labeled as a field.
     */
    private String resolveSemanticObjectTypeName(String objectType, Locale locale) {
        return OBJECT_TYPE_ENUM_VALUE.equals(objectType)
                ? i18n(locale, SEMANTIC_OBJECT_ENUM_VALUE_KEY)
                : i18n(locale, SEMANTIC_OBJECT_FIELD_KEY);
    }

    /**
     * Recognizes the internal values ignoring case; any other stored source is exported unchanged.
     */
    private String resolveSemanticFieldSourceName(String fieldSource, Locale locale) {
        if (FIELD_SOURCE_MANUAL.equalsIgnoreCase(fieldSource)) {
            return i18n(locale, SEMANTIC_SOURCE_MANUAL_KEY);
        }
        if (FIELD_SOURCE_IMPORT.equalsIgnoreCase(fieldSource)) {
            return i18n(locale, SEMANTIC_SOURCE_IMPORT_KEY);
        }
        return fieldSource;
    }

    /**
     * Empty input takes the given default. Localized labels map back to internal values, and
     * unrecognized text is kept as given.
     */
    private String normalizeSemanticFieldSource(String fieldSource, String defaultSource) {
        if (StringUtils.isEmpty(fieldSource)) {
            return defaultSource;
        }
        String normalized = normalizeSemanticLabel(fieldSource);
        if (equalsAnySemanticLabel(normalized, semanticLabelCandidates(SEMANTIC_SOURCE_MANUAL_KEY, FIELD_SOURCE_MANUAL))) {
            return FIELD_SOURCE_MANUAL;
        }
        if (equalsAnySemanticLabel(normalized, semanticLabelCandidates(SEMANTIC_SOURCE_IMPORT_KEY, FIELD_SOURCE_IMPORT))) {
            return FIELD_SOURCE_IMPORT;
        }
        return fieldSource;
    }

    /**
     * Candidates are the internal values followed by the key's text in each supported locale;
     * duplicates do not matter for matching.
     */
    private String[] semanticLabelCandidates(String key, String... internalValues) {
        List<String> candidates = new ArrayList<String>();
        if (internalValues != null) {
            candidates.addAll(Arrays.asList(internalValues));
        }
        for (Locale locale : SupportLocale.getInstance().getLocaleMap().keySet()) {
            candidates.add(i18n(locale, key));
        }
        return candidates.toArray(new String[0]);
    }

    /**
     * An empty normalized value never matches. Each candidate is normalized before comparing.
     */
    private boolean equalsAnySemanticLabel(String normalizedValue, String... candidates) {
        if (StringUtils.isEmpty(normalizedValue) || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (normalizedValue.equals(normalizeSemanticLabel(candidate))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "  Field-Source_x " becomes "field source x". Null and empty input both give "".
     */
    private String normalizeSemanticLabel(String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        return value.trim()
                .replace("_", " ")
                .replace("-", " ")
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Shared fallback so exports and labels are never built with a null locale.
     */
    private Locale normalizeLocale(Locale locale) {
        return locale == null ? Locale.CHINA : locale;
    }

    /**
     * Normalizes the locale again, so callers may pass null.
     */
    private String i18n(Locale locale, String key) {
        return DoraI18nUtils.getText(normalizeLocale(locale), key);
    }

    /**
     * 生成语义唯一键。
     *
     * @param record 语义实体
     * @return 唯一键
     */
    private String buildSemanticKey(FileSemanticInfoBean record) {
        // Builds the current key form from a record's own fields.
        return buildSemanticKey(record.getSourceId(), record.getSheetId(), record.getObjectType(), record.getFieldId(), record.getEnumValue());
    }

    /**
     * 生成语义唯一键。
     *
     * @param sourceId   数据源 ID
     * @param sheetId    sheet 标识
     * @param objectType 对象类型
     * @param fieldId    字段 ID
     * @param enumValue  枚举值
     * @return 唯一键
     */
    private String buildSemanticKey(String sourceId, String sheetId, String objectType, String fieldId, String enumValue) {
        // Null parts become empty, e.g. ("s1", "0", "field", "0:c_1", null) gives
        // "s1|0|field|0:c_1|".
        return semanticKeyPart(sourceId) + "|" + semanticKeyPart(sheetId) + "|" + semanticKeyPart(objectType)
                + "|" + semanticKeyPart(fieldId) + "|" + semanticKeyPart(enumValue);
    }

    /**
     * 查询语义记录；字段级语义兼容旧版 null 枚举值键。
     *
     * @param sourceId   数据源 ID
     * @param sheetId    sheet 标识
     * @param objectType 对象类型
     * @param fieldId    字段 ID
     * @param enumValue  枚举值；字段级语义传空字符串
     * @return 语义记录
     */
    private FileSemanticInfoBean findSemanticInfo(String sourceId, String sheetId, String objectType, String fieldId, String enumValue) {
        // Falls back only when the enum value is null or empty, that is, for field-level lookups.
        // It then tries the key with a "null" enum segment.
        FileSemanticInfoBean record = semanticInfoRepo.findBySemanticKey(buildSemanticKey(sourceId, sheetId, objectType, fieldId, enumValue));
        if (record == null && !StringUtils.isNotEmpty(enumValue)) {
            return semanticInfoRepo.findBySemanticKey(buildLegacySemanticKey(sourceId, sheetId, objectType, fieldId, null));
        }
        return record;
    }

    /**
     * 生成旧版语义唯一键。
     *
     * @param sourceId   数据源 ID
     * @param sheetId    sheet 标识
     * @param objectType 对象类型
     * @param fieldId    字段 ID
     * @param enumValue  枚举值
     * @return 旧版唯一键
     */
    private String buildLegacySemanticKey(String sourceId, String sheetId, String objectType, String fieldId, String enumValue) {
        // String.valueOf turns null into "null", e.g. "s1|0|field|0:c_1|null", unlike the current
        // form's empty segment.
        return String.valueOf(sourceId) + "|" + String.valueOf(sheetId) + "|" + String.valueOf(objectType)
                + "|" + String.valueOf(fieldId) + "|" + String.valueOf(enumValue);
    }

    /**
     * 语义唯一键片段归一化。
     *
     * @param value 唯一键片段
     * @return 归一化后的片段
     */
    private String semanticKeyPart(String value) {
        // Makes null and empty parts give the same key.
        return value == null ? "" : value;
    }

    /**
     * 规范化语义枚举值。
     *
     * @param objectType 对象类型
     * @param enumValue  枚举值
     * @return 字段级语义返回空字符串，枚举值级语义返回原值
     */
    private String normalizeSemanticEnumValue(String objectType, String enumValue) {
        // Anything not exactly enumValue is treated as field-level and gets "".
        if (!OBJECT_TYPE_ENUM_VALUE.equals(objectType)) {
            return "";
        }
        return enumValue == null ? "" : enumValue;
    }

    /**
     * 写入 Excel 到内存。
     *
     * @param sheets 工作表数据
     * @return 文件内容
     */
    private byte[] writeWorkbook(List<WorkbookSheet> sheets) {
        // The bytes are read after finish, so the workbook is complete when returned.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ExcelWriter writer = EasyExcel.write(outputStream).build();
            try {
                for (int i = 0; i < sheets.size(); i++) {
                    WorkbookSheet sheet = sheets.get(i);
                    // Sheets are written at positions 0..n-1, with names filled in and shortened
                    // by safeSheetName.
                    WriteSheet writeSheet = EasyExcel.writerSheet(i, safeSheetName(sheet.getSheetName(), i)).build();
                    writer.write(sheet.getRows(), writeSheet);
                }
            } finally {
                writer.finish();
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Write workbook failed", e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 写入 Excel 到文件。
     *
     * @param sheets Sheet 数据。
     * @param file   输出文件。
     */
    private void writeWorkbook(List<WorkbookSheet> sheets, File file) {
        // Same layout as the in-memory writer. The file stream is closed by try-with-resources
        // after finish.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            ExcelWriter writer = EasyExcel.write(outputStream).build();
            try {
                for (int i = 0; i < sheets.size(); i++) {
                    WorkbookSheet sheet = sheets.get(i);
                    WriteSheet writeSheet = EasyExcel.writerSheet(i, safeSheetName(sheet.getSheetName(), i)).build();
                    writer.write(sheet.getRows(), writeSheet);
                }
            } finally {
                writer.finish();
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Write workbook file failed", e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 写入 CSV 到文件。
     *
     * @param rows CSV 行数据。
     * @param file 输出文件。
     */
    private void writeCsv(List<List<String>> rows, File file) {
        // Writes UTF-8 without a byte order mark; the header row is written like any other row.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (List<String> row : rows) {
                writeCsvRow(writer, row);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Write csv file failed", e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 写入 CSV 单行。
     *
     * @param writer Writer。
     * @param row    行数据。
     * @throws Exception 写入异常。
     */
    private void writeCsvRow(Writer writer, List<String> row) throws Exception {
        // A null or empty row becomes a blank line.
        if (row == null || row.isEmpty()) {
            writer.write("\n");
            return;
        }
        // Fields are joined with commas and each row ends with a line feed.
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                writer.write(",");
            }
            writer.write(escapeCsv(row.get(i)));
        }
        writer.write("\n");
    }

    /**
     * CSV 字段转义。
     *
     * @param value 字段内容。
     * @return 转义后的字段。
     */
    private String escapeCsv(String value) {
        // Quotes only when needed and doubles inner quotes, e.g. a"b,c becomes "a""b,c". Null
        // becomes an empty field.
        String text = value == null ? "" : value;
        if (!text.contains(",") && !text.contains("\"") && !text.contains("\n") && !text.contains("\r")) {
            return text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * 创建更新任务生成文件。
     *
     * @param fileName 文件名
     * @return 临时文件
     */
    private File createUpdateTempFile(String fileName) {
        // Creates the file in the JVM's default temp directory, with a suffix that follows the
        // result file's type.
        try {
            String suffix = isCsv(fileName) ? ".csv" : ".xlsx";
            return File.createTempFile("dora-file-update-", suffix);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Create update temp file failed", e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 校验生成后的文件大小。
     *
     * @param file 生成的增量更新文件
     */
    private void validateGeneratedFileSize(File file) {
        // A missing file after writing means the write did not happen, and it is reported as
        // PARSE_FAILED.
        if (file == null || !file.exists()) {
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
        // Uses the same 100 MB limit as input attachments.
        if (file.length() > MAX_FILE_SIZE_BYTES) {
            throw new FileDatasetException(ERROR_FILE_SIZE_EXCEEDED, ERROR_FILE_SIZE_EXCEEDED);
        }
    }

    /**
     * 添加结果附件。
     *
     * @param fileName 文件名
     * @param supplier 输入流提供者
     * @return 新附件
     */
    private Attachment addUpdateAttachment(String fileName, FileDatasetInputStreamSupplier supplier) {
        // The supplier's stream is closed once the attachment is stored. A FileDatasetException
        // from opening it passes through unchanged; other failures become ATTACHMENT_NOT_FOUND.
        try (InputStream inputStream = supplier.openStream()) {
            return AttachmentHelper.addAttachment("dora-file-update", fileName, inputStream, 0, 0, AttachmentScope.HOLDER);
        } catch (FileDatasetException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Add update attachment failed", e);
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
    }

    /**
     * 删除临时文件。
     *
     * @param file 临时文件
     */
    private void deleteTempFile(File file) {
        // A failed delete is logged at info level and does not affect the task outcome.
        if (file != null && file.exists() && !file.delete()) {
            FineLoggerFactory.getLogger().info("[FileDatasetPreview] Delete update temp file failed");
        }
    }

    /**
     * 安全 sheet 名称。
     *
     * @param sheetName Sheet 名称。
     * @param index     序号。
     * @return Excel Sheet 名称。
     */
    private String safeSheetName(String sheetName, int index) {
        // Empty names become "Sheet<index+1>", e.g. index 0 gives "Sheet1". Longer names are cut
        // to Excel's 31-character sheet-name limit.
        String value = StringUtils.isEmpty(sheetName) ? "Sheet" + (index + 1) : sheetName;
        return value.length() > 31 ? value.substring(0, 31) : value;
    }

    /**
     * 规范化页码。
     *
     * @param pageIndex 页码请求值。
     * @return 有效页码。
     */
    private int normalizePageIndex(Integer pageIndex) {
        // Null, zero and negative page indexes become 1.
        return pageIndex == null || pageIndex <= 0 ? DEFAULT_PAGE_INDEX : pageIndex;
    }

    /**
     * 规范化分页大小。
     *
     * @param pageSize 分页大小请求值。
     * @return 有效分页大小。
     */
    private int normalizePageSize(Integer pageSize) {
        // Null or non-positive sizes become 20, and larger ones are capped, e.g. 500 becomes 200.
        if (pageSize == null || pageSize <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(pageSize, MAX_PAGE_SIZE);
    }

    /**
     * 解析下载内容类型。
     *
     * @param fileName 文件名
     * @return content type
     */
    private String resolveContentType(String fileName) {
        // Any name not ending in .csv is served as an xlsx workbook.
        return isCsv(fileName) ? CSV_CONTENT_TYPE : EXCEL_CONTENT_TYPE;
    }

    /**
     * 判断是否 CSV。
     *
     * @param fileName 文件名
     * @return 是否 CSV
     */
    private boolean isCsv(String fileName) {
        // Case-insensitive suffix test; null is never CSV.
        return fileName != null && fileName.toLowerCase().endsWith(".csv");
    }

    /**
     * 从文件名提取 format。
     *
     * @param fileName 文件名
     * @return format
     */
    private String extractFileFormat(String fileName) {
        // Example: "Data.XLSX" gives "xlsx". "name." and names without a dot give "".
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex >= 0 && dotIndex < fileName.length() - 1
                ? fileName.substring(dotIndex + 1).toLowerCase()
                : "";
    }

    /**
     * 解析增量更新结果文件名。
     *
     * @param context    数据源上下文
     * @param attachment 当前数据源附件
     * @return 结果文件名
     */
    private String resolveAppendResultFileName(FileDatasetContext context, Attachment attachment) {
        // Example: "sales.xls" gives "sales.xlsx". A name whose only dot is first, such as
        // ".hidden", gives "dataset.xlsx".
        String fileName = resolveFileName(context, attachment);
        if (isCsv(fileName)) {
            return fileName;
        }
        int dotIndex = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dotIndex > 0 ? fileName.substring(0, dotIndex) + ".xlsx" : "dataset.xlsx";
    }

    /**
     * 获取行指定下标的单元格值。
     *
     * @param row   行数据
     * @param index 单元格下标
     * @return 单元格值；缺失时返回空字符串
     */
    private String cell(List<String> row, int index) {
        // Trims values; null rows, short rows and null cells give "".
        return row == null || index >= row.size() || row.get(index) == null ? "" : row.get(index).trim();
    }

    /**
     * Null when there is no current user, so new records may have no creator.
     */
    private String userId(UserAuthority userAuthority) {
        return userAuthority == null ? null : userAuthority.getUserId();
    }

    /**
     * Builds a new item and leaves the caller's item unchanged; field-level enum values become "".
     */
    private FileSemanticInfoItemDTO normalizeSemanticItem(FileSemanticInfoItemDTO item) {
        String sheetId = normalizeFallbackSheetId(item);
        String fieldId = normalizeFallbackFieldId(sheetId, item.getFieldId());
        return FileSemanticInfoItemDTO.builder()
                .id(item.getId())
                .sourceId(item.getSourceId())
                .sheetId(sheetId)
                .sheetName(item.getSheetName())
                .objectType(item.getObjectType())
                .fieldId(fieldId)
                .fieldName(item.getFieldName())
                .enumValue(normalizeSemanticEnumValue(item.getObjectType(), item.getEnumValue()))
                .businessTerms(item.getBusinessTerms())
                .fieldSource(item.getFieldSource())
                .createdBy(item.getCreatedBy())
                .createdAt(item.getCreatedAt())
                .updatedAt(item.getUpdatedAt())
                .build();
    }

    /**
     * Prefers an explicit sheet ID, else the text before the first colon of the field ID, e.g.
     * "3:c_1" gives "3".
     */
    private String resolveSheetCandidate(FileSemanticInfoItemDTO item) {
        if (item == null) {
            return null;
        }
        if (StringUtils.isNotEmpty(item.getSheetId())) {
            return item.getSheetId();
        }
        String fieldId = item.getFieldId();
        int separatorIndex = fieldId == null ? -1 : fieldId.indexOf(':');
        return separatorIndex > 0 ? fieldId.substring(0, separatorIndex) : null;
    }

    /**
     * Falls back to sheet "0", the default sheet ID used by row queries.
     */
    private String normalizeFallbackSheetId(FileSemanticInfoItemDTO item) {
        if (item == null || StringUtils.isEmpty(item.getSheetId())) {
            return resolveSheetCandidate(item) == null
                    ? "0"
                    : resolveSheetCandidate(item);
        }
        return item.getSheetId();
    }

    /**
     * Field IDs that already contain a colon are kept. Bare IDs are prefixed, e.g. sheet "0" and
     * "c_2" give "0:c_2".
     */
    private String normalizeFallbackFieldId(String sheetId, String fieldId) {
        if (StringUtils.isEmpty(fieldId) || fieldId.indexOf(':') >= 0) {
            return fieldId;
        }
        return StringUtils.isEmpty(sheetId) ? fieldId : sheetId + ":" + fieldId;
    }

    /**
     * Prefers the user name and falls back to the user ID.
     */
    private String userName(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return null;
        }
        return StringUtils.isNotEmpty(userAuthority.getUserName()) ? userAuthority.getUserName() : userAuthority.getUserId();
    }

    /**
     * 解析创建人展示名称；若仅存在用户 ID，则尝试补齐为用户名。
     *
     * @param userId 数据库中保存的创建人标识，可能为空值。
     * @param currentUser 当前用户上下文，可能为空。
     * @return 适合展示的创建人名称，无法解析时返回原值。
     */
    private String resolveUserName(String userId, UserAuthority currentUser) {
        // Empty or null IDs are returned as they are.
        if (StringUtils.isEmpty(userId)) {
            return userId;
        }
        // The current user is resolved without a lookup.
        if (currentUser != null && StringUtils.equals(userId, currentUser.getUserId())) {
            return userName(currentUser);
        }
        try {
            // A failed lookup is logged at info level and the raw ID is returned, so previews
            // never fail on creator names.
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
            String userName = userName(userAuthority);
            return StringUtils.isNotEmpty(userName) ? userName : userId;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[FileDatasetPreview] Resolve creator name failed");
            return userId;
        }
    }

    /**
     * 解析文件元数据。
     *
     * @param parser     文件解析器。
     * @param input      文件输入源。
     * @param fileName   文件名。
     * @param rowLimit   读取的数据行数限制。
     * @return 文件元数据。
     */
    private ParsedFileDataset parseMetadata(FileDatasetParser parser, FileDatasetInput input, String fileName, int rowLimit) {
        // Any parser exception becomes PARSE_FAILED, and the file name is masked before logging.
        try {
            return parser.parseMetadata(input, fileName, rowLimit);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Parse metadata failed, fileName={}", FileDatasetLogSanitizer.maskFileName(fileName), e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 解析文件数据行。
     *
     * @param parser     文件解析器。
     * @param input      文件输入源。
     * @param fileName   文件名。
     * @param query      数据查询条件。
     * @return 解析后的 sheet 数据。
     */
    private ParsedSheetData parseRows(FileDatasetParser parser, FileDatasetInput input, String fileName, FileDatasetRowsQuery query) {
        // Same wrapping as parseMetadata; the logged sheet ID is masked and a null query is
        // tolerated.
        try {
            return parser.readRows(input, fileName, query);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Parse rows failed, fileName={}, sheetId={}",
                    FileDatasetLogSanitizer.maskFileName(fileName), FileDatasetLogSanitizer.maskId(query == null ? null : query.getSheetId()), e);
            throw new FileDatasetException(ERROR_PARSE_FAILED, ERROR_PARSE_FAILED);
        }
    }

    /**
     * 转换数据行结果。
     *
     * @param parsed  原始解析结果。
     * @param query   数据查询条件。
     * @return 数据预览。
     */
    private FileDatasetRowsDTO toRowsDTO(ParsedSheetData parsed, FileDatasetRowsQuery query) {
        // Columns come from totalColumns, so headers beyond that count are ignored and missing
        // headers give empty titles.
        List<FileDatasetColumnDTO> columns = buildColumns(parsed.getHeaders(), parsed.getTotalColumns(), query.getKeyword());
        List<List<String>> previewRows = parsed.getRows() == null ? Collections.<List<String>>emptyList() : parsed.getRows();
        // Filters only the rows the parser returned, so matchedTotalRows never exceeds the parsed
        // rows.
        List<List<String>> matchedRows = filterRows(previewRows, columns, query.getKeyword());
        // Example: 45 matches with page size 20 gives 3 pages. Page 3 slices from 40 to 45, and a
        // page past the end gives an empty list.
        int totalPages = calculateTotalPages(matchedRows.size(), query.getPageSize());
        int from = Math.min((query.getPageIndex() - 1) * query.getPageSize(), matchedRows.size());
        int to = Math.min(from + query.getPageSize(), matchedRows.size());
        List<Map<String, String>> pageRows = toRowMaps(matchedRows.subList(from, to), parsed.getTotalColumns());
        // previewTotalRows is min(raw rows, preview limit), e.g. 12000 raw rows with limit 10000
        // gives 10000.
        return FileDatasetRowsDTO.builder()
                .previewSource(toPreviewSourceDTO(query.getPreviewSource()))
                .sheetId(parsed.getSheetId())
                .pageIndex(query.getPageIndex())
                .pageSize(query.getPageSize())
                .previewLimit(query.getPreviewLimit())
                .keyword(query.getKeyword())
                .rawTotalRows(parsed.getRawTotalRows())
                .previewTotalRows(Math.min(parsed.getRawTotalRows(), query.getPreviewLimit()))
                .matchedTotalRows(matchedRows.size())
                .totalPages(totalPages)
                .parseLimit(parsed.getParseLimit())
                .parsedRowCount(parsed.getParsedRowCount())
                .limited(parsed.getLimited())
                .columns(columns)
                .rows(pageRows)
                .build();
    }

    /**
     * 构建列名数组与匹配标记。
     *
     * @param headers      表头数组。
     * @param totalColumns 总列数。
     * @param keyword      关键词。
     * @return 列信息。
     */
    private List<FileDatasetColumnDTO> buildColumns(List<String> headers, int totalColumns, String keyword) {
        // Column keys are "c_<index>", matching the keys toRowMaps writes into each row.
        List<FileDatasetColumnDTO> columns = new ArrayList<FileDatasetColumnDTO>();
        String normalizedKeyword = normalizeKeyword(keyword);
        for (int i = 0; i < totalColumns; i++) {
            // Null headers and missing titles become "".
            String title = headers == null || i >= headers.size() || headers.get(i) == null ? "" : headers.get(i);
            columns.add(FileDatasetColumnDTO.builder()
                    .key("c_" + i)
                    .title(title)
                    .columnIndex(i)
                    .matched(StringUtils.isNotEmpty(normalizedKeyword) && containsIgnoreCase(title, normalizedKeyword))
                    .build());
        }
        return columns;
    }

    /**
     * 按关键词过滤数据行。
     *
     * @param rows    数据行。
     * @param columns 列信息。
     * @param keyword 关键词。
     * @return 过滤后的行。
     */
    private List<List<String>> filterRows(List<List<String>> rows, List<FileDatasetColumnDTO> columns, String keyword) {
        // With an empty keyword the list is returned as is, without copying.
        String normalizedKeyword = normalizeKeyword(keyword);
        if (StringUtils.isEmpty(normalizedKeyword)) {
            return rows;
        }
        // If any column title matches, every row is kept, since the keyword then names a column,
        // not a cell value.
        boolean columnMatched = false;
        for (FileDatasetColumnDTO column : columns) {
            if (Boolean.TRUE.equals(column.getMatched())) {
                columnMatched = true;
                break;
            }
        }
        List<List<String>> filtered = new ArrayList<List<String>>();
        for (List<String> row : rows) {
            if (columnMatched || rowContains(row, normalizedKeyword)) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * 判断数据行是否包含关键词。
     *
     * @param row     数据行。
     * @param keyword 关键词。
     * @return 是否包含。
     */
    private boolean rowContains(List<String> row, String keyword) {
        // Null rows never match.
        if (row == null) {
            return false;
        }
        for (String value : row) {
            if (containsIgnoreCase(value, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 忽略大小写判断包含关系。
     *
     * @param value   原始值。
     * @param keyword 关键词。
     * @return 是否包含。
     */
    private boolean containsIgnoreCase(String value, String keyword) {
        // Lowercases both sides with the default locale; null on either side means no match.
        return value != null && keyword != null && value.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * 转换数据行列表为列键值。
     *
     * @param rows           数据行。
     * @param totalColumns   总列数。
     * @return 行数据。
     */
    private List<Map<String, String>> toRowMaps(List<List<String>> rows, int totalColumns) {
        // Every row map has exactly totalColumns keys. Extra cells are dropped and missing or null
        // cells become "".
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (List<String> row : rows) {
            Map<String, String> item = new HashMap<String, String>();
            for (int i = 0; i < totalColumns; i++) {
                item.put("c_" + i, row != null && i < row.size() && row.get(i) != null ? row.get(i) : "");
            }
            result.add(item);
        }
        return result;
    }

    /**
     * 计算总页数。
     *
     * @param totalRows 结果行数。
     * @param pageSize  分页大小。
     * @return 总页数。
     */
    private int calculateTotalPages(int totalRows, int pageSize) {
        // Rounds up, e.g. 45 rows with size 20 gives (45 + 19) / 20 = 3. Zero rows give zero
        // pages.
        if (totalRows <= 0) {
            return 0;
        }
        return (totalRows + pageSize - 1) / pageSize;
    }

    /**
     * 转换 sheet 概览。
     *
     * @param parsed 文件解析结果。
     * @return sheet 概览列表。
     */
    private List<FileDatasetSheetDTO> toSheetDTOs(ParsedFileDataset parsed) {
        // A null result gives an empty list, which callers turn into a null activeSheetId.
        List<FileDatasetSheetDTO> sheets = new ArrayList<FileDatasetSheetDTO>();
        if (parsed == null || parsed.getSheets() == null) {
            return sheets;
        }
        for (ParsedSheetData sheet : parsed.getSheets()) {
            sheets.add(FileDatasetSheetDTO.builder()
                    .sheetId(sheet.getSheetId())
                    .sheetName(sheet.getSheetName())
                    .sheetIndex(sheet.getSheetIndex())
                    .rawTotalRows(sheet.getRawTotalRows())
                    .totalColumns(sheet.getTotalColumns())
                    .parseLimit(sheet.getParseLimit())
                    .parsedRowCount(sheet.getParsedRowCount())
                    .limited(sheet.getLimited())
                    .build());
        }
        return sheets;
    }

    /**
     * 判断解析结果是否存在数据。
     *
     * @param parsed 文件解析结果。
     * @return 是否存在数据。
     */
    private boolean hasData(ParsedFileDataset parsed) {
        // A sheet counts when it has columns or raw rows.
        if (parsed == null || parsed.getSheets() == null) {
            return false;
        }
        for (ParsedSheetData sheet : parsed.getSheets()) {
            if ((sheet.getTotalColumns() != null && sheet.getTotalColumns() > 0)
                    || (sheet.getRawTotalRows() != null && sheet.getRawTotalRows() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 规范化数据查询参数。
     *
     * @param query 数据查询条件。
     * @return 规范化后的数据查询条件。
     */
    private FileDatasetRowsQuery normalizeQuery(FileDatasetRowsQuery query) {
        // A null query is reported as NODE_NOT_FOUND because it has no node ID.
        if (query == null) {
            throw new FileDatasetException(ERROR_NODE_NOT_FOUND, ERROR_NODE_NOT_FOUND);
        }
        // Null or non-positive limits become 5000, then are capped at 10000.
        int previewLimit = query.getPreviewLimit() == null ? DEFAULT_PREVIEW_LIMIT : query.getPreviewLimit();
        if (previewLimit <= 0) {
            previewLimit = DEFAULT_PREVIEW_LIMIT;
        }
        previewLimit = Math.min(previewLimit, MAX_PREVIEW_LIMIT);
        // Same rules as normalizePageSize, applied to the query in place.
        int pageSize = query.getPageSize() == null ? DEFAULT_PAGE_SIZE : query.getPageSize();
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        pageSize = Math.min(pageSize, MAX_PAGE_SIZE);
        int pageIndex = query.getPageIndex() == null || query.getPageIndex() <= 0 ? DEFAULT_PAGE_INDEX : query.getPageIndex();
        query.setPreviewLimit(previewLimit);
        query.setPageSize(pageSize);
        query.setPageIndex(pageIndex);
        if (StringUtils.isEmpty(query.getSheetId())) {
            query.setSheetId("0");
        }
        // A missing source or empty type becomes CURRENT, so later steps read the datasource's own
        // file.
        if (query.getPreviewSource() == null || StringUtils.isEmpty(query.getPreviewSource().getType())) {
            query.setPreviewSource(FileDatasetPreviewSource.builder().type(PREVIEW_SOURCE_CURRENT).build());
        }
        query.setKeyword(normalizeKeyword(query.getKeyword()));
        return query;
    }

    /**
     * 按需打开附件输入流创建输入源。
     *
     * @param attachment 附件资源。
     * @return 输入源。
     */
    private FileDatasetInput inputOf(Attachment attachment) {
        // Lazy: each call of the returned input opens a new stream through openAttachmentInput.
        return () -> openAttachmentInput(attachment);
    }

    /**
     * 将内存字节数组包装为解析输入源。
     *
     * @param bytes 内存字节数组。
     * @return 输入源。
     */
    private FileDatasetInput bytesInput(byte[] bytes) {
        // A null array is read as an empty stream.
        return () -> new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }

    /**
     * 校验附件大小。
     *
     * @param attachment 附件资源。
     */
    private void validateAttachmentSize(Attachment attachment) {
        // Same checks as resolveAndValidateAttachmentSize, with the size discarded.
        resolveAndValidateAttachmentSize(attachment);
    }

    /**
     * 校验附件大小并返回文件大小。
     *
     * @param attachment 附件资源。
     * @return 文件大小；无法获取时返回 null。
     */
    private Long resolveAndValidateAttachmentSize(Attachment attachment) {
        // Null attachments are rejected here even though loadAttachment already refuses null.
        if (attachment == null) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        Long fileSize = resolveAttachmentSize(attachment);
        // An unknown size passes the check and returns null instead of blocking the request.
        if (fileSize == null) {
            FineLoggerFactory.getLogger().info("[FileDatasetPreview] Attachment size is unavailable");
            return null;
        }
        // Strictly greater than 100 MB fails; exactly 104857600 bytes passes.
        if (fileSize > MAX_FILE_SIZE_BYTES) {
            throw new FileDatasetException(ERROR_FILE_SIZE_EXCEEDED, ERROR_FILE_SIZE_EXCEEDED);
        }
        return fileSize;
    }

    /**
     * 解析附件大小。
     *
     * @param attachment 附件资源。
     * @return 文件大小。
     */
    private Long resolveAttachmentSize(Attachment attachment) {
        // The path's file name is tried first, then the same repository with the attachment ID as
        // the file name.
        AttachmentFileBase attachmentFile = attachmentFile(attachment);
        if (attachmentFile == null) {
            return null;
        }
        Long fileSize = resolveAttachmentFileSize(attachmentFile);
        if (fileSize != null) {
            return fileSize;
        }
        AttachmentFileBase retryFile = retryAttachmentFile(attachmentFile, attachment.getID());
        return resolveAttachmentFileSize(retryFile);
    }

    /**
     * 读取附件管理器中的文件大小。
     *
     * @param attachmentFile 附件文件路径信息。
     * @return 文件大小；不可用时返回 null。
     */
    private Long resolveAttachmentFileSize(AttachmentFileBase attachmentFile) {
        // Both a file name and a repository are needed to ask the manager.
        if (attachmentFile == null
                || StringUtils.isEmpty(attachmentFile.getFileName())
                || StringUtils.isEmpty(attachmentFile.getRepository())) {
            return null;
        }
        try {
            AttachmentFileManager manager = AttachmentFileManager.getManager();
            // A missing file gives null, not an error.
            if (!manager.exist(attachmentFile.getFileName(), attachmentFile.getRepository())) {
                return null;
            }
            long fileSize = manager.getLength(attachmentFile.getFileName(), attachmentFile.getRepository());
            // Negative lengths are treated as unknown.
            return fileSize < 0L ? null : fileSize;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Resolve attachment size failed", e);
            return null;
        }
    }

    /**
     * 规范化查询关键词。
     *
     * @param keyword 关键词。
     * @return 规范化后的关键词。
     */
    private String normalizeKeyword(String keyword) {
        // Trims the keyword, so whitespace-only input means no filter.
        return keyword == null ? "" : keyword.trim();
    }

    /**
     * 解析预览来源对应的附件 ID。
     *
     * @param previewSource 预览来源。
     * @param context       数据源上下文。
     * @return 附件 ID。
     */
    private String resolveAttachmentId(FileDatasetPreviewSource previewSource, FileDatasetContext context) {
        // The UPLOAD type is matched ignoring case and must carry an attachment ID, else
        // ATTACHMENT_NOT_FOUND.
        if (previewSource != null && PREVIEW_SOURCE_UPLOAD.equalsIgnoreCase(previewSource.getType())) {
            if (StringUtils.isEmpty(previewSource.getAttachmentId())) {
                throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
            }
            return previewSource.getAttachmentId();
        }
        return context.getAttachmentId();
    }

    /**
     * 转换预览来源 DTO。
     *
     * @param previewSource 预览来源。
     * @return 预览来源 DTO。
     */
    private FileDatasetPreviewSourceDTO toPreviewSourceDTO(FileDatasetPreviewSource previewSource) {
        // The attachment ID is echoed back only for UPLOAD sources.
        String type = previewSource == null || StringUtils.isEmpty(previewSource.getType()) ? PREVIEW_SOURCE_CURRENT : previewSource.getType();
        return FileDatasetPreviewSourceDTO.builder()
                .type(type)
                .attachmentId(PREVIEW_SOURCE_UPLOAD.equalsIgnoreCase(type) ? previewSource.getAttachmentId() : null)
                .build();
    }

    /**
     * 解析并校验文件预览上下文。
     *
     * @param nodeId   节点 ID。
     * @param sourceId 数据源 ID。
     * @return 文件预览上下文。
     */
    private FileDatasetContext resolveContext(String nodeId, String sourceId) {
        // Each check throws its own code, so callers can tell a missing node from a source
        // mismatch or a non-file datasource.
        if (StringUtils.isEmpty(nodeId)) {
            throw new FileDatasetException(ERROR_NODE_NOT_FOUND, ERROR_NODE_NOT_FOUND);
        }
        DataCenterNodeBean node = dataCenterService.getById(nodeId);
        if (node == null) {
            throw new FileDatasetException(ERROR_NODE_NOT_FOUND, ERROR_NODE_NOT_FOUND);
        }
        // valueOf throws IllegalArgumentException for a node type name that NodeType does not
        // define.
        NodeType nodeType = NodeType.valueOf(node.getNodeType());
        if (nodeType != NodeType.EXCEL && nodeType != NodeType.CSV) {
            throw new FileDatasetException(ERROR_TYPE_UNSUPPORTED, ERROR_TYPE_UNSUPPORTED);
        }
        // The caller may omit sourceId. When given, it must equal the node's own source.
        String resolvedSourceId = StringUtils.isEmpty(sourceId) ? node.getSourceId() : sourceId;
        if (!StringUtils.equals(resolvedSourceId, node.getSourceId())) {
            throw new FileDatasetException(ERROR_SOURCE_NOT_MATCH, ERROR_SOURCE_NOT_MATCH);
        }
        DatasourceBean datasource = datasourceService.getDatasourceById(resolvedSourceId);
        // Only datasources with an UploadFileConfig pass, which lets later code cast the config
        // directly.
        if (datasource == null || !(datasource.getConfig() instanceof UploadFileConfig)) {
            throw new FileDatasetException(ERROR_DATASOURCE_NOT_FOUND, ERROR_DATASOURCE_NOT_FOUND);
        }
        UploadFileConfig config = (UploadFileConfig) datasource.getConfig();
        if (StringUtils.isEmpty(config.getFileId())) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        // The context carries the config's fileId as the current attachment ID.
        return new FileDatasetContext(node, datasource, config.getFileId());
    }

    /**
     * 加载附件资源。
     *
     * @param attachmentId 附件 ID。
     * @return 附件资源。
     */
    private Attachment loadAttachment(String attachmentId) {
        // A missing attachment becomes ATTACHMENT_NOT_FOUND.
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null) {
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
        return attachment;
    }

    /**
     * 根据文件名解析文件解析器。
     *
     * @param fileName 文件名。
     * @return 文件解析器。
     */
    private FileDatasetParser resolveParser(String fileName) {
        // Order matters: the first adapter that supports the name wins, and Excel is listed before
        // CSV.
        for (FileDatasetParser parser : parsers) {
            if (parser.supports(fileName)) {
                return parser;
            }
        }
        throw new FileDatasetException(ERROR_TYPE_UNSUPPORTED, ERROR_TYPE_UNSUPPORTED);
    }

    /**
     * 打开附件输入流。
     *
     * @param attachment 附件资源。
     * @return 附件输入流。
     */
    private InputStream openAttachmentInput(Attachment attachment) {
        // A null stream is reported as ATTACHMENT_NOT_FOUND. Other failures are logged and mapped
        // to the same code.
        try {
            InputStream inputStream = attachment.getInputStream();
            if (inputStream == null) {
                throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
            }
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 1);
            // Reads one byte to detect an empty file, then pushes it back so the parser sees the
            // whole content.
            int first = pushbackInputStream.read();
            if (first < 0) {
                pushbackInputStream.close();
                // An empty file gives an empty in-memory stream instead of null.
                return new ByteArrayInputStream(new byte[0]);
            }
            pushbackInputStream.unread(first);
            return pushbackInputStream;
        } catch (FileDatasetException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Attachment stream input is unavailable", e);
            throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
        }
    }

    /**
     * 下载文件时打开可读输入流；附件大小为 0 时返回空内容流。
     *
     * @param attachment 附件资源。
     * @return 可读输入流或空内容流。
     */
    private InputStream openDownloadAttachmentInput(Attachment attachment) {
        // Falls back to the size check only when no readable stream exists.
        InputStream inputStream = openReadableAttachmentInput(attachment);
        if (inputStream != null) {
            return inputStream;
        }
        Long size = resolveAndValidateAttachmentSize(attachment);
        // A zero-length file gives an empty stream. An unknown or positive size with no readable
        // stream becomes ATTACHMENT_NOT_FOUND.
        if (Long.valueOf(0L).equals(size)) {
            return new ByteArrayInputStream(new byte[0]);
        }
        throw new FileDatasetException(ERROR_ATTACHMENT_NOT_FOUND, ERROR_ATTACHMENT_NOT_FOUND);
    }

    /**
     * 打开可读的附件输入流；无法读取时返回 null。
     *
     * @param attachment 附件资源。
     * @return 可读输入流。
     */
    private InputStream openReadableAttachmentInput(Attachment attachment) {
        // Tries the attachment's own stream first and logs failures quietly before trying the
        // attachment manager.
        try {
            InputStream inputStream = readableInput(attachment.getInputStream());
            if (inputStream != null) {
                return inputStream;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[FileDatasetPreview] Attachment stream input is unavailable");
        }
        try {
            return openAttachmentFileInput(attachment);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Open attachment manager stream failed", e);
        }
        return null;
    }

    /**
     * 通过附件管理器打开附件内容。
     *
     * @param attachment 附件资源。
     * @return 可读输入流；无法读取时返回 null。
     * @throws IOException IO 异常。
     */
    private InputStream openAttachmentFileInput(Attachment attachment) throws IOException {
        // Without a path-based file description there is nothing to open through the manager.
        AttachmentFileBase attachmentFile = attachmentFile(attachment);
        if (attachmentFile == null) {
            return null;
        }
        InputStream inputStream = readableInput(AttachmentFileManager.getManager().getFile(attachmentFile.getFileName(), attachmentFile.getRepository()));
        if (inputStream != null) {
            return inputStream;
        }
        // Same fallback as resolveAttachmentSize: the same repository with the attachment ID as
        // the file name.
        AttachmentFileBase retryFile = retryAttachmentFile(attachmentFile, attachment.getID());
        if (retryFile == null) {
            return null;
        }
        return readableInput(AttachmentFileManager.getManager().getFile(retryFile.getFileName(), retryFile.getRepository()));
    }

    /**
     * 构造同一仓库下以备用文件名读取的对象。
     *
     * @param attachmentFile Attachment 内部维护的文件路径信息。
     * @param retryFileName  备用文件名，调用方传入附件 ID。
     * @return 兼容读取对象；无法构造时返回 null。
     */
    private AttachmentFileBase retryAttachmentFile(AttachmentFileBase attachmentFile, String retryFileName) {
        // Copies the repository and replaces the file name with the given ID.
        if (attachmentFile == null || StringUtils.isEmpty(retryFileName)) {
            return null;
        }
        AttachmentFileBase retryFile = new AttachmentFileBase(attachmentFile.getRepository(), attachmentFile.getFileName());
        retryFile.setFileName(retryFileName);
        retryFile.setRepository(attachmentFile.getRepository());
        return retryFile;
    }

    /**
     * 从附件中读取内部维护的文件路径信息。
     *
     * @param attachment 附件资源。
     * @return 文件路径信息；缺失时返回 null。
     */
    private AttachmentFileBase attachmentFile(Attachment attachment) {
        // Path errors are logged and give null, so callers can try other sources.
        try {
            String path = attachment.getPath();
            if (StringUtils.isEmpty(path)) {
                return null;
            }
            // Splits on the last slash or backslash, e.g. "a/b/c.xlsx" gives repository "a/b" and
            // name "c.xlsx". A separator at the start or the end gives null.
            int separatorIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            if (separatorIndex <= 0 || separatorIndex >= path.length() - 1) {
                return null;
            }
            String repository = path.substring(0, separatorIndex);
            String fileName = path.substring(separatorIndex + 1);
            return new AttachmentFileBase(repository, fileName);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileDatasetPreview] Resolve attachment file failed", e);
            return null;
        }
    }

    /**
     * 检查输入流是否可读并保留首字节。
     *
     * @param inputStream 原始输入流。
     * @return 可读输入流；空流时返回 null。
     * @throws IOException IO 异常。
     */
    private InputStream readableInput(InputStream inputStream) throws IOException {
        // Unlike openAttachmentInput, an empty stream gives null here, so callers can try the next
        // source.
        if (inputStream == null) {
            return null;
        }
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 1);
        int first = pushbackInputStream.read();
        if (first < 0) {
            pushbackInputStream.close();
            return null;
        }
        pushbackInputStream.unread(first);
        return pushbackInputStream;
    }

    /**
     * 解析实际预览文件展示名。
     *
     * @param context       数据源上下文。
     * @param attachment    预览附件。
     * @param previewSource 预览来源。
     * @return 预览文件名。
     */
    private String resolvePreviewFileName(FileDatasetContext context, Attachment attachment, FileDatasetPreviewSource previewSource) {
        // Uploaded previews use the attachment's own name; current previews prefer the configured
        // name.
        if (previewSource != null && PREVIEW_SOURCE_UPLOAD.equalsIgnoreCase(previewSource.getType())) {
            return attachment.getFilename();
        }
        return resolveFileName(context, attachment);
    }

    /**
     * 解析文件展示名。
     *
     * @param context    数据源上下文。
     * @param attachment 附件资源。
     * @return 文件名。
     */
    private String resolveFileName(FileDatasetContext context, Attachment attachment) {
        // resolveContext has already ensured an UploadFileConfig, so the cast holds for contexts
        // built there.
        UploadFileConfig config = (UploadFileConfig) context.getDatasource().getConfig();
        if (config != null && StringUtils.isNotEmpty(config.getFileName())) {
            return config.getFileName();
        }
        return attachment.getFilename();
    }

    /**
     * 解析文件类型。
     *
     * @param context    数据源上下文。
     * @param attachment 附件资源。
     * @return 文件类型。
     */
    private String resolveFileType(FileDatasetContext context, Attachment attachment) {
        // Follows the configured name first, as resolveFileName does.
        String fileName = resolveFileName(context, attachment);
        return resolveFileType(fileName);
    }

    /**
     * 按文件名解析文件类型。
     *
     * @param fileName 文件名。
     * @return 文件类型。
     */
    private String resolveFileType(String fileName) {
        // Any name not ending in .csv, including null, is reported as "excel".
        return fileName != null && fileName.toLowerCase().endsWith(".csv") ? "csv" : "excel";
    }

    /**
     * 格式化时间。
     *
     * @param time 毫秒时间戳。
     * @return 展示时间。
     */
    private String formatTime(Long time) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe. The
        // default time zone applies.
        if (time == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
    }

    /**
     * 文件数据集上下文。
     */
    private static class FileDatasetContext {
        /** 数据中心节点。 */
        private final DataCenterNodeBean node;

        /** 文件数据源。 */
        private final DatasourceBean datasource;

        /** 当前附件 ID。 */
        private final String attachmentId;

        /**
         * Holds the validated node, datasource and current attachment ID from resolveContext; all
         * three are final and set once.
         */
        FileDatasetContext(DataCenterNodeBean node, DatasourceBean datasource, String attachmentId) {
            this.node = node;
            this.datasource = datasource;
            this.attachmentId = attachmentId;
        }

        /**
         * The node whose ID is returned to callers.
         */
        DataCenterNodeBean getNode() {
            return node;
        }

        /**
         * The datasource; updateDatasourceAttachment changes it in place before saving.
         */
        DatasourceBean getDatasource() {
            return datasource;
        }

        /**
         * Read from the loaded datasource, not from the request's sourceId.
         */
        String getSourceId() {
            return datasource.getId();
        }

        /**
         * The config's fileId captured when the context was built.
         */
        String getAttachmentId() {
            return attachmentId;
        }
    }

    /**
     * One output sheet for the workbook and CSV writers; its rows include the header row first.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class WorkbookSheet {
        /**
         * May be empty; safeSheetName then writes "Sheet<index+1>".
         */
        private String sheetName;
        /**
         * Each inner list is written as one row in cell order.
         */
        private List<List<String>> rows;
    }

    /**
     * Lookup of the current file's named fields and enum values, used to validate import rows;
     * built once per import.
     */
    private static class SemanticImportSchema {
        /** 字段引用映射：工作表名/工作表ID/空 + 字段名 -> 字段引用列表。 */
        private final Map<String, List<SemanticFieldRef>> fieldRefs = new HashMap<String, List<SemanticFieldRef>>();

        /** 枚举值归属字段键，格式为字段ID + 枚举值。 */
        private final Set<String> fieldEnumKeys = new HashSet<String>();

        /**
         * Each field is stored under three keys: sheet name, sheet ID, and blank sheet. So an
         * import row can name the sheet either way or leave it empty.
         */
        void addField(SemanticFieldRef fieldRef) {
            addRef(fieldRefs, semanticImportKey(fieldRef.getSheetName(), fieldRef.getFieldName()), fieldRef);
            addRef(fieldRefs, semanticImportKey(fieldRef.getSheetId(), fieldRef.getFieldName()), fieldRef);
            addRef(fieldRefs, semanticImportKey("", fieldRef.getFieldName()), fieldRef);
        }

        /**
         * Keyed by field ID and value, so the same value under two fields is tracked separately.
         */
        void addEnumValue(SemanticFieldRef fieldRef, String enumValue) {
            fieldEnumKeys.add(semanticImportKey(fieldRef.getFieldId(), enumValue));
        }

        /**
         * Tries the given sheet first, then any sheet. Example: "Region" in sheets A and B has two
         * IDs under the blank key, so a row without a sheet name resolves to null.
         */
        SemanticFieldRef findField(String sheetName, String fieldName) {
            SemanticFieldRef fieldRef = uniqueRef(fieldRefs.get(semanticImportKey(sheetName, fieldName)));
            if (fieldRef != null) {
                return fieldRef;
            }
            return uniqueRef(fieldRefs.get(semanticImportKey("", fieldName)));
        }

        /**
         * Matches are case-insensitive and trimmed through semanticImportKey.
         */
        boolean hasEnumValue(SemanticFieldRef fieldRef, String enumValue) {
            return fieldRef != null && fieldEnumKeys.contains(semanticImportKey(fieldRef.getFieldId(), enumValue));
        }

        private void addRef(Map<String, List<SemanticFieldRef>> refs, String key, SemanticFieldRef fieldRef) {
            // Creates the list on first use for a key.
            refs.computeIfAbsent(key, ignored -> new ArrayList<SemanticFieldRef>()).add(fieldRef);
        }

        /**
         * Returns a reference only when every entry shares one field ID. The same field added
         * twice, e.g. when sheet name equals sheet ID, still resolves.
         */
        private SemanticFieldRef uniqueRef(List<SemanticFieldRef> refs) {
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            SemanticFieldRef first = refs.get(0);
            for (SemanticFieldRef ref : refs) {
                if (!first.getFieldId().equals(ref.getFieldId())) {
                    return null;
                }
            }
            return first;
        }

        /**
         * Joins the two normalized parts with "|", e.g. (" Sheet1 ", "Region") gives
         * "sheet1|region".
         */
        private String semanticImportKey(String sheetName, String value) {
            return normalizeSemanticImportKey(sheetName) + "|" + normalizeSemanticImportKey(value);
        }

        private String normalizeSemanticImportKey(String value) {
            // Trims and lowercases with the default locale; null becomes "".
            return value == null ? "" : value.trim().toLowerCase();
        }
    }

    /**
     * Points an import row at one field of the current file, with the IDs and names stored on the
     * saved record.
     */
    @Data
    @AllArgsConstructor
    private static class SemanticFieldRef {
        /** 工作表 ID。 */
        private String sheetId;

        /** 工作表名称。 */
        private String sheetName;

        /** 字段 ID。 */
        private String fieldId;

        /** 字段名称。 */
        private String fieldName;
    }

    /**
     * Result of merging files in append mode; runUpdateTask takes ownership of the temporary file
     * and deletes it when done.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    private static class AppendResult {
        /** 追加后的更新文件。 */
        private File file;

        /** 更新文件名。 */
        private String fileName;

        /** 本次导入数据行数。 */
        private Integer importedRows;

        /** 追加后的总数据行数。 */
        private Integer totalRows;
    }
}
