/*
 * Keeps an agent's uploaded EXCEL/CSV files on the fine-ai side consistent with its datasource
 * bindings. syncDatasources takes each requested id, looks up its data center node and then its
 * datasource config, reads the attachment bytes and uploads them. Only ids whose upload succeeded
 * are added to the agent's saved binding list. syncAgentUploadFilesWithConfig works in the other
 * direction: it works out which file names the given ids should produce, fails if fine-ai lacks
 * any of them, and otherwise deletes listed files, and their markdown copies, that fall outside
 * that set. The four services are fetched once per instance from ConversationContext and are
 * shared by both paths.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.agents.AgentDatasourceFileSyncService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.upload.FineAIUploadConnector;
import com.fr.cache.Attachment;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * fine-ai 文件同步服务实现。
 *
 * <p>智能体绑定的 EXCEL/CSV 数据源只记录在智能体与数据源的绑定关系中，
 * 正式文件仍由 fine-ai 管理。本类负责补传当前缺失文件，并清理
 * fine-ai 侧未绑定的智能体文件和对应的 markdown 副本。</p>
 */
@AutoBind
public class FineAgentDatasourceFileSyncService implements AgentDatasourceFileSyncService {

    /**
     * 智能体服务，用于读取、更新智能体绑定数据源
     */
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    /**
     * 数据源服务，用于读取数据源配置
     */
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);

    /**
     * fine-ai 文件上传连接器，用于把本地附件文件上传到 fine-ai
     */
    private final FineAIUploadConnector uploadConnector = ConversationContext.getBean(FineAIUploadConnector.class);

    /**
     * 数据中心服务，用于读取数据中心文件节点
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);

    /**
     * Per-id problems (unknown node, missing config, wrong type, empty bytes, upload exception)
     * are logged and skipped. The call throws only for a blank agentId, an empty id list or an
     * unknown agent, and it saves the agent at most once, at the end.
     */
    @Override
    public void syncDatasources(String agentId, List<String> datasourceIds, Locale locale) {
        if (StringUtils.isEmpty(agentId)) {
            throw new IllegalArgumentException("agentId cannot be empty");
        }
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            throw new IllegalArgumentException("datasourceIds cannot be empty");
        }

        AgentBean agent = agentService.getAgentById(agentId);
        if (agent == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }

        // The set is seeded from the saved bindings and grows during the loop, so a request such
        // as [a, a] uploads a only once.
        Set<String> boundIds = new HashSet<>(
                agent.getDatasourceIds() != null ? agent.getDatasourceIds() : new ArrayList<>());

        // 记录本次真正绑定成功的数据源。fine-ai 文件上传失败时不写入绑定关系，避免元数据和 fine-ai 文件不一致。
        List<String> newBoundIds = new ArrayList<>();

        for (String datasourceId : datasourceIds) {
            if (StringUtils.isEmpty(datasourceId)) {
                continue;
            }

            // 如果在已绑定集合中，直接跳过
            if (boundIds.contains(datasourceId)) {
                FineLoggerFactory.getLogger().info(
                        "[AgentFileSync] Datasource already bound, skip, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                continue;
            }

            // 尝试通过数据中心ID获取数据中心节点，map对应关系为数据中心ID -> 数据源ID
            DataCenterNodeBean node = dataCenterService.getById(datasourceId);
            // A node lookup miss means the id cannot be resolved to a file, so nothing is uploaded
            // or bound for it.
            if (node == null) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource not found, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                continue;
            }

            // 通过数据源ID获取数据源配置
            DatasourceBean datasource = datasourceService.getDatasourceById(node.getSourceId());
            if (datasource == null) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource config not found, agentId={}, sourceId={}",
                        agentId, node.getSourceId());
                continue;
            }

            // 检查数据源类型是否为 EXCEL 或 CSV
            if (datasource.getType() != DatasourceType.EXCEL && datasource.getType() != DatasourceType.CSV) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource is not EXCEL/CSV, agentId={}, datasourceId={}, type={}",
                        agentId, datasourceId, datasource.getType());
                continue;
            }

            // 检查数据源配置是否为 UploadFileConfig，内含文件附件ID和文件名
            if (!(datasource.getConfig() instanceof UploadFileConfig)) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource config is not UploadFileConfig, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                continue;
            }

            UploadFileConfig fileConfig = (UploadFileConfig) datasource.getConfig();
            try {
                // 通过附件id获取数据文件的字节流
                byte[] fileBytes = readAttachmentBytes(fileConfig.getFileId());
                // readAttachmentBytes returns null for a blank id, a missing attachment, a null
                // stream or a read error. An empty file is handled the same way, so no zero-byte
                // upload is sent.
                if (fileBytes == null || fileBytes.length == 0) {
                    FineLoggerFactory.getLogger().error(
                            "[AgentFileSync] Attachment bytes empty, agentId={}, datasourceId={}, attachmentId={}",
                            agentId, datasourceId, fileConfig.getFileId());
                    continue;
                }

                // 按智能体上传文件接口同步文件
                uploadConnector.uploadAgentFileBytes(agentId, fileConfig.getFileName(), fileBytes, locale);
                FineLoggerFactory.getLogger().info(
                        "[AgentFileSync] Synced file to fine-ai, agentId={}, datasourceId={}, fileName={}",
                        agentId, datasourceId, fileConfig.getFileName());

                // fine-ai 上传成功后维护内存中的已绑定集合，避免同一次请求中重复数据源 id 被多次同步。
                boundIds.add(datasourceId);
                newBoundIds.add(datasourceId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Failed to sync file, agentId={}, datasourceId={}, fileName={}",
                        agentId, datasourceId, fileConfig.getFileName(), e);
            }
        }

        if (!newBoundIds.isEmpty()) {
            // The list is rebuilt from the agent's stored ids rather than from the set, so the
            // existing order is kept and new ids are appended in request order. For example,
            // stored [x] plus new [a, b] gives [x, a, b].
            List<String> updatedDatasourceIds = new ArrayList<>(
                    agent.getDatasourceIds() != null ? agent.getDatasourceIds() : new ArrayList<>());
            updatedDatasourceIds.addAll(newBoundIds);
            agent.setDatasourceIds(updatedDatasourceIds);
            // Persisting happens only after every upload, so an id is never saved as bound without
            // its file already being in fine-ai.
            agentService.saveAgent(agent);
            FineLoggerFactory.getLogger().info(
                    "[AgentFileSync] Bound {} new datasource(s) to agent, agentId={}", newBoundIds.size(), agentId);
        }
    }

    /**
     * A null or empty datasourceIds gives an empty expected set, so the missing check passes and
     * every listed file counts as stale and is deleted. If any expected file is missing, the
     * method throws before deleting anything.
     */
    @Override
    public void syncAgentUploadFilesWithConfig(String agentId, List<String> datasourceIds, Locale locale) {
        if (StringUtils.isEmpty(agentId)) {
            throw new IllegalArgumentException("agentId cannot be empty");
        }

        // Expected values come from the data center and datasource configs. fine-ai only contributes the actual file list.
        Set<String> expectedFileNames = resolveExpectedUploadFileNames(agentId, datasourceIds);
        // A null response or a null file list is treated as an empty listing, which makes any
        // non-empty expected set fail the missing check.
        UploadFileListDTO fineAIFileList = uploadConnector.listAgentFiles(agentId, locale);
        List<UploadFileItemDTO> fineAIFiles = fineAIFileList == null || fineAIFileList.getFiles() == null
                ? Collections.emptyList() : fineAIFileList.getFiles();
        Set<String> actualFileNames = resolveActualFileNames(fineAIFiles);

        // Example: expected {a.xlsx, b.csv} and actual {a.xlsx} gives missing [b.csv], which leads
        // to an IllegalStateException. The insertion-ordered set keeps the message in expected
        // order.
        Set<String> missingFileNames = new LinkedHashSet<>(expectedFileNames);
        missingFileNames.removeAll(actualFileNames);
        if (!missingFileNames.isEmpty()) {
            FineLoggerFactory.getLogger().error(
                    "[AgentFileSync] Expected agent upload files missing, agentId={}, filenames={}",
                    agentId, missingFileNames);
            throw new IllegalStateException("Agent upload files missing in fine-ai: " + missingFileNames);
        }

        // Retained names are the expected originals plus whatever markdown files fine-ai reports
        // as linked to those originals.
        Set<String> retainedFileNames = resolveRetainedFileNames(expectedFileNames, fineAIFiles);
        Set<String> staleFileNames = resolveStaleFileNames(retainedFileNames, fineAIFiles);

        if (staleFileNames.isEmpty()) {
            FineLoggerFactory.getLogger().info("[AgentFileSync] Agent upload files already consistent, agentId={}", agentId);
            return;
        }

        // Exceptions from deleteAgentFile are not caught here, so one failed deletion stops the
        // remaining deletions and the summary log.
        for (String fileName : staleFileNames) {
            FineLoggerFactory.getLogger().info("[AgentFileSync] Delete stale agent upload file, agentId={}, filename={}",
                    agentId, fileName);
            uploadConnector.deleteAgentFile(agentId, fileName, locale);
        }
        FineLoggerFactory.getLogger().info("[AgentFileSync] Deleted {} stale agent upload file(s), agentId={}",
                staleFileNames.size(), agentId);
    }

    /**
     * 从数据中心节点和数据源配置解析当前智能体应当存在于 fine-ai 的文件名集合。
     */
    private Set<String> resolveExpectedUploadFileNames(String agentId, List<String> datasourceIds) {
        // Unlike syncDatasources, a missing datasource config, a non-UploadFileConfig config or a
        // blank file name throws here instead of being skipped. Missing nodes, non-file nodes and
        // non-EXCEL/CSV datasources are still skipped, and duplicate names collapse into one.
        Set<String> fileNames = new LinkedHashSet<>();
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return fileNames;
        }
        for (String datasourceId : datasourceIds) {
            if (StringUtils.isEmpty(datasourceId)) {
                continue;
            }
            DataCenterNodeBean node = dataCenterService.getById(datasourceId);
            if (node == null) {
                FineLoggerFactory.getLogger().info(
                        "[AgentFileSync] Data center node not found when checking agent uploads, skip, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                continue;
            }
            // The node-type check runs before the datasource lookup, so non-file nodes never reach
            // the datasource service or its error cases.
            if (!isUploadFileNode(node)) {
                continue;
            }
            DatasourceBean datasource = datasourceService.getDatasourceById(node.getSourceId());
            if (datasource == null) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource config not found when checking agent uploads, agentId={}, sourceId={}",
                        agentId, node.getSourceId());
                throw new IllegalStateException("Datasource config not found: " + node.getSourceId());
            }
            if (datasource.getType() != DatasourceType.EXCEL && datasource.getType() != DatasourceType.CSV) {
                continue;
            }
            if (!(datasource.getConfig() instanceof UploadFileConfig)) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Datasource config is not UploadFileConfig when checking agent uploads, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                throw new IllegalStateException("Datasource config is not upload file config: " + datasourceId);
            }
            UploadFileConfig fileConfig = (UploadFileConfig) datasource.getConfig();
            if (StringUtils.isEmpty(fileConfig.getFileName())) {
                FineLoggerFactory.getLogger().error(
                        "[AgentFileSync] Upload file name is empty when checking agent uploads, agentId={}, datasourceId={}",
                        agentId, datasourceId);
                throw new IllegalStateException("Upload file name is empty: " + datasourceId);
            }
            fileNames.add(fileConfig.getFileName());
        }
        return fileNames;
    }

    /**
     * 判断数据中心节点是否是 EXCEL/CSV 上传文件节点。
     */
    private boolean isUploadFileNode(DataCenterNodeBean node) {
        // The node's type string is compared with the EXCEL and CSV enum constant names. A null
        // type gives false because equals is called on the constant.
        return NodeType.EXCEL.name().equals(node.getNodeType())
                || NodeType.CSV.name().equals(node.getNodeType());
    }

    /**
     * 提取 fine-ai 当前真实存在的原始文件名集合。
     */
    private Set<String> resolveActualFileNames(List<UploadFileItemDTO> files) {
        // Null entries and entries with blank filenames are ignored, and duplicate names collapse.
        Set<String> fileNames = new LinkedHashSet<>();
        for (UploadFileItemDTO file : files) {
            if (file != null && !StringUtils.isEmpty(file.getFilename())) {
                fileNames.add(file.getFilename());
            }
        }
        return fileNames;
    }

    /**
     * 根据 fine-ai 返回的 markdown 关联关系推导需要保留的原始文件和 md 文件。
     */
    private Set<String> resolveRetainedFileNames(Set<String> expectedFileNames, List<UploadFileItemDTO> files) {
        // Example: expected {sales.xlsx}, and the listing has sales.xlsx with markdown sales.md
        // plus old.csv with old.md. The retained set is then {sales.xlsx, sales.md}.
        Set<String> retainedFileNames = new LinkedHashSet<>(expectedFileNames);
        for (UploadFileItemDTO file : files) {
            if (file == null || StringUtils.isEmpty(file.getFilename())) {
                continue;
            }
            if (expectedFileNames.contains(file.getFilename()) && !StringUtils.isEmpty(file.getMarkdownFile())) {
                retainedFileNames.add(file.getMarkdownFile());
            }
        }
        return retainedFileNames;
    }

    /**
     * 找出 fine-ai 中不应保留的多余原始文件和 markdown 文件。
     */
    private Set<String> resolveStaleFileNames(Set<String> retainedFileNames, List<UploadFileItemDTO> files) {
        Set<String> staleFileNames = new LinkedHashSet<>();
        for (UploadFileItemDTO file : files) {
            // Entries whose own filename is retained are skipped, including a markdown file that
            // fine-ai lists as its own entry. Continuing the example, the stale set is {old.csv,
            // old.md}.
            if (file == null || StringUtils.isEmpty(file.getFilename()) || retainedFileNames.contains(file.getFilename())) {
                continue;
            }
            staleFileNames.add(file.getFilename());
            if (!StringUtils.isEmpty(file.getMarkdownFile())) {
                staleFileNames.add(file.getMarkdownFile());
            }
        }
        // This removes any markdown name added from a stale entry that is also a retained name, so
        // it cannot be deleted by mistake.
        staleFileNames.removeAll(retainedFileNames);
        return staleFileNames;
    }

    /**
     * 读取附件文件字节内容。
     *
     * @param attachmentId 附件 ID
     * @return 文件字节内容，读取失败返回 null
     */
    private byte[] readAttachmentBytes(String attachmentId) {
        // A blank id returns null without logging here; the caller logs it as empty bytes.
        if (StringUtils.isEmpty(attachmentId)) {
            return null;
        }
        try {
            Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
            if (attachment == null) {
                FineLoggerFactory.getLogger().error("[AgentFileSync] Attachment not found, attachmentId={}", attachmentId);
                return null;
            }
            InputStream inputStream = attachment.getInputStream();
            if (inputStream == null) {
                return null;
            }
            // Try-with-resources closes the stream even when reading fails, and the outer catch
            // turns any failure into null rather than an exception.
            try (InputStream input = inputStream) {
                return toByteArray(input);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentFileSync] Failed to read attachment, attachmentId={}", attachmentId, e);
            return null;
        }
    }

    /**
     * 将输入流全部读取为字节数组。
     *
     * @param input 输入流
     * @return 字节数组
     * @throws Exception 读取失败时抛出
     */
    private static byte[] toByteArray(InputStream input) throws Exception {
        // The stream is read in 4096-byte chunks until read returns -1, and the whole file is held
        // in memory.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int bytesRead;
        while ((bytesRead = input.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

}
