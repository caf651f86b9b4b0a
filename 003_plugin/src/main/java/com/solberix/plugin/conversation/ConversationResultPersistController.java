/*
 * Takes conversation results the client posts back and persists them. Markdown becomes a PDF
 * written into the servlet response, and a document request is saved on behalf of the user built
 * from the request. Both calls run inside the shared ExceptionHandler with a Response.ok(false)
 * fallback supplier.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.DocAddRequestDTO;
import com.solberix.plugin.conversation.dto.MarkdownDataDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.persist.ConversationResultPersistService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 结果持久化接口
 */
@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping("/ai/conversation/result/persist")
public class ConversationResultPersistController {
    /**
     * Looked up from ConversationContext at construction time, so the context must be ready before
     * this controller is created.
     */
    private final ConversationResultPersistService resultPersistService = ConversationContext.getBean(ConversationResultPersistService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @PostMapping("/markdown/to/pdf")
    public Response exportToPdf(HttpServletRequest req, HttpServletResponse res, @RequestBody MarkdownDataDTO markdownContent) {
        // The PDF output goes to res inside exportToPdf; the Response returned here only reports
        // success.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            resultPersistService.exportToPdf(markdownContent, res);
            return Response.success();
        }, () -> Response.ok(false), "export pdf error");
    }

    @PostMapping("/document")
    public Response saveDocumentToNewSubject(HttpServletRequest req, HttpServletResponse res, @RequestBody DocAddRequestDTO docAddRequestDTO) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            // The caller's authority is read from the request first, so persistDoc runs with that
            // user's identity.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(req);
            try {
                return Response.ok(resultPersistService.persistDoc(docAddRequestDTO, userAuthority));
            } catch (FineEngineException e) {
                // FineEngineException is checked, so it is rethrown unchecked to leave the lambda
                // and reach the handler like any other failure.
                throw new RuntimeException(e);
            }
        }, () -> Response.ok(false), "save document error");
    }
}
