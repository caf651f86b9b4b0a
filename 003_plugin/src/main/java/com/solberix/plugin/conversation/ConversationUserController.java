/*
 * Answers a GET request for whether the user found from the request cookie may edit, and needs two
 * product-type checks to pass. The result is wrapped in an EditUserBean and returned through
 * Response.ok. Any failure inside the lambda is logged and rethrown as a RuntimeException to the
 * shared exception handler, which gets the message "get user type error".
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.fr.decision.authority.data.User;
import com.fr.decision.solberix.data.user.type.BIDesignKey;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.impl.user.type.UserProductType;
import com.fr.decision.webservice.v10.user.UserService;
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
     * Looked up once from ConversationContext when the controller is constructed, not on each
     * request.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 获取用户编辑类型
     * @param request 请求
     * @return 用户编辑类型
     */
    @GetMapping("/edit")
    public Response isEditUser(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            try {
                User user = UserService.getInstance().getUserByRequestCookie(request);

                // Both keys must report the user as available; && short-circuits, so the
                // ChatBIDesignUserKey check is skipped when the BIDesignKey check fails.
                boolean isEditUser = UserProductType.fromKey(BIDesignKey.KEY).checkUserAvailable(user)
                        && UserProductType.fromKey(ChatBIDesignUserKey.KEY).checkUserAvailable(user);
                EditUserBean editUserBean = new EditUserBean(isEditUser);
                return Response.ok(editUserBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get user type error", e);
                // Wrapping lets checked exceptions leave the lambda.
                throw new RuntimeException(e);
            }
        }, "get user type error");
    }

    /**
     * Lombok generates the accessors and the one-argument constructor used above.
     */
    @Data
    @AllArgsConstructor
    private static class EditUserBean {
        private boolean isEditUser;
    }
}
