package com.solberix.plugin.dora.agent.service.datacenter.file;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetDownloadDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetPreviewInitDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetRowsDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetUpdateRecordPageDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetUpdateTaskDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticImportResultDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticInfoPageDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticSaveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticSchemaDTO;

import java.util.Locale;

/**
 * 文件数据集业务服务。
 */
public interface FileDatasetService {

    FileDatasetPreviewInitDTO initPreview(String agentId, String nodeId, UserAuthority builderContext);

    FileDatasetPreviewInitDTO initUploadPreview(String fileName, String filePath, String fileType, UserAuthority builderContext);

    FileDatasetRowsDTO queryRows(FileDatasetRowsQuery query, UserAuthority builderContext);

    FileDatasetUpdateRecordPageDTO getUpdateRecords(String nodeId, String sheetId, Integer pageNum, Integer pageSize, UserAuthority builderContext);

    FileDatasetUpdateTaskDTO submitUpdate(FileDatasetUpdateSubmitCommand command, UserAuthority builderContext);

    FileDatasetUpdateTaskDTO getUpdateTask(String taskId, UserAuthority builderContext);

    FileDatasetDownloadDTO download(String nodeId, String sheetId, UserAuthority builderContext);

    FileSemanticSchemaDTO getSemanticSchema(String nodeId, String sheetId, UserAuthority builderContext);

    FileSemanticInfoPageDTO listSemantic(String nodeId, String sheetId, String objectType, String keyword,
                                         Integer pageNum, Integer pageSize, UserAuthority builderContext);

    /**
     * The semantic save, export, template and import calls also take the caller's Locale. The
     * other operations do not.
     */
    FileSemanticSaveResultDTO saveSemantic(FileSemanticSaveCommand command, UserAuthority builderContext, Locale locale);

    FileDatasetDownloadDTO exportSemantic(String nodeId, String sheetId, UserAuthority builderContext, Locale locale);

    /**
     * The template needs no node or sheet, only the caller's authority and locale.
     */
    FileDatasetDownloadDTO semanticTemplate(UserAuthority builderContext, Locale locale);

    FileSemanticImportResultDTO importSemantic(FileSemanticImportCommand command, UserAuthority builderContext, Locale locale);
}
