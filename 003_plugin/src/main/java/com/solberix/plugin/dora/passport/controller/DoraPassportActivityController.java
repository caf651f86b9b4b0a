/*
 * Exposes REST endpoints under /dora/config/passport/activity for four jobs: reading and replacing
 * the activity settings, reporting whether the activity is open, and letting the current user
 * redeem the invite code. Every handler runs inside the shared ExceptionHandler and reads the two
 * config singletons afresh on each request. The upgrade path checks, in order, that passport is
 * enabled, that the activity is fully configured, that now lies in the half-open start-to-end
 * window, and that the trimmed invite code matches. Only then does it move the caller from agent
 * user to agent developer, and each refusal returns 403 with its own error code.
 */
package com.solberix.plugin.dora.passport.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.passport.config.DoraPassportActivityConfig;
import com.solberix.plugin.dora.passport.config.DoraPassportConfig;
import com.solberix.plugin.dora.passport.controller.request.DoraPassportActivityConfigUpdateRequest;
import com.solberix.plugin.dora.passport.controller.request.DoraPassportActivityUpgradeRequest;
import com.solberix.plugin.dora.passport.service.dto.DoraPassportActivityConfigDTO;
import com.solberix.plugin.dora.passport.service.dto.DoraPassportActivityDTO;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/passport/activity")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission(DoraPermissionCode.USER_MANAGE_DELETE)
public class DoraPassportActivityController {

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final DoraUserService userService = ConversationContext.getBean(DoraUserService.class);

    /**
     * Used only to build the clock. Clock.instant() gives the same moment whatever the zone, so
     * the stored epoch milliseconds are compared as absolute instants.
     */
    private static final ZoneId BEIJING_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * Each code is passed as the second argument of Response.error, one per reason the upgrade is
     * refused.
     */
    private static final String PASSPORT_DISABLED_ERROR_CODE = "passport-disabled";
    private static final String EVENT_NOT_CONFIGURED_ERROR_CODE = "event-not-configured";
    private static final String EVENT_NOT_STARTED_ERROR_CODE = "event-not-started";
    private static final String EVENT_ENDED_ERROR_CODE = "event-ended";
    private static final String INVITE_CODE_INVALID_ERROR_CODE = "invite-code-invalid";

    @GetMapping
    public Response getConfig(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            DoraPassportActivityConfig config = DoraPassportActivityConfig.getInstance();
            return Response.ok(DoraPassportActivityConfigDTO.builder()
                    .eventName(config.getEventName())
                    .eventStartTime(config.getEventStartTime())
                    .eventEndTime(config.getEventEndTime())
                    .eventInviteCode(config.getEventInviteCode())
                    .build());
        }, "get dora passport activity config error");
    }

    @PostMapping
    public Response updateConfig(HttpServletRequest request, @RequestBody DoraPassportActivityConfigUpdateRequest updateRequest) {
        return aiExceptionHandler.handleException(() -> {
            DoraPassportActivityConfig config = DoraPassportActivityConfig.getInstance();
            config.update(updateRequest.toConfigDTO());
            return Response.success();
        }, "update dora passport activity config error");
    }

    @GetMapping("/info")
    @DoraPermission
    public Response getActivity(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            DoraPassportActivityConfig config = DoraPassportActivityConfig.getInstance();
            return Response.ok(DoraPassportActivityDTO.builder()
                    .enabled(DoraPassportConfig.getInstance().getEnable())
                    .active(isActivityActive(config))
                    .eventName(config.getEventName())
                    .eventStartTime(config.getEventStartTime())
                    .eventEndTime(config.getEventEndTime())
                    .build());
        }, "get dora passport activity error");
    }

    @PostMapping("/upgrade")
    @DoraPermission
    public Response promoteCurrentUserToDeveloper(HttpServletRequest request, @RequestBody DoraPassportActivityUpgradeRequest upgradeRequest) {
        return aiExceptionHandler.handleException(() -> {
            DoraPassportActivityConfig config = DoraPassportActivityConfig.getInstance();
            // The order of these checks decides which error code the client gets when several
            // conditions fail at once.
            if (!DoraPassportConfig.getInstance().getEnable()) {
                return Response.error(403, PASSPORT_DISABLED_ERROR_CODE, "passport activity disabled.");
            }
            if (!isActivityConfigured(config)) {
                return Response.error(403, EVENT_NOT_CONFIGURED_ERROR_CODE, "passport activity not configured.");
            }

            Instant now = Clock.system(BEIJING_ZONE).instant();
            // Example with start 1000 and end 2000: now 999 gets event-not-started, now 1000
            // passes, and now 2000 gets event-ended. The window therefore includes its start and
            // excludes its end.
            if (now.isBefore(Instant.ofEpochMilli(config.getEventStartTime()))) {
                return Response.error(403, EVENT_NOT_STARTED_ERROR_CODE, "passport activity not started.");
            }
            if (!now.isBefore(Instant.ofEpochMilli(config.getEventEndTime()))) {
                return Response.error(403, EVENT_ENDED_ERROR_CODE, "passport activity ended.");
            }

            // Both sides are trimmed, so surrounding spaces in the request or the stored code do
            // not matter. The comparison stays case-sensitive.
            String inviteCode = trimToEmpty(upgradeRequest.getInviteCode());
            if (!trimToEmpty(config.getEventInviteCode()).equals(inviteCode)) {
                return Response.error(403, INVITE_CODE_INVALID_ERROR_CODE, "passport activity invite code invalid.");
            }

            // The user id comes from the request itself, so the caller can only promote their own
            // account.
            String currentUserId = UserAuthorityUtil.constructUser(request).getUserId();
            try {
                // Reassigns the caller from the agent user type to the agent developer type. Any
                // exception is wrapped unchecked so the lambda can rethrow it to the
                // ExceptionHandler.
                userService.batchAssignUserType(
                        DoraLicensedUserType.AGENT_USER.getUserType(),
                        DoraLicensedUserType.AGENT_DEVELOPER.getUserType(),
                        Collections.singletonList(currentUserId));
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
            return Response.success();
        }, "promote current user to developer error");
    }

    /**
     * True only when the name and invite code are non-blank after trimming and both times are
     * positive with end after start. The default -1 times fail, and start 1000 with end 1000 fails
     * the last test.
     */
    private boolean isActivityConfigured(DoraPassportActivityConfig config) {
        return trimToEmpty(config.getEventName()).length() > 0
                && trimToEmpty(config.getEventInviteCode()).length() > 0
                && config.getEventStartTime() > 0
                && config.getEventEndTime() > 0
                && config.getEventEndTime() > config.getEventStartTime();
    }

    /**
     * Applies the same switch, configuration and window tests as the upgrade endpoint, without the
     * invite code, and returns a flag instead of an error.
     */
    private boolean isActivityActive(DoraPassportActivityConfig config) {
        if (!DoraPassportConfig.getInstance().getEnable() || !isActivityConfigured(config)) {
            return false;
        }
        Instant now = Clock.system(BEIJING_ZONE).instant();
        Instant startTime = Instant.ofEpochMilli(config.getEventStartTime());
        Instant endTime = Instant.ofEpochMilli(config.getEventEndTime());
        return !now.isBefore(startTime) && now.isBefore(endTime);
    }

    private String trimToEmpty(String value) {
        // Maps null to "" so the length and equals checks never meet null.
        return value == null ? "" : value.trim();
    }
}
