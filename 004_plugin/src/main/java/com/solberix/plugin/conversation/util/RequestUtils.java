package com.solberix.plugin.conversation.util;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.exception.AISuperAdminSupportException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for servlet handlers: reading the body, requiring the chatSessionId header, converting
 * objects to fastjson JSON, looking up users and gating monitoring on super-admin rights.
 */
public class RequestUtils {
    public static String getRequestBody(HttpServletRequest request) {
        try {
            // Lines are rejoined with the platform line separator, so the original line endings
            // and any trailing newline are not kept. On any error an empty string is returned,
            // which callers cannot tell apart from an empty body.
            return request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getRequestBody error", e);
            return "";
        }
    }

    @NotNull
    public static String getChatSessionId(HttpServletRequest request) {
        String chatSessionId = request.getHeader("chatSessionId");
        // A missing or empty header throws AISessionNotExistException, so the returned value is
        // never empty.
        if (StringUtils.isEmpty(chatSessionId)) {
            throw new AISessionNotExistException(chatSessionId);
        }
        return chatSessionId;
    }

    public static JSONObject toJSON(Object object) {
        try {
            // Serializes with the shared Jackson mapper first, so Jackson settings decide the JSON
            // field names, then reparses the text with fastjson2.
            return JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static User getUser(String userName) {
        try {
            return UserService.getInstance().getUserByUserName(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static void aiMonitorSuperUserCheck(UserAuthority userAuthority) {
        // The check applies only when the ai.monitor.superuser system property is exactly true.
        if (StringUtils.equals(System.getProperty("ai.monitor.superuser"), "true")
                && !UserAuthorityUtil.isAdmin(userAuthority)) {
            throw new AISuperAdminSupportException("only support supper admin");
        }
    }
}
