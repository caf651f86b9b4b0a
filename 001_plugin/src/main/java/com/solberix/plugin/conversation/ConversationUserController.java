/*
 * Exposes one GET endpoint that reports whether the calling user has BI edit rights. It builds a
 * UserAuthority from the request, reads its edit flag and returns that flag inside a small bean.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.AllArgsConstructor;
import lombok.Data;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/ai/conversation/user")
public class ConversationUserController {
    /**
     * Looked up once in the constructor and reused for every request; each handler passes its work
     * to it as a lambda together with a message string.
     */
    private final ExceptionHandler aiExceptionHandler;

    /**
     * The handler is fetched from ConversationContext while the controller is being built, so the
     * context must be able to supply an ExceptionHandler by then.
     */
    public ConversationUserController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    @GetMapping("/edit")
    public Response isEditUser(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                UserAuthority userAuthority = CellManager.getCell().userCell().construct(request);
                boolean isEditUser = userAuthority.getInfo().isBIEditUser();
                EditUserBean editUserBean = new EditUserBean(isEditUser);
                return Response.ok(editUserBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get user type error", e);
                throw new RuntimeException(e);
            }

        }, "get user type error");
    }

    @Data
    @AllArgsConstructor
    private static class EditUserBean {
        private boolean isEditUser;
    }
}
