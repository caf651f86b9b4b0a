/*
 * Helpers for servlet request handling: reading the body, requiring the chatSessionId header,
 * converting objects to fastjson form, loading a user by name, and an optional admin-only gate for
 * monitoring.
 */
package com.solberix.plugin.conversation.util;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.conversation.exception.AISuperAdminSupportException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class RequestUtils {

    /**
     * 通过HttpServletRequest获取请求体
     */
    public static String getRequestBody(HttpServletRequest request) {
        // All body lines are joined with the platform line separator; any failure, such as the
        // reader being unavailable, is logged and yields an empty string.
        try {
            return request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getRequestBody error", e);
        }

        return "";
    }



    /**
     * 从请求头中获取 chatSessionId
     */
    @NotNull
    public static String getChatSessionId(HttpServletRequest request) {
        String chatSessionId = request.getHeader("chatSessionId");
        // A missing or empty header fails fast with the session-not-exist exception, so callers
        // always get a non-empty id.
        if (StringUtils.isEmpty(chatSessionId)) {
            throw new AISessionNotExistException(chatSessionId);
        }

        return chatSessionId;
    }

    public static JSONObject toJSON(Object object) {
        try {
            // The object is serialized with the shared Jackson mapper and reparsed with fastjson,
            // so Jackson's naming and inclusion rules decide the resulting keys.
            return JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static User getUser(String userName) {
        try {
            // Any lookup failure, checked or not, is rethrown unchecked with the cause kept.
            return UserService.getInstance().getUserByUserName(userName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static void aiMonitorSuperUserCheck(UserAuthority userAuthority) {
        // The admin check runs only when the system property is exactly "true"; otherwise every
        // caller passes.
        if (StringUtils.equals(System.getProperty("ai.monitor.superuser"), "true")) {
            if (!UserAuthorityUtil.isAdmin(userAuthority)) {
                throw new AISuperAdminSupportException("only support supper admin");
            }
        }
    }



}
