/*
 * Declares the file dataset operations: previewing and paging through a file's rows, submitting
 * updates and checking their tasks, downloading, and reading, saving, exporting and importing
 * semantic info. Every method takes the caller's UserAuthority. Most methods locate the dataset by
 * a nodeId and sourceId pair, while the command-taking methods carry those ids inside the command
 * object. Paged reads take a pageIndex and pageSize, and export and template generation also take
 * a Locale.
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

public interface FileDatasetService {

    FileDatasetPreviewInitDTO initPreview(String nodeId, String sourceId, UserAuthority userAuthority);

    /**
     * Takes the same node and source ids as initPreview plus an attachmentId naming an uploaded
     * file.
     */
    FileDatasetPreviewInitDTO initUploadPreview(String nodeId, String sourceId, String attachmentId,
                                                UserAuthority userAuthority);

    /**
     * All row-query inputs arrive in one FileDatasetRowsQuery rather than as separate arguments.
     */
    FileDatasetRowsDTO queryRows(FileDatasetRowsQuery query, UserAuthority userAuthority);

    FileDatasetUpdateRecordPageDTO getUpdateRecords(String nodeId, String sourceId, Integer pageIndex,
                                                    Integer pageSize, UserAuthority userAuthority);

    /**
     * Returns a task DTO rather than a finished result; the same DTO type comes back from
     * getUpdateTask.
     */
    FileDatasetUpdateTaskDTO submitUpdate(FileDatasetUpdateSubmitCommand command, UserAuthority userAuthority);

    /**
     * Looks a task up by taskId alone, with no node or source id.
     */
    FileDatasetUpdateTaskDTO getUpdateTask(String taskId, UserAuthority userAuthority);

    /**
     * Shares its return type with exportSemantic and semanticTemplate, so callers handle all three
     * downloads the same way.
     */
    FileDatasetDownloadDTO download(String nodeId, String sourceId, UserAuthority userAuthority);

    FileSemanticSchemaDTO getSemanticSchema(String nodeId, String sourceId, UserAuthority userAuthority);

    /**
     * objectType and keyword narrow the semantic listing, and pageIndex and pageSize page it.
     */
    FileSemanticInfoPageDTO listSemantic(String nodeId, String sourceId, String objectType, String keyword,
                                         Integer pageIndex, Integer pageSize, UserAuthority userAuthority);

    FileSemanticSaveResultDTO saveSemantic(FileSemanticSaveCommand command, UserAuthority userAuthority);

    FileDatasetDownloadDTO exportSemantic(String nodeId, String sourceId, UserAuthority userAuthority, Locale locale);

    /**
     * Takes neither a node id nor a task id, only the user and the locale.
     */
    FileDatasetDownloadDTO semanticTemplate(UserAuthority userAuthority, Locale locale);

    /**
     * The command supplies nodeId, sourceId and attachmentId; the attachment is the file imported.
     */
    FileSemanticImportResultDTO importSemantic(FileSemanticImportCommand command, UserAuthority userAuthority);
}
