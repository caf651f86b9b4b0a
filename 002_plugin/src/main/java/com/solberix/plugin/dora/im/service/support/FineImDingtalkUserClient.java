/*
 * Fetches the DingTalk users visible to an app. It exchanges the client credentials for an access
 * token, walks the department tree breadth-first from the root department, then pages through each
 * department's members and merges them by user id into a result map. Every HTTP call goes through
 * executeDingtalkPost, which hands the request to a pluggable executor and turns server errors and
 * connection failures into IM-specific exceptions. The steps must run in order: token, then
 * departments, then users, because the later URLs carry the token. testConnection runs only the
 * token step.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.dora.im.exception.ImDingtalkAppUnavailableException;
import com.solberix.plugin.dora.im.exception.ImDingtalkConnectionFailedException;
import com.solberix.plugin.dora.im.exception.ImDingtalkCredentialInvalidException;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.client.HttpServerErrorException;
import com.fr.third.springframework.web.client.ResourceAccessException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dingtalk visible user fetcher backed by Dingtalk organization open APIs.
 */
@AutoBind
public class FineImDingtalkUserClient implements ImDingtalkUserClient {

    /**
     * Starting point of the department walk. It is always in the returned id list, even when the
     * listsub call returns no children.
     */
    private static final long ROOT_DEPARTMENT_ID = 1L;
    /**
     * Sent as the page "size" for user listing. It is also the step used to advance the cursor
     * when a page reports more results but gives no next_cursor.
     */
    private static final int USER_PAGE_SIZE = 100;

    /**
     * Every DingTalk POST goes through this executor, so replacing it swaps the transport without
     * touching the request logic.
     */
    private final DingtalkHttpExecutor httpExecutor;
    private final FineImPlatformBaseUrlResolver baseUrlResolver;

    /**
     * Default wiring: posts via HttpRequestUtil and builds base URLs from a fresh resolver.
     */
    public FineImDingtalkUserClient() {
        this(new DefaultDingtalkHttpExecutor(), new FineImPlatformBaseUrlResolver());
    }

    /**
     * Package-private constructors let callers in the same package inject the executor and,
     * optionally, the resolver.
     */
    FineImDingtalkUserClient(DingtalkHttpExecutor httpExecutor) {
        this(httpExecutor, new FineImPlatformBaseUrlResolver());
    }

    FineImDingtalkUserClient(DingtalkHttpExecutor httpExecutor, FineImPlatformBaseUrlResolver baseUrlResolver) {
        this.httpExecutor = httpExecutor;
        this.baseUrlResolver = baseUrlResolver;
    }

    /**
     * Fails fast on a null request or a blank credential. Each credential is trimmed before use.
     * Any API failure is thrown as an exception, so a returned DTO always carries the fixed
     * success status and code.
     */
    @Override
    public ImDingtalkUsersResultDTO getUsers(ImDingtalkUsersRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("Dingtalk users request can not be null");
        }

