/*
 * Fetches Teams users for one tenant by posting the tenant and app credentials as JSON to the
 * FineAI service's /im/users/teams endpoint and turning the reply into an ImTeamsUsersResultDTO.
 * getUsers validates the request, builds the URL from the configured FineAI base and the body from
 * the request fields, and sends the body through a TeamsHttpExecutor. parseResponse then reads the
 * users list, the total and the channel type, normalizing each user entry. Bad input, HTTP 400/404
 * and error bodies become IllegalArgumentException; other HTTP statuses, transport errors and
 * other unexpected failures become IllegalStateException. Where the reply body carries a message,
 * that message is used.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.im.service.dto.ImTeamsExternalUserDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.web.client.HttpStatusCodeException;
import com.fr.third.springframework.web.client.ResourceAccessException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于 FineAI 配置的默认 Teams 用户查询客户端。
 */
@AutoBind
public class FineImTeamsUserClient implements ImTeamsUserClient {

    /**
     * Supplies the FineAI base URL, which is queried on every getUsers call rather than cached
     * here.
     */
    private final FineAIConfig fineAIConfig;
    /**
     * Performs the POST; getUsers only needs it to return the response body as a string.
     */
    private final TeamsHttpExecutor httpExecutor;

    /**
     * Binds the shared FineAI config instance and the executor backed by HttpRequestUtil.
     */
    public FineImTeamsUserClient() {
        this(FineAIConfigImpl.getInstance(), new DefaultTeamsHttpExecutor());
    }

    /**
     * Package-private, so code in this package can supply its own config and executor; neither
     * argument is null-checked.
     */
    FineImTeamsUserClient(FineAIConfig fineAIConfig, TeamsHttpExecutor httpExecutor) {
        this.fineAIConfig = fineAIConfig;
        this.httpExecutor = httpExecutor;
    }

    @Override
    public ImTeamsUsersResultDTO getUsers(ImTeamsUsersRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("Teams users request can not be null");
        }
        // These checks run before the try block, so their IllegalArgumentException reaches the
        // caller unlogged and unwrapped; each value is trimmed on the way through.
        String tenantId = requireText(request.getTenantId(), "tenantId can not be blank");
        String appId = requireText(request.getAppId(), "appId can not be blank");
        String appSecret = requireText(request.getAppSecret(), "appSecret can not be blank");
        // pageSize defaults to 100 only when absent, and zero or negative values are passed on
        // unchanged. Each include flag is true only for an explicit Boolean.TRUE, so null means
        // false.
        int pageSize = request.getPageSize() == null ? 100 : request.getPageSize().intValue();
        boolean includeDisabled = Boolean.TRUE.equals(request.getIncludeDisabled());
        boolean includeGuests = Boolean.TRUE.equals(request.getIncludeGuests());

        // Also built outside the try, so a blank FineAI URL surfaces directly as
        // IllegalArgumentException.
        String url = buildTeamsUsersUrl();
        String requestBody = buildRequestBody(tenantId, appId, appSecret, pageSize, includeDisabled, includeGuests);
        try {
            JSONObject jsonObject = JSON.parseObject(httpExecutor.post(url, requestBody));
            TeamsUsersResponse response = parseResponse(jsonObject);
            FineLoggerFactory.getLogger().info("Teams users fetched, tenantId={}, total={}", tenantId, response.getTotal());
            return ImTeamsUsersResultDTO.builder()
                    .channelType(response.getChannelType())
                    .total(response.getTotal())
                    .users(response.getUsers())
                    .build();
        } catch (HttpStatusCodeException e) {
            // The body is parsed for a message before the status is checked, so both branches
            // carry the server's own text when one exists.
            String message = resolveErrorMessage(e.getResponseBodyAsString());
            // 400 and 404 are treated as caller errors; every other status becomes
            // IllegalStateException.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("Teams users request rejected, tenantId={}, status={}",
                        tenantId, e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("Teams users request failed, tenantId={}, status={}",
                    tenantId, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            // Every ResourceAccessException is logged and reported as a timeout, whatever its
            // cause.
            FineLoggerFactory.getLogger().error("Teams users request timeout, tenantId={}", tenantId, e);
            throw new IllegalStateException("Teams users request timeout", e);
        } catch (IllegalArgumentException e) {
            // Rethrown as is, so the general Exception handler below does not wrap the exceptions
            // that parseResponse raises on purpose.
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unparsable body, is logged and wrapped in
            // IllegalStateException.
            FineLoggerFactory.getLogger().error("Teams users request failed, tenantId={}", tenantId, e);
            throw new IllegalStateException("Teams users request failed", e);
        }
    }

