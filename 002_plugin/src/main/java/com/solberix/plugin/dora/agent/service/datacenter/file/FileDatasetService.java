/*
 * Declares the service contract for file datasets addressed by a node id and source id pair:
 * previewing, paging rows and update records, submitting and polling updates, downloading, and
 * reading, saving, exporting and importing semantic information. Every method takes the caller's
 * UserAuthority, and the semantic save, export, template and import methods also take a Locale.
 */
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

    FileDatasetPreviewInitDTO initPreview(String nodeId, String sourceId, UserAuthority userAuthority);

    /**
     * Differs from initPreview only by the extra attachmentId, yet returns the same preview DTO
     * type.
     */
    FileDatasetPreviewInitDTO initUploadPreview(String nodeId, String sourceId, String attachmentId, UserAuthority userAuthority);

    /**
     * Row paging parameters travel in one FileDatasetRowsQuery object instead of separate
     * arguments.
     */
    FileDatasetRowsDTO queryRows(FileDatasetRowsQuery query, UserAuthority userAuthority);

    /**
     * Paging arguments are boxed Integer, so null is a possible input.
     */
    FileDatasetUpdateRecordPageDTO getUpdateRecords(String nodeId, String sourceId, Integer pageIndex, Integer pageSize, UserAuthority userAuthority);

    /**
     * Returns the same task DTO type that getUpdateTask returns for a taskId.
     */
    FileDatasetUpdateTaskDTO submitUpdate(FileDatasetUpdateSubmitCommand command, UserAuthority userAuthority);

    FileDatasetUpdateTaskDTO getUpdateTask(String taskId, UserAuthority userAuthority);

    FileDatasetDownloadDTO download(String nodeId, String sourceId, UserAuthority userAuthority);

    FileSemanticSchemaDTO getSemanticSchema(String nodeId, String sourceId, UserAuthority userAuthority);

    /**
     * Uses the same nullable Integer paging pair as getUpdateRecords.
     */
    FileSemanticInfoPageDTO listSemantic(String nodeId, String sourceId, String objectType, String keyword,
                                         Integer pageIndex, Integer pageSize, UserAuthority userAuthority);

    FileSemanticSaveResultDTO saveSemantic(FileSemanticSaveCommand command, UserAuthority userAuthority, Locale locale);

    /**
     * Returns the same FileDatasetDownloadDTO type as download and semanticTemplate.
     */
    FileDatasetDownloadDTO exportSemantic(String nodeId, String sourceId, UserAuthority userAuthority, Locale locale);

    /**
     * The template needs no node or source, only the caller's authority and locale.
     */
    FileDatasetDownloadDTO semanticTemplate(UserAuthority userAuthority, Locale locale);

    /**
     * Import takes its input as a command object and reports through its own result DTO, not
     * saveSemantic's save result.
     */
    FileSemanticImportResultDTO importSemantic(FileSemanticImportCommand command, UserAuthority userAuthority, Locale locale);
}
