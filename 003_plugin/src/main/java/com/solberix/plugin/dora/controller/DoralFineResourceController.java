/*
 * Exposes two read-only GET endpoints under /dora/entry that delegate to DoraResourceService. The
 * tree endpoint converts each report entry bean to a BIReportEntryDTO. The subject endpoint passes
 * the requested subject ids and the user built from the request to the service's empty-subject
 * check. Both handlers catch any exception and answer with an error Response carrying code "11111"
 * and a fixed message.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.datacenter.DoraResourceService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BIReportEntryDTO;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMethod;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.ResponseBody;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/entry")
@DoraPermission
public class DoralFineResourceController {

    private final DoraResourceService doraResourceService;

    /**
     * Resolves the service from ConversationContext at construction time, so that context must
     * already be able to supply the bean when the framework creates this controller.
     */
    public DoralFineResourceController() {
        this(ConversationContext.getBean(DoraResourceService.class));
    }

    /**
     * Takes the service directly instead of looking it up; visible only within the package.
     */
    DoralFineResourceController(DoraResourceService doraResourceService) {
        this.doraResourceService = doraResourceService;
    }

    @RequestMapping(value = "/dashboard/tree",method = RequestMethod.GET)
    @VisitRefer(required =  false)
    @ResponseBody
    public Response getEntryTree(HttpServletRequest req) {
        try {
            // The service receives the raw request, and each returned bean is mapped one-to-one to
            // a DTO, keeping the service's order.
            List<BIReportEntryDTO> dtoList = doraResourceService.getBIReportEntryTree(req).stream()
                    .map(BIReportEntryDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(dtoList);
        } catch (Exception e) {
            // The caught exception is discarded, so the caller sees only the fixed code and
            // message, not the cause.
            return Response.error("11111", "error to fetch bi entry tree");
        }
    }

    @RequestMapping(value = "/subject/empty/check", method = RequestMethod.GET)
    @VisitRefer(required = false)
    @ResponseBody
    public Response checkEmptySubjects(@RequestParam List<String> subjectIds,
                                       HttpServletRequest req) {
        try {
            // The user is built inside the try, so a failure while reading the request also ends
            // in the fixed error response.
            return Response.ok(doraResourceService.checkEmptySubjects(subjectIds,
                    UserAuthorityUtil.constructUser(req)));
        } catch (Exception e) {
            return Response.error("11111", "error to check empty subjects");
        }
    }

}