    /**
     * Example: a configured base of .../api/v1 becomes .../api/im/users/teams, while a base
     * without /v1 just gets the path appended.
     */
    private String buildTeamsUsersUrl() {
        return stripV1Suffix(fineAIConfig.getLanguageNeutralFineAIUrl()) + "/im/users/teams";
    }

    private String buildRequestBody(String tenantId,
                                    String appId,
                                    String appSecret,
                                    int pageSize,
                                    boolean includeDisabled,
                                    boolean includeGuests) {
        // LinkedHashMap keeps the JSON keys in insertion order; the app secret is sent inside the
        // body itself.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tenantId", tenantId);
        payload.put("appId", appId);
        payload.put("appSecret", appSecret);
        payload.put("pageSize", pageSize);
        payload.put("includeDisabled", includeDisabled);
        payload.put("includeGuests", includeGuests);
        return JSON.toJSONString(payload);
    }

    private TeamsUsersResponse parseResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalStateException("Teams users response is empty");
        }
        // An error marker inside a reply that parsed successfully is turned into
        // IllegalArgumentException carrying the best message found.
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveErrorMessage(jsonObject));
        }

        JSONObject data = jsonObject.getJSONObject("data");
        // When a data object is present it holds the payload; otherwise users, total and
        // channelType are read from the top level.
        JSONObject payload = data == null ? jsonObject : data;
        List<ImTeamsExternalUserDTO> users = new ArrayList<>();
        JSONArray userArray = payload.getJSONArray("users");
        if (userArray != null) {
            for (int index = 0; index < userArray.size(); index++) {
                JSONObject user = userArray.getJSONObject(index);
                ImTeamsExternalUserDTO normalizedUser = normalizeUser(user);
                // Entries that are null or have no usable identity are skipped, so users can be
                // shorter than the array.
                if (normalizedUser != null) {
                    users.add(normalizedUser);
                }
            }
        }

        Integer total = payload.getInteger("total");
        // Falls back to the number of users kept: three entries, one lacking both externalIdentity
        // and id, and no total give a total of 2.
        if (total == null) {
            total = users.size();
        }
        String channelType = normalizeText(payload.getString("channelType"));
        // A missing or blank channelType defaults to TEAMS.
        if (isBlank(channelType)) {
            channelType = "TEAMS";
        }
        return new TeamsUsersResponse(channelType, total, users);
    }

    private ImTeamsExternalUserDTO normalizeUser(JSONObject user) {
        if (user == null) {
            return null;
        }
        String externalIdentity = normalizeText(user.getString("externalIdentity"));
        // externalIdentity wins, and id is used only when externalIdentity is absent or
        // whitespace. Text fields are trimmed, so a whitespace value becomes an empty string, not
        // null.
        if (isBlank(externalIdentity)) {
            externalIdentity = normalizeText(user.getString("id"));
        }
        if (isBlank(externalIdentity)) {
            return null;
        }
        // raw keeps the whole entry as a Map, including fields not mapped to their own properties.
        return ImTeamsExternalUserDTO.builder()
                .externalIdentity(externalIdentity)
                .identitySource(normalizeText(user.getString("identitySource")))
                .userPrincipalName(normalizeText(user.getString("userPrincipalName")))
                .mail(normalizeText(user.getString("mail")))
                .mobilePhone(normalizeText(user.getString("mobilePhone")))
                .displayName(normalizeText(user.getString("displayName")))
                .givenName(normalizeText(user.getString("givenName")))
                .surname(normalizeText(user.getString("surname")))
                .accountEnabled(user.getBoolean("accountEnabled"))
                .userType(normalizeText(user.getString("userType")))
                .raw(user.toJavaObject(Map.class))
                .build();
    }

    private boolean isErrorResponse(JSONObject jsonObject) {
        String status = normalizeText(jsonObject.getString("status"));
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        // A status of error in any letter case marks an error; otherwise any non-blank statusCode
        // other than "0000" does. A body with neither, such as {"users":[]}, is not an error.
        if ("error".equalsIgnoreCase(status)) {
            return true;
        }
        return !isBlank(statusCode) && !"0000".equals(statusCode);
    }

    private String resolveErrorMessage(String responseBody) {
        // A blank body, or one that fails to parse, yields the generic message; the parse failure
        // is logged rather than thrown, so the original HTTP exception still propagates.
        if (isBlank(responseBody)) {
            return "Teams users request failed";
        }
        try {
            return resolveErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse Teams users error response failed", e);
            return "Teams users request failed";
        }
    }

    private String resolveErrorMessage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "Teams users request failed";
        }
        // Lookup order is errorMsg, message, data.message, then statusCode, and blank values are
        // skipped; e.g. {"statusCode":"E1"} alone gives "Teams users request failed,
        // statusCode=E1".
        String errorMsg = normalizeText(jsonObject.getString("errorMsg"));
        if (!isBlank(errorMsg)) {
            return errorMsg;
        }
        String message = normalizeText(jsonObject.getString("message"));
        if (!isBlank(message)) {
            return message;
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            String dataMessage = normalizeText(data.getString("message"));
            if (!isBlank(dataMessage)) {
                return dataMessage;
            }
        }
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        if (!isBlank(statusCode)) {
            return "Teams users request failed, statusCode=" + statusCode;
        }
        return "Teams users request failed";
    }

    private String stripV1Suffix(String url) {
        String normalizedUrl = requireText(url, "FineAI url can not be blank");
        // Removes exactly the trailing three characters /v1; a URL ending in /v1/ is left
        // unchanged.
        if (normalizedUrl.endsWith("/v1")) {
            return normalizedUrl.substring(0, normalizedUrl.length() - 3);
        }
        return normalizedUrl;
    }

    private String requireText(String value, String message) {
        // Null or whitespace-only input throws with the given message; anything else is returned
        // trimmed.
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private String normalizeText(String value) {
        // Trims but keeps null as null, unlike requireText, which rejects blanks.
        return value == null ? null : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Receives the full URL and JSON body and returns the response body text; getUsers maps the
     * HttpStatusCodeException and ResourceAccessException thrown from here.
     */
    interface TeamsHttpExecutor {
        String post(String url, String requestBody);
    }

    static class DefaultTeamsHttpExecutor implements TeamsHttpExecutor {

        @Override
        public String post(String url, String requestBody) {
            // Any exception from HttpRequestUtil.post goes straight to the handlers in getUsers.
            return HttpRequestUtil.post(url, requestBody);
        }
    }

    /**
     * Immutable holder that passes the parsed values from parseResponse to getUsers; the Integer
     * total is unboxed into an int when it is constructed.
     */
    private static class TeamsUsersResponse {
        private final String channelType;
        private final int total;
        private final List<ImTeamsExternalUserDTO> users;

        private TeamsUsersResponse(String channelType, int total, List<ImTeamsExternalUserDTO> users) {
            this.channelType = channelType;
            this.total = total;
            this.users = users;
        }

        private String getChannelType() {
            return channelType;
        }

        private int getTotal() {
            return total;
        }

        private List<ImTeamsExternalUserDTO> getUsers() {
            return users;
        }
    }
}
