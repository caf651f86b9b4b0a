/*
 * Serves the tag configuration under /ai/config/tag. It reads all data and semantic tags, reads
 * the data tags available to the current user, and saves both kinds. TagsResponseBean is both the
 * response of the full read and the body of the save, so the same JSON shape can be read, edited
 * and posted back. Each handler body runs inside ExceptionHandler.handleException with a message
 * string.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.datatag.SemanticTagDTO;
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
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/config/tag")
public class ConversationDataTagController {
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationDataTagService dataTagService = ConversationContext.getBean(ConversationDataTagService.class);

    /**
     * Builds no UserAuthority, so both lists come back unfiltered by user, unlike
     * /all/get/while/using. The two service reads are independent and are simply combined into one
     * bean.
     */
    @GetMapping("/all/get")
    public Response getAllDataTags() {
        return aiExceptionHandler.handleException(() -> {
            List<DataTagDTO> dataTagDTOList = dataTagService.getAllDataTags();
            List<SemanticTagDTO> allSemanticTags = dataTagService.getAllSemanticTags();
            TagsResponseBean tagsResponseBean = new TagsResponseBean();
            tagsResponseBean.setDataTags(dataTagDTOList);
            tagsResponseBean.setSemanticTags(allSemanticTags);
            return Response.ok(tagsResponseBean);
        }, "get all data tags error");
    }

    /**
     * Replaces the class-level refer with both the QA and QA-config refers under
     * VisitReferStrategy.OR. It returns only data tags, filtered by getAllDataTagWithAuth for the
     * requesting user.
     */
    @GetMapping("/all/get/while/using")
    @ConversationVisitRefer(refer = {"plugin-bi-intelligent-qa", "plugin-bi-intelligent-qa-config"}, strategy = VisitReferStrategy.OR)
    public Response getAuthorizedDataTags(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<DataTagDTO> dataTagDTOList = dataTagService.getAllDataTagWithAuth(userAuthority);
            return Response.ok(dataTagDTOList);
        }, "get all data tags error");
    }

    /**
     * Data tags are saved before semantic tags, as two separate service calls. If the body omits
     * either list, that field stays null and reaches the service as null.
     */
    @PostMapping("/save")
    public Response saveDataTag(HttpServletRequest request, @RequestBody TagsResponseBean dataTagDTOList) {
        return aiExceptionHandler.handleException(() -> {
            dataTagService.saveDataTags(dataTagDTOList.getDataTags());
            dataTagService.saveSemanticTag(dataTagDTOList.getSemanticTags());
            return Response.success();
        }, "save data tag error");
    }

    @Data
    @NoArgsConstructor
    private static class TagsResponseBean {
        private List<DataTagDTO> dataTags;
        private List<SemanticTagDTO> semanticTags;
    }
}
