/*
 * Turns uploaded attachments into CSV or EXCEL datasources and then adds a data-center node for
 * each one. Each attachment is looked up, its extension is checked and a datasource is saved. A
 * failure on one attachment is logged and skips only that attachment. The saved datasources are
 * then split into one EXCEL batch and one CSV batch, and each non-empty batch goes to
 * DataCenterService.addNodes. The result lists only the datasources whose batch succeeded.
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
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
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
 * Excel 上传注册服务实现
 * <p>
 * 从 {@code AttachmentHelper} 获取附件，保存为 EXCEL/CSV 类型数据源
 * 并在数据中心目录创建对应数据源节点
 */
@AutoBind
public class FineExcelUploadService implements ExcelUploadService {

    /**
     * Matched against the lowercased extension, so "Report.XLSX" is accepted.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<>(Arrays.asList("xlsx", "xls", "csv"));

    private final DatasourceService datasourceService;
    private final DataCenterService dataCenterService;

    public FineExcelUploadService() {
        this.datasourceService = ConversationContext.getBean(DatasourceService.class);
        this.dataCenterService = ConversationContext.getBean(DataCenterService.class);
    }

    @Override
    public List<DatasourceDTO> registerFromAttachments(List<String> attachmentIds, String parentId,
                                                        DoraResourceScope scope,
                                                        UserAuthority userAuthority) {
        // With a null authority, createdBy is stored as null.
        String userId = userAuthority != null ? userAuthority.getUserId() : null;
        FineLoggerFactory.getLogger().info("[ExcelUpload] Registering {} attachment(s) as EXCEL datasources, userId={}",
                attachmentIds.size(), userId);

        // 1. 先注册所有数据源
        List<DatasourceBean> registeredBeans = new ArrayList<>();
        // Kept in step with registeredBeans, so index i in both lists belongs to the same upload.
        // The node is named after the full filename, while the datasource name has no extension.
        List<String> registeredFileNames = new ArrayList<>();

        for (String attachmentId : attachmentIds) {
            // Empty ids are skipped without logging.
            if (StringUtils.isEmpty(attachmentId)) {
                continue;
            }
            // Any exception for one attachment is logged, and the loop goes on with the next one.
            try {
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                if (attachment == null) {
                    FineLoggerFactory.getLogger().error("[ExcelUpload] Attachment not found, attachmentId={}",
                            attachmentId);
                    continue;
                }

                String originalFilename = attachment.getFilename();
                if (StringUtils.isEmpty(originalFilename)) {
                    FineLoggerFactory.getLogger().error("[ExcelUpload] Attachment filename is empty, attachmentId={}",
                            attachmentId);
                    continue;
                }

                // For example, "data.CSV" gives "csv". A name with no extension gives an empty
                // string and is rejected below.
                String fileFormat = extractFileFormat(originalFilename);
                if (!SUPPORTED_EXTENSIONS.contains(fileFormat)) {
                    FineLoggerFactory.getLogger().error(
                            "[ExcelUpload] Unsupported file extension, attachmentId={}, filename={}",
                            attachmentId, originalFilename);
                    continue;
                }

                String nameWithoutExt = stripExtension(originalFilename);

                // Both "xls" and "xlsx" become EXCEL.
                DatasourceType datasourceType = "csv".equals(fileFormat) ? DatasourceType.CSV : DatasourceType.EXCEL;
                UploadFileConfig uploadFileConfig = UploadFileConfig.builder()
                        .fileId(attachmentId)
                        .fileName(originalFilename)
                        .filePath("attachment/" + attachmentId)
                        .fileFormat(fileFormat)
                        .build();

                DatasourceBean bean = DatasourceBean.builder()
                        .id(UUID.randomUUID().toString())
                        .type(datasourceType)
                        .name(nameWithoutExt)
                        .status(DatasourceStatus.ACTIVE)
                        .config(uploadFileConfig)
                        .createdBy(userId)
                        .build();

                // Saved before any node is created, so the datasource stays stored even if its
                // node batch fails later.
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

        // 2. 一次性批量创建节点（按 Excel/CSV 分组）
        if (!registeredBeans.isEmpty()) {
            // Node creation failure is logged. The datasources above stay saved, but those whose
            // node was not created are left out of the result.
            try {
                List<AddNodeItem> excelItems = new ArrayList<>();
                List<AddNodeItem> csvItems = new ArrayList<>();
                // Uses an index loop to read both parallel lists together.
                for (int i = 0; i < registeredBeans.size(); i++) {
                    DatasourceBean bean = registeredBeans.get(i);
                    String originalFilename = registeredFileNames.get(i);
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

                // The parentId and scope are passed through unchanged for both batches.
                if (!excelItems.isEmpty()) {
                    try {
                        dataCenterService.addNodes(
                                AddNodesCommand.builder()
                                        .nodeType(NodeType.EXCEL)
                                        .parentId(parentId)
                                        .scope(scope)
                                        .items(excelItems)
                                        .build(),
                                userAuthority);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error(
                                "[ExcelUpload] Failed to create EXCEL data center nodes, parentId={}",
                                parentId, e);
                        // A failed EXCEL batch removes every EXCEL datasource from the result. The
                        // CSV entries stay.
                        registeredBeans.removeIf(b -> b.getType() != DatasourceType.CSV);
                    }
                }

                // The CSV batch is attempted even if the Excel batch failed.
                if (!csvItems.isEmpty()) {
                    try {
                        dataCenterService.addNodes(
                                AddNodesCommand.builder()
                                        .nodeType(NodeType.CSV)
                                        .parentId(parentId)
                                        .scope(scope)
                                        .items(csvItems)
                                        .build(),
                                userAuthority);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error(
                                "[ExcelUpload] Failed to create CSV data center nodes, parentId={}",
                                parentId, e);
                        // A failed CSV batch removes every CSV datasource from the result.
                        registeredBeans.removeIf(b -> b.getType() == DatasourceType.CSV);
                    }
                }

                // The count is taken from datasources whose node batch succeeded.
                FineLoggerFactory.getLogger().info(
                        "[ExcelUpload] Created {} data center node(s) under parentId={}",
                        registeredBeans.size(), parentId);
            } catch (Exception e) {
                // Catches anything thrown while the batches are built. The beans collected so far
                // are still returned.
                FineLoggerFactory.getLogger().error(
                        "[ExcelUpload] Failed to create data center nodes, parentId={}",
                        parentId, e);
            }
        }

        // 3. 构建返回结果
        List<DatasourceDTO> result = new ArrayList<>();
        // The result lists the saved datasources whose node batch succeeded.
        for (DatasourceBean bean : registeredBeans) {
            // Returns one DTO per remaining bean, in the order of the attachment ids.
            result.add(DatasourceDTO.fromBean(bean, false));
        }
        return result;
    }

    /**
     * 从文件名中提取扩展名（不含点号），统一转小写
     */
    static String extractFileFormat(String filename) {
        // A null filename gives an empty string, which the caller treats as unsupported.
        if (filename == null) {
            return "";
        }
        int dotIndex = filename.lastIndexOf('.');
        // No dot, or a dot as the last character, gives an empty string: "README" and "file." both
        // give "". A leading dot still counts, so ".csv" gives "csv".
        if (dotIndex < 0 || dotIndex >= filename.length() - 1) {
            return "";
        }
        return filename.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * 从文件名中去除扩展名
     */
    static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dotIndex = filename.lastIndexOf('.');
        // Only a dot after the first character is cut: "a.b.xlsx" gives "a.b", while ".csv" is
        // kept whole.
        if (dotIndex > 0) {
            return filename.substring(0, dotIndex);
        }
        return filename;
    }
}
