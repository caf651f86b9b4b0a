/*
 * Exposes REST endpoints under /dora/users for listing users, checking seat availability,
 * creating, editing, resetting passwords, batch-changing user type and deleting, each delegating
 * to DoraUserService. Every handler runs its work through handleChecked, which wraps checked
 * exceptions and passes the call to the shared ExceptionHandler with an endpoint-specific message.
 * The current user's name and ID come from the platform's decision services for the given request.
 * Creation and password reset also notify the platform's user-remind service, but only after the
 * service call returns. Most handlers declare their own @DoraPermission code; seat availability
 * carries only the class-level read code.
 */
package com.solberix.plugin.dora.auth.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.controller.request.DoraUserResetPasswordRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraUserSaveRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraUserTypeBatchAssignRequest;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.decision.webservice.utils.DecisionServiceUtils;
import com.fr.platform.scaffold.PlatformScaffold;
import com.fr.platform.scaffold.utils.WebServiceUtils;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/users")
@DoraPermission(DoraPermissionCode.USER_MANAGE_READ)
public class DoraUserController {

    /**
     * Both collaborators are fetched once, at construction, from ConversationContext.
     */
    private final DoraUserService userService;

    private final ExceptionHandler aiExceptionHandler;

    public DoraUserController() {
        this.userService = ConversationContext.getBean(DoraUserService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    /**
     * page defaults to 1 and count to 50 when absent, and both are passed to the service unchanged
     * along with the optional filters.
     */
    @GetMapping
    @DoraPermission(DoraPermissionCode.USER_MANAGE_READ)
    public Response listUsers(HttpServletRequest request,
                              @RequestParam(value = "keyword", required = false) String keyword,
                              @RequestParam(value = "userType", required = false) String userType,
                              @RequestParam(value = "page", required = false, defaultValue = "1") int page,
                              @RequestParam(value = "count", required = false, defaultValue = "50") int count) {
        return handleChecked(() -> Response.ok(
                userService.listUsers(resolveCurrentUserName(request), resolveCurrentUserId(request),
                        keyword, userType, page, count)), "list users error");
    }

    /**
     * Availability is requested for the current user's name only.
     */
    @GetMapping("/seat/availability")
    public Response getUserSeatAvailability(HttpServletRequest request) {
        return handleChecked(
                () -> Response.ok(userService.getUserSeatAvailability(resolveCurrentUserName(request))),
                "get user seat availability error");
    }

    @PostMapping
    @DoraPermission(DoraPermissionCode.USER_MANAGE_CREATE)
    public Response createUser(HttpServletRequest request, @RequestBody DoraUserSaveRequest saveRequest) {
        // The reminder is built from the request DTO, not from the saved result, and it carries
        // the password as sent. If the reminder throws, the failure is reported through the error
        // handler even though createUser has already run.
        return handleChecked(() -> {
            DoraUserDTO requestUser = saveRequest.toDTO();
            DoraUserDTO saved = userService.createUser(requestUser);
            PlatformScaffold.getUserRemindServiceProvider().addUserRemind(request,
                    toRemindUserBean(requestUser), WebServiceUtils.getServiceFullUrl(request, "/dora/users"));
            return Response.ok(saved);
        }, "create user error");
    }

    @PostMapping("/type/assign")
    @DoraPermission(DoraPermissionCode.USER_MANAGE_EDIT)
    public Response batchAssignUserType(@RequestBody DoraUserTypeBatchAssignRequest batchAssignRequest) {
        // Passes the source type, target type and ID list straight to the service and answers with
        // a bodiless success.
        return handleChecked(() -> {
            userService.batchAssignUserType(batchAssignRequest.getSourceUserType(),
                    batchAssignRequest.getTargetUserType(), batchAssignRequest.getUserIds());
            return Response.success();
        }, "batch assign user type error");
    }

    @PutMapping("/update")
    @DoraPermission(DoraPermissionCode.USER_MANAGE_EDIT)
    public Response updateUser(HttpServletRequest request, @RequestBody DoraUserSaveRequest saveRequest) {
        // The acting user's ID and the target ID from the body are passed separately, next to the
        // DTO built from the same body.
        return handleChecked(
                () -> Response.ok(userService.updateUser(resolveCurrentUserId(request), saveRequest.getId(), saveRequest.toDTO())),
                "update user error");
    }

    @PutMapping("/password")
    @DoraPermission(DoraPermissionCode.USER_MANAGE_EDIT)
    public Response resetPassword(HttpServletRequest request, @RequestBody DoraUserResetPasswordRequest resetPasswordRequest) {
        // The password is reset first; the reminder then uses a bean holding only the user ID and
        // the new password.
        return handleChecked(() -> {
            userService.resetPassword(resetPasswordRequest.getUserId(), resetPasswordRequest.getPassword());
            PlatformScaffold.getUserRemindServiceProvider().passwordChangedRemind(request,
                    toRemindPasswordUserBean(resetPasswordRequest.getUserId(), resetPasswordRequest.getPassword()),
                    WebServiceUtils.getServiceFullUrl(request, "/dora/users/password"));
            return Response.success();
        }, "reset user password error");
    }

    @DeleteMapping("/delete")
    @DoraPermission(DoraPermissionCode.USER_MANAGE_DELETE)
    public Response deleteUser(HttpServletRequest request, @RequestParam("userId") String userId) {
        return handleChecked(() -> {
            // The acting user's ID is passed along with the target ID, so the service knows who
            // requested the deletion.
            userService.deleteUser(resolveCurrentUserId(request), userId);
            return Response.success();
        }, "delete user error");
    }

    /**
     * The Callable may throw checked exceptions, so they are wrapped in a RuntimeException to fit
     * inside the handler's lambda; the handler then sees that wrapper, with the original as its
     * cause.
     */
    private Response handleChecked(Callable<Response> action, String errorMessage) {
        return aiExceptionHandler.handleException(() -> {
            try {
                return action.call();
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }, errorMessage);
    }

    private String resolveCurrentUserName(HttpServletRequest request) {
        return DecisionServiceUtils.getUserNameFromRequest(request);
    }

    /**
     * This can throw, which is why it is only called inside handleChecked lambdas.
     */
    private String resolveCurrentUserId(HttpServletRequest request) throws Exception {
        return getDecisionUserServiceProvider().getCurrentUserId(request);
    }

    private DecisionUserServiceProvider<?, ?, ?> getDecisionUserServiceProvider() {
        return DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
    }

    /**
     * Copies identity, contact, enabled flag and password into the platform UserBean that the
     * create reminder expects.
     */
    private UserBean toRemindUserBean(DoraUserDTO userDTO) {
        UserBean userBean = new UserBean();
        userBean.setId(userDTO.getId());
        userBean.setUsername(userDTO.getUsername());
        userBean.setRealName(userDTO.getRealName());
        userBean.setEmail(userDTO.getEmail());
        userBean.setMobile(userDTO.getMobile());
        userBean.setEnable(userDTO.isEnabled());
        userBean.setPassword(userDTO.getPassword());
        return userBean;
    }

    /**
     * Only the ID and password are set; every other field keeps UserBean's default.
     */
    private UserBean toRemindPasswordUserBean(String userId, String password) {
        UserBean userBean = new UserBean();
        userBean.setId(userId);
        userBean.setPassword(password);
        return userBean;
    }
}
