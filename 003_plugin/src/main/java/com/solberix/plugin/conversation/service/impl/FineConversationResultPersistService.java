/*
 * Persists conversation output in two ways. exportToPdf streams Markdown content to the client as
 * a downloadable PDF through MarkdownToPdfConvertor, and persistDoc stores a document as a new
 * subject under a folder. The services are looked up once in the constructor: subject and document
 * services come from StableManager, and the converter comes from ConversationContext. persistDoc
 * runs three dependent calls in order (create the subject, rename it, add the document with the
 * subject's id) and returns both ids.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.doc.DocIndexBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.request.report.DocAddRequestBean;
import com.solberix.dashboard.api.service.FineAnalysisDocumentService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.convertor.markdown.MarkdownToPdfConvertor;
import com.solberix.plugin.conversation.dto.DocAddRequestDTO;
import com.solberix.plugin.conversation.dto.DocAddResultDTO;
import com.solberix.plugin.conversation.dto.MarkdownDataDTO;
import com.solberix.plugin.conversation.service.persist.ConversationResultPersistService;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineConversationResultPersistService implements ConversationResultPersistService {

    private final FineSubjectModifyService subjectModifyService;

    private final FineAnalysisDocumentService documentService;

    private final MarkdownToPdfConvertor markdownToPdfConvertor;

    public FineConversationResultPersistService() {
        this.subjectModifyService = StableManager.getContext().getServiceBean(FineSubjectModifyService.class);
        this.documentService = StableManager.getContext().getServiceBean(FineAnalysisDocumentService.class);
        this.markdownToPdfConvertor = ConversationContext.getBean(MarkdownToPdfConvertor.class);
    }

    @Override
    public void exportToPdf(MarkdownDataDTO markdownDataDTO, HttpServletResponse response) {
        //设置Header
        try {
            // Headers are set before anything is written to getOutputStream, because once the
            // servlet response is committed by body output, later header changes no longer reach
            // the client.
            setHeaderContent(response, markdownDataDTO.getFilename());
            //将Markdown转换为PDF写入响应
            markdownToPdfConvertor.convert(markdownDataDTO.getContent(), response.getOutputStream());
        } catch (Exception e) {
            // Conversion and I/O failures are wrapped unchecked; by then some bytes may already
            // have been sent to the client.
            throw new RuntimeException(e);
        }
    }

    /**
     * 持久化文档
     *
     * @param docAddRequestDTO 请求
     * @param userAuthority    用户
     * @return {@link DocAddResultDTO}
     */
    @Override
    public DocAddResultDTO persistDoc(DocAddRequestDTO docAddRequestDTO, UserAuthority userAuthority) throws FineEngineException {
        //在文件夹下新增主题
        String folderId = docAddRequestDTO.getFolderId();
        // The returned subject's id keys both the rename and the document insert below, so this
        // call must come first; the 0 here and moduleType 2 below are passed as fixed values.
        SimpleSubjectBean subjectInfo = subjectModifyService.addSubjectInfo(folderId, 0, userAuthority);
        //名字重置一下
        ResourceNameUpdateRequestBean renameRequestBean = new ResourceNameUpdateRequestBean();
        renameRequestBean.setNewName(docAddRequestDTO.getDoc().getName());
        renameRequestBean.setModuleType(2);
        // The new subject takes the document's name, so both carry one display name.
        subjectModifyService.renameSubjectInfo(subjectInfo.getId(), renameRequestBean, userAuthority);
        //增加文档
        DocAddRequestBean docAddRequestBean = new DocAddRequestBean();
        docAddRequestBean.setDoc(docAddRequestDTO.getDoc());
        docAddRequestBean.setSubjectId(subjectInfo.getId());
        // The new document's id and the subject id form the result; any FineEngineException from
        // the three service calls propagates to the caller unchanged.
        DocIndexBean docIndexBean = documentService.addDoc(docAddRequestBean, userAuthority);
        DocAddResultDTO resultDTO = new DocAddResultDTO();
        resultDTO.setDocId(docIndexBean.getId());
        resultDTO.setSubjectId(subjectInfo.getId());
        return resultDTO;
    }

    private void setHeaderContent(HttpServletResponse response, String filename) {
        try {
            // URLEncoder does form encoding and turns spaces into +. Replacing + with %20 gives
            // the percent-encoding that the RFC 5987 filename* parameter expects, so "Q1
            // report.pdf" becomes Q1%20report.pdf.
            filename = URLEncoder.encode(filename, StandardCharsets.UTF_8.toString()).replace("+", "%20");
        } catch (Exception e) {
            // If encoding fails, the raw name is kept and still placed in the header.
            FineLoggerFactory.getLogger().error(e, "encode fileName error, fileName:" + filename);
        }
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + filename);
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
    }
}
