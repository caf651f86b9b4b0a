/*
 * Service contract for saving conversation output: exporting Markdown data as a PDF, and
 * persisting a document on behalf of a user.
 */
package com.solberix.plugin.conversation.service.persist;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.dto.DocAddRequestDTO;
import com.solberix.plugin.conversation.dto.DocAddResultDTO;
import com.solberix.plugin.conversation.dto.MarkdownDataDTO;

import javax.servlet.http.HttpServletResponse;

public interface ConversationResultPersistService {


    /**
     * Returns nothing, so the PDF is delivered through the given servlet response.
     */
    void exportToPdf(MarkdownDataDTO markdownDataDTO, HttpServletResponse response);


    /**
     * Takes the caller's authority along with the request. Failures surface as
     * FineEngineException.
     */
    DocAddResultDTO persistDoc(DocAddRequestDTO docAddRequestDTO, UserAuthority userAuthority) throws FineEngineException;
}