        String corpId = requireText(request.getCorpId(), "corpId can not be blank");
        String clientId = requireText(request.getClientId(), "clientId can not be blank");
        String clientSecret = requireText(request.getClientSecret(), "clientSecret can not be blank");
        // One token is fetched per call and reused for every department and user request below.
        String accessToken = requestAccessToken(corpId, clientId, clientSecret);
        List<Long> departmentIds = queryVisibleDepartmentIds(accessToken);
        List<Map<String, Object>> users = queryVisibleUsers(accessToken, departmentIds);
        FineLoggerFactory.getLogger().info("Dingtalk visible users fetched, corpId={}, total={}", corpId, users.size());
        return ImDingtalkUsersResultDTO.builder()
                .status("success")
                .statusCode("0000")
                .data(buildUsersResult(corpId, users))
                .build();
    }

    @Override
    public void testConnection(String corpId, String clientId, String clientSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedClientId = requireText(clientId, "clientId can not be blank");
        String normalizedClientSecret = requireText(clientSecret, "clientSecret can not be blank");
        requestAccessToken(normalizedCorpId, normalizedClientId, normalizedClientSecret);
        FineLoggerFactory.getLogger()
                .info("Dingtalk app integration tested, corpId={}, clientId={}", normalizedCorpId, normalizedClientId);
    }

    /**
     * An empty or null response body parses to null and skips the errcode check. It then ends in
     * the blank-token IllegalStateException rather than the credential exception.
     */
    private String requestAccessToken(String corpId, String clientId, String clientSecret) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("client_id", clientId);
        payload.put("client_secret", clientSecret);
        payload.put("grant_type", "client_credentials");

        JSONObject jsonObject = JSON.parseObject(
                executeDingtalkPost(buildAccessTokenUrl(corpId), JSON.toJSONString(payload), createJsonHeaders()));
        validateAccessTokenResponse(jsonObject);

        // The token is trimmed. A response with no access_token field is treated the same as an
        // empty token.
        String accessToken = normalizeText(jsonObject == null ? null : jsonObject.getString("access_token"));
        if (isBlank(accessToken)) {
            FineLoggerFactory.getLogger()
                    .error("Fetch Dingtalk access token failed, corpId={}, clientId={}", corpId, clientId);
            throw new IllegalStateException("Dingtalk access token is empty");
        }
        return accessToken;
    }

    /**
     * Breadth-first walk with one POST per department. The set both removes duplicates and keeps
     * discovery order, and because add() returns false for a known id, no department is queued
     * twice, even if the API lists it under two parents. Example: root 1 returns children [2, 3]
     * and 2 returns [4], so the result is [1, 2, 3, 4].
     */
    private List<Long> queryVisibleDepartmentIds(String accessToken) {
        Set<Long> departmentIds = new LinkedHashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        departmentIds.add(ROOT_DEPARTMENT_ID);
        queue.add(ROOT_DEPARTMENT_ID);

        while (!queue.isEmpty()) {
            Long departmentId = queue.removeFirst();
            JSONObject jsonObject = JSON.parseObject(executeDingtalkPost(
                    buildDepartmentUrl(accessToken),
                    buildDepartmentRequestBody(departmentId),
                    createJsonHeaders()));
            validateDingtalkResponse(jsonObject, "Fetch Dingtalk departments failed");

            // A missing result array is treated as having no sub-departments.
            JSONArray result = jsonObject == null ? null : jsonObject.getJSONArray("result");
            if (result == null) {
                continue;
            }
            for (int index = 0; index < result.size(); index++) {
                JSONObject department = result.getJSONObject(index);
                if (department == null) {
                    continue;
                }
                Long childDepartmentId = department.getLong("dept_id");
                if (childDepartmentId != null && departmentIds.add(childDepartmentId)) {
                    queue.add(childDepartmentId);
                }
            }
        }
        return new ArrayList<>(departmentIds);
    }

    /**
     * Departments are visited in walk order. Only the first record seen for a user id is kept, so
     * a user in departments 2 and 4 keeps the copy fetched from 2.
     */
    private List<Map<String, Object>> queryVisibleUsers(String accessToken, List<Long> departmentIds) {
        Map<String, Map<String, Object>> distinctUsers = new LinkedHashMap<>();
        for (Long departmentId : departmentIds) {
            if (departmentId == null) {
                continue;
            }
            queryDepartmentUsers(accessToken, departmentId, distinctUsers);
        }
        return new ArrayList<>(distinctUsers.values());
    }

    /**
     * Cursor pagination for one department, adding into the shared map. A response without a
     * result object ends paging for this department without an error.
     */
    private void queryDepartmentUsers(String accessToken, long departmentId, Map<String, Map<String, Object>> distinctUsers) {
        long cursor = 0L;
        boolean hasMore = true;
        while (hasMore) {
            JSONObject jsonObject = JSON.parseObject(executeDingtalkPost(
                    buildUserListUrl(accessToken),
                    buildUserListRequestBody(departmentId, cursor),
                    createJsonHeaders()));
            validateDingtalkResponse(jsonObject, "Fetch Dingtalk users failed");

            JSONObject result = jsonObject == null ? null : jsonObject.getJSONObject("result");
            if (result == null) {
                return;
            }

            List<JSONObject> userList = result.getList("list", JSONObject.class);
            if (userList != null) {
                for (JSONObject user : userList) {
                    Map<String, Object> normalizedUser = normalizeUser(user);
                    // The user id comes from the normalized map, so it is already trimmed. Users
                    // with no usable userid are dropped.
                    Object userIdValue = normalizedUser.get("userid");
                    String userId = userIdValue == null ? null : normalizeText(String.valueOf(userIdValue));
                    if (isBlank(userId) || distinctUsers.containsKey(userId)) {
                        continue;
                    }
                    distinctUsers.put(userId, normalizedUser);
                }
            }

            // Paging continues only on an explicit true. A missing or false has_more ends the
            // loop.
            hasMore = Boolean.TRUE.equals(result.getBoolean("has_more"));
            if (hasMore) {
                // The server cursor is preferred. Without it the offset grows by the page size: 0,
                // then 100, then 200.
                Long nextCursor = result.getLong("next_cursor");
                if (nextCursor == null) {
                    cursor += USER_PAGE_SIZE;
                } else {
                    cursor = nextCursor;
                }
            }
        }
    }

    /**
     * channelType is fixed, and total always equals the size of the users list.
     */
    private Map<String, Object> buildUsersResult(String corpId, List<Map<String, Object>> users) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("channelType", "DINGTALK");
        result.put("corpId", corpId);
        result.put("total", users.size());
        result.put("users", users);
        return result;
    }

    /**
     * Copies only userid, unionid, name, mobile and a non-empty dept_id_list. Blank values are
     * left out, so any key may be absent. A null user yields an empty map, which the caller then
     * skips for lacking a userid.
     */
    private Map<String, Object> normalizeUser(JSONObject user) {
        Map<String, Object> normalizedUser = new LinkedHashMap<>();
        if (user == null) {
            return normalizedUser;
        }

        putIfNotBlank(normalizedUser, "userid", user.getString("userid"));
        putIfNotBlank(normalizedUser, "unionid", user.getString("unionid"));
        putIfNotBlank(normalizedUser, "name", user.getString("name"));
        putIfNotBlank(normalizedUser, "mobile", user.getString("mobile"));
        List<Long> deptIdList = user.getList("dept_id_list", Long.class);
        if (deptIdList != null && !deptIdList.isEmpty()) {
            normalizedUser.put("dept_id_list", new ArrayList<Long>(deptIdList));
        }
        return normalizedUser;
    }

    /**
     * The access token goes in the query string, which is why connection-failure logging masks it.
     */
    private String buildDepartmentUrl(String accessToken) {
        return baseUrlResolver.resolve().getDingtalkOapiBaseUrl()
                + "/topapi/v2/department/listsub?access_token=" + accessToken;
    }

    /**
     * The token endpoint uses a different base URL from the topapi calls, and the corpId is
     * inserted into the path unescaped.
     */
    private String buildAccessTokenUrl(String corpId) {
        return baseUrlResolver.resolve().getDingtalkOpenApiBaseUrl()
                + "/v1.0/oauth2/" + corpId + "/token";
    }

    private String buildUserListUrl(String accessToken) {
        return baseUrlResolver.resolve().getDingtalkOapiBaseUrl()
                + "/topapi/v2/user/list?access_token=" + accessToken;
    }

    /**
     * The department id is serialized as a JSON number under dept_id.
     */
    private String buildDepartmentRequestBody(long departmentId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("dept_id", departmentId);
        return JSON.toJSONString(payload);
    }

    /**
     * Every page repeats the department id and size; only the cursor changes between calls.
     */
    private String buildUserListRequestBody(long departmentId, long cursor) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("dept_id", departmentId);
        payload.put("cursor", cursor);
        payload.put("size", USER_PAGE_SIZE);
        payload.put("contain_access_limit", Boolean.TRUE);
        return JSON.toJSONString(payload);
    }

    /**
     * Translates two transport failures. HttpServerErrorException becomes an app-unavailable error
     * and is logged at info with its status and body. ResourceAccessException becomes a
     * connection-failed error, logged with the token masked in both the URL and the message. Any
     * other exception propagates unchanged.
     */
    private String executeDingtalkPost(String url, String requestBody, HttpHeaders headers) {
        try {
            return httpExecutor.post(url, requestBody, headers);
        } catch (HttpServerErrorException e) {
            FineLoggerFactory.getLogger()
                    .info("Dingtalk api request rejected, statusCode={}, responseBody={}",
                            e.getStatusCode().value(),
                            normalizeText(e.getResponseBodyAsString()));
            throw new ImDingtalkAppUnavailableException();
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger()
                    .error("Dingtalk api connection failed, url={}, error={}",
                            maskAccessTokenInUrl(url),
                            maskAccessTokenInUrl(e.getMessage()));
            throw new ImDingtalkConnectionFailedException();
        }
    }

    /**
     * Masks only the first access_token value. Example: "...access_token=abcdefghijk&x=1" becomes
     * "...access_token=abcd******hijk&x=1". A token of eight characters or fewer becomes "******".
     * Null, a missing parameter, or an empty value returns the input unchanged.
     */
    static String maskAccessTokenInUrl(String url) {
        String parameterName = "access_token=";
        int parameterIndex = url == null ? -1 : url.indexOf(parameterName);
        if (parameterIndex < 0) {
            return url;
        }
        int tokenStart = parameterIndex + parameterName.length();
        int tokenEnd = tokenStart;
        // The scan stops at '&' or a log delimiter, so text after the token in an exception
        // message survives.
        while (tokenEnd < url.length()
                && url.charAt(tokenEnd) != '&'
                && !isTokenLogDelimiter(url.charAt(tokenEnd))) {
            tokenEnd++;
        }
        String token = url.substring(tokenStart, tokenEnd);
        if (token.isEmpty()) {
            return url;
        }
        String maskedToken = token.length() <= 8
                ? "******"
                : token.substring(0, 4) + "******" + token.substring(token.length() - 4);
        return url.substring(0, tokenStart) + maskedToken + url.substring(tokenEnd);
    }

    /**
     * Quotes, closing brackets and whitespace end the token when it appears inside a quoted or
     * bracketed exception message rather than a bare URL.
     */
    private static boolean isTokenLogDelimiter(char character) {
        return character == '"'
                || character == '\''
                || character == ')'
                || character == ']'
                || Character.isWhitespace(character);
    }

    /**
     * A new header object is built for each request, so nothing is shared between calls.
     */
    private HttpHeaders createJsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * A null body or a missing or zero errcode counts as success. Otherwise errmsg, trimmed,
     * becomes the message, with the caller's default used when it is blank.
     */
    private void validateDingtalkResponse(JSONObject jsonObject, String defaultMessage) {
        if (jsonObject == null) {
            return;
        }
        Integer errcode = jsonObject.getInteger("errcode");
        if (errcode == null || errcode == 0) {
            return;
        }
        String message = normalizeText(jsonObject.getString("errmsg"));
        if (isBlank(message)) {
            message = defaultMessage;
        }
        throw new IllegalStateException(message);
    }

    /**
     * Same errcode rule as validateDingtalkResponse. Here a rejection is logged and reported as
     * invalid credentials instead of an IllegalStateException carrying the API message.
     */
    private void validateAccessTokenResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        Integer errcode = jsonObject.getInteger("errcode");
        if (errcode == null || errcode == 0) {
            return;
        }
        FineLoggerFactory.getLogger()
                .info("Dingtalk access token request rejected, errcode={}, errmsg={}",
                        errcode,
                        normalizeText(jsonObject.getString("errmsg")));
        throw new ImDingtalkCredentialInvalidException();
    }

    /**
     * Returns the trimmed value, so callers use the normalized text.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Trims but keeps null; blank handling is left to the caller.
     */
    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    private void putIfNotBlank(Map<String, Object> target, String key, String value) {
        String normalizedValue = normalizeText(value);
        if (!isBlank(normalizedValue)) {
            target.put(key, normalizedValue);
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Transport used for all DingTalk POSTs. It returns the raw response body for JSON parsing.
     */
    interface DingtalkHttpExecutor {
        String post(String url, String requestBody, HttpHeaders headers);
    }

    /**
     * Production transport that delegates directly to HttpRequestUtil.
     */
    static class DefaultDingtalkHttpExecutor implements DingtalkHttpExecutor {
        @Override
        public String post(String url, String requestBody, HttpHeaders headers) {
            return HttpRequestUtil.post(url, requestBody, headers);
        }
    }
}
