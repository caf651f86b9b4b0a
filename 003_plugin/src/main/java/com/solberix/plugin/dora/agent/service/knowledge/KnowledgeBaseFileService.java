/*
 * Storage contract for knowledge-base files: list files by knowledge base id, save a file, and
 * remove files singly or per knowledge base.
 */
package com.solberix.plugin.dora.agent.service.knowledge;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;

import java.util.List;

public interface KnowledgeBaseFileService {

    List<KnowledgeBaseFileBean> getFilesByKnowledgeBaseId(String knowledgeBaseId);

    void saveFile(KnowledgeBaseFileBean file);

    void removeFile(String fileId);

    void removeFilesByKnowledgeBaseId(String knowledgeBaseId);
}
