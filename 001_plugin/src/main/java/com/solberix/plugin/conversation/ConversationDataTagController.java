/*
 * Serves REST endpoints under /ai/config/tag to list and save data tags. The class is tagged for
 * the config refer, but both reads override this with either of two refers combined by OR, while
 * save keeps the config-only refer. One read returns every tag and the other narrows the list by
 * the caller's authority. Every body runs through the shared exception handler.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/config/tag")
public class ConversationDataTagController {
    /**
     * Both collaborators are taken from ConversationContext when the controller is created and are
     * shared by all requests.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationDataTagService dataTagService = ConversationContext.getBean(ConversationDataTagService.class);

    /**
     * No user is built here, so the list does not depend on who calls; use /all/get/while/using
     * for a list filtered by authority.
     */
    @GetMapping("/all/get")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getAllDataTags(){
        return aiExceptionHandler.handleException(() -> {
            List<DataTagDTO> dataTagDTOList = dataTagService.getAll();
            return Response.ok(dataTagDTOList);
        }, "get all data tags error");
    }
    
    @GetMapping("/all/get/while/using")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getAuthorizedDataTags(HttpServletRequest request){
        // This handler uses the same error message as getAllDataTags, so the message alone does
        // not show which endpoint failed.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<DataTagDTO> dataTagDTOList = dataTagService.getAllWithAuth(userAuthority);
            return Response.ok(dataTagDTOList);
        }, "get all data tags error");
    }

    /**
     * The whole posted list is handed to the service in one call. Unlike the reads, it is accepted
     * only from the config page.
     */
    @PostMapping("/save")
    @ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
    public Response saveDataTag(HttpServletRequest request, @RequestBody List<DataTagDTO> dataTagDTOList) {
       // The request parameter is not read; only the posted list is passed on, and the response
       // carries no data.
       return aiExceptionHandler.handleException(() -> {
           dataTagService.save(dataTagDTOList);
           return Response.success();
       }, "save data tag error");
    }
}
