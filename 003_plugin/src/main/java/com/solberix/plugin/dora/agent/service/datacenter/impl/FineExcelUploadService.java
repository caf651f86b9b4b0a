/*
 * Turns uploaded attachments into saved datasource records and data-center nodes. Each attachment
 * id is resolved, its lowercased extension is checked against xlsx, xls and csv, and a datasource
 * with a random UUID is saved. A failure on one attachment is logged and that attachment is
 * skipped. Saved beans and their original filenames go into two lists aligned by index. Those
 * lists are then grouped into at most one EXCEL and one CSV add-nodes command under the same
 * parent. The result lists every saved datasource, even when node creation fails.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceStatus;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.ExcelUploadService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.fr.cache.Attachment;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Excel 上传数据源服务实现
 *
 * <p>接收前端上传的 Excel 文件附件 ID，完成以下动作：
 * <ol>
 *   <li>通过 {@link AttachmentHelper} 获取附件信息</li>
 *   <li>提取文件扩展名，校验文件类型</li>
 *   <li>构建 {@link DatasourceBean} 并通过 {@link DatasourceService} 持久化</li>
 *   <li>分别调用 {@code DataCenterService.addNodes} 在数据中心创建节点（EXCEL / CSV 分开创建）</li>
 *   <li>返回创建结果列表</li>
 * </ol>
 * </p>
 */
@AutoBind
public class FineExcelUploadService implements ExcelUploadService {

    /**
     * Matched against the lowercased extension, so "DATA.XLSX" is accepted.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<>(
            Arrays.asList("xlsx", "xls", "csv")
    );

    private final DatasourceService datasourceService;
    private final DataCenterService dataCenterService;

    /**
     * Both collaborators are resolved from ConversationContext once, when the service is created.
     */
    public FineExcelUploadService() {
        this.datasourceService = ConversationContext.getBean(DatasourceService.class);
        this.dataCenterService = ConversationContext.getBean(DataCenterService.class);
    }

    @Override
    public List<DatasourceDTO> registerFromAttachments(List<String> attachmentIds,
                                                        String parentId,
                                                        UserAuthority userAuthority) {
        // A null authority is allowed here, and createdBy then holds null. attachmentIds itself
        // must be non-null, because its size is read for the log.
        String userId = userAuthority != null ? userAuthority.getUserId() : null;
        FineLoggerFactory.getLogger().info(
                "[ExcelUpload] Registering {} attachment(s) as EXCEL datasources, userId={}",
                attachmentIds.size(), userId);

        // ---- 第一步：注册数据源 ----
        List<DatasourceBean> registeredBeans = new ArrayList<>();
        // Kept parallel to registeredBeans: index i holds the filename of bean i. Both lists are
        // appended together only after a save succeeds, and step two relies on this alignment.
        List<String> registeredFileNames = new ArrayList<>();

        for (String attachmentId : attachmentIds) {
            // Blank ids are skipped without logging.
            if (StringUtils.isEmpty(attachmentId)) {
                continue;
            }
            // Each attachment has its own try block, so an exception on one still lets the rest be
            // processed.
            try {
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                if (attachment == null) {
                    FineLoggerFactory.getLogger().error(
                            "[ExcelUpload] Attachment not found, attachmentId={}", attachmentId);
                    continue;
                }

                String originalFilename = attachment.getFilename();
                if (StringUtils.isEmpty(originalFilename)) {
                    FineLoggerFactory.getLogger().error(
                            "[ExcelUpload] Attachment filename is empty, attachmentId={}", attachmentId);
                    continue;
                }

                // For example, "report.XLSX" gives "xlsx". A name without an extension gives "",
                // which is not in the set and is rejected.
                String fileFormat = extractFileFormat(originalFilename);
                if (!SUPPORTED_EXTENSIONS.contains(fileFormat)) {
                    FineLoggerFactory.getLogger().error(
                            "[ExcelUpload] Unsupported file extension, attachmentId={}, filename={}",
                            attachmentId, originalFilename);
                    continue;
                }

                // Only the last extension is removed from the datasource name: "sales.q1.csv"
                // becomes "sales.q1".
                String nameWithoutExt = stripExtension(originalFilename);
                // Only csv maps to CSV; both xlsx and xls map to EXCEL.
                DatasourceType datasourceType = "csv".equals(fileFormat)
                        ? DatasourceType.CSV : DatasourceType.EXCEL;
                UploadFileConfig uploadFileConfig = UploadFileConfig.builder()
                        .fileId(attachmentId)
                        .fileName(originalFilename)
                        .filePath("attachment/" + attachmentId)
                        .fileFormat(fileFormat)
                        .build();

                // A fresh random id is used each time, so registering the same attachment twice
                // creates two separate datasources.
                DatasourceBean bean = DatasourceBean.builder()
                        .id(UUID.randomUUID().toString())
                        .type(datasourceType)
                        .name(nameWithoutExt)
                        .status(DatasourceStatus.ACTIVE)
                        .config(uploadFileConfig)
                        .createdBy(userId)
                        .build();
                // The bean is saved before it goes into either list. If the save throws, the
                // attachment is left out of both the nodes and the result.
                datasourceService.saveDatasource(bean);
                registeredBeans.add(bean);
                registeredFileNames.add(originalFilename);

                FineLoggerFactory.getLogger().info(
                        "[ExcelUpload] Registered datasource, id={}, name={}, attachmentId={}",
                        bean.getId(), bean.getName(), attachmentId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[ExcelUpload] Failed to register datasource, attachmentId={}",
                        attachmentId, e);
            }
        }

        // ---- 第二步：创建数据中心节点（EXCEL / CSV 分开创建） ----
        if (!registeredBeans.isEmpty()) {
            // Node creation shares one try block. A failure is logged and not rethrown, and the
            // datasources already saved stay saved and are still returned.
            try {
                // 按类型分组收集 AddNodeItem
                List<AddNodeItem> excelItems = new ArrayList<>();
                List<AddNodeItem> csvItems = new ArrayList<>();

                for (int i = 0; i < registeredBeans.size(); i++) {
                    DatasourceBean bean = registeredBeans.get(i);
                    String originalFilename = registeredFileNames.get(i);

                    // The node is named with the full original filename, extension included, while
                    // the datasource name has the extension stripped.
                    AddNodeItem item = AddNodeItem.builder()
                            .sourceId(bean.getId())
                            .nodeName(originalFilename)
                            .build();

                    if (bean.getType() == DatasourceType.CSV) {
                        csvItems.add(item);
                    } else {
                        excelItems.add(item);
                    }
                }

                // 分别创建 EXCEL 和 CSV 类型的数据中心节点
                if (!excelItems.isEmpty()) {
                    AddNodesCommand excelCmd = AddNodesCommand.builder()
                            .nodeType(NodeType.EXCEL)
                            .parentId(parentId)
                            .items(excelItems)
                            .build();
                    // The EXCEL command is sent first. If it throws, the CSV command is never
                    // sent.
                    dataCenterService.addNodes(excelCmd, userAuthority);
                }
                if (!csvItems.isEmpty()) {
                    AddNodesCommand csvCmd = AddNodesCommand.builder()
                            .nodeType(NodeType.CSV)
                            .parentId(parentId)
                            .items(csvItems)
                            .build();
                    dataCenterService.addNodes(csvCmd, userAuthority);
                }

                // The logged count is the number of registered beans, not a count confirmed by
                // addNodes.
                FineLoggerFactory.getLogger().info(
                        "[ExcelUpload] Created {} data center node(s) under parentId={}",
                        registeredBeans.size(), parentId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[ExcelUpload] Failed to create data center nodes, parentId={}",
                        parentId, e);
            }
        }

        // ---- 第三步：构建返回结果 ----
        List<DatasourceDTO> result = new ArrayList<>();
        // One DTO per saved datasource, in the order the attachments were given.
        for (DatasourceBean bean : registeredBeans) {
            result.add(DatasourceDTO.fromBean(bean, false));
        }
        return result;
    }

    /**
     * 从文件名中提取文件扩展名（小写）。
     *
     * <p>例如 "report.xlsx" 返回 "xlsx"，"data.CSV" 返回 "csv"。</p>
     *
     * @param filename 原始文件名
     * @return 文件扩展名（小写），如果无扩展名则返回空字符串
     */
    static String extractFileFormat(String filename) {
        // Null input gives "" rather than throwing.
        if (filename == null) {
            return "";
        }
        int dotIndex = filename.lastIndexOf('.');
        // A missing dot or a trailing dot gives "", e.g. "data." gives "". A leading dot is
        // accepted, so ".csv" gives "csv".
        if (dotIndex < 0 || dotIndex >= filename.length() - 1) {
            return "";
        }
        return filename.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * 去除文件扩展名，返回文件名（不含后缀）。
     *
     * <p>例如 "report.xlsx" 返回 "report"。</p>
     *
     * @param filename 原始文件名
     * @return 去除扩展名后的文件名，如果无扩展名则返回原文件名
     */
    static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dotIndex = filename.lastIndexOf('.');
        // The check is strictly greater than zero, so a name starting with its only dot is kept
        // whole: ".csv" stays ".csv". Such a file passes the extension check and keeps ".csv" as
        // its datasource name.
        if (dotIndex > 0) {
            return filename.substring(0, dotIndex);
        }
        return filename;
    }
}
