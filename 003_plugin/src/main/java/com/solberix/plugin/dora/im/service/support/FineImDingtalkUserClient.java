/*
 * Fetches the users visible to a Dingtalk app and checks the app's credentials. getUsers trims and
 * checks the corp ID and client credentials, then exchanges them for an access token. It walks the
 * department tree breadth-first from the root to collect department IDs, then pages through each
 * department's users and merges them by userid into a result map. testConnection stops after the
 * token request, so it only shows whether the credentials are accepted. All HTTP goes through the
 * pluggable DingtalkHttpExecutor: server errors become ImDingtalkAppUnavailableException, a
 * rejected token request becomes ImDingtalkCredentialInvalidException, and other non-zero API
 * errcodes become IllegalStateException.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.dora.im.exception.ImDingtalkAppUnavailableException;
import com.solberix.plugin.dora.im.exception.ImDingtalkCredentialInvalidException;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.client.HttpServerErrorException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@AutoBind
public class FineImDingtalkUserClient implements ImDingtalkUserClient {

    /**
     * %s receives the corp ID, so each token request is made for a specific corp.
     */
    private static final String ACCESS_TOKEN_URL =
            "https://api.dingtalk.com/v1.0/oauth2/%s/token";
    private static final String DEPARTMENT_URL =
            "https://oapi.dingtalk.com/topapi/v2/department/listsub";
    private static final String USER_LIST_URL =
            "https://oapi.dingtalk.com/topapi/v2/user/list";
    /**
     * Starting department for the tree walk; it is included in the returned list.
     */
    private static final long ROOT_DEPARTMENT_ID = 1L;
    /**
     * Sent as the page size on every user list request, and used as the step when a page reports
     * more data but no cursor.
     */
    private static final int USER_PAGE_SIZE = 100;

    /**
     * A single transport serves all three endpoints.
     */
    private final DingtalkHttpExecutor httpExecutor;

    public FineImDingtalkUserClient() {
        this(new DefaultDingtalkHttpExecutor());
    }

    FineImDingtalkUserClient(DingtalkHttpExecutor httpExecutor) {
        this.httpExecutor = httpExecutor;
    }

    @Override
    public ImDingtalkUsersResultDTO getUsers(ImDingtalkUsersRequestDTO request) {
        // A null request or blank field fails before any network call.
        if (request == null) {
            throw new IllegalArgumentException("Dingtalk users request can not be null");
        }
        String corpId = requireText(request.getCorpId(), "corpId can not be blank");
        String clientId = requireText(request.getClientId(), "clientId can not be blank");
        String clientSecret = requireText(request.getClientSecret(), "clientSecret can not be blank");

        // The token is fetched once per call and reused for every department and user request in
        // that call; it is not kept between calls.
        String accessToken = requestAccessToken(corpId, clientId, clientSecret);
        List<Long> departmentIds = queryVisibleDepartmentIds(accessToken);
        List<Map<String, Object>> users = queryVisibleUsers(accessToken, departmentIds);
        FineLoggerFactory.getLogger().info(
                "Dingtalk visible users fetched, corpId={}, total={}",
                corpId,
                users.size()
        );
        // The fixed status and statusCode wrap the data map built by buildUsersResult.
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
        // The token value is discarded: only whether the request succeeds matters, and any failure
        // throws from requestAccessToken.
        requestAccessToken(normalizedCorpId, normalizedClientId, normalizedClientSecret);
        FineLoggerFactory.getLogger().info(
                "Dingtalk app integration tested, corpId={}, clientId={}",
                normalizedCorpId,
                normalizedClientId
        );
    }

    /**
     * Credentials travel in the JSON body with the client_credentials grant. A non-zero errcode
     * throws ImDingtalkCredentialInvalidException, and a reply without a non-blank access_token
     * throws IllegalStateException.
     */
    private String requestAccessToken(String corpId, String clientId, String clientSecret) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("client_id", clientId);
        payload.put("client_secret", clientSecret);
        payload.put("grant_type", "client_credentials");
        JSONObject jsonObject = JSON.parseObject(
                executeDingtalkPost(
                        buildAccessTokenUrl(corpId),
                        JSON.toJSONString(payload),
                        createJsonHeaders()
                )
        );
        validateAccessTokenResponse(jsonObject);
        // The null check covers a reply that parsed to null, which validateAccessTokenResponse
        // lets through.
        String accessToken = normalizeText(jsonObject == null ? null : jsonObject.getString("access_token"));
        if (isBlank(accessToken)) {
            FineLoggerFactory.getLogger().error(
                    "Fetch Dingtalk access token failed, corpId={}, clientId={}",
                    corpId,
                    clientId
            );
            throw new IllegalStateException("Dingtalk access token is empty");
        }
        return accessToken;
    }

    // Breadth-first walk of the department tree, starting at the root department
    private List<Long> queryVisibleDepartmentIds(String accessToken) {
        // departmentIds serves as both the visited set and the result, and keeps discovery order.
        // The root is added up front so it is both queried and returned.
        Set<Long> departmentIds = new LinkedHashSet<Long>();
        Deque<Long> queue = new ArrayDeque<Long>();
        departmentIds.add(ROOT_DEPARTMENT_ID);
        queue.add(ROOT_DEPARTMENT_ID);

        // Each dequeued department costs one request that lists only its direct children. For
        // example, root 1 with children 2 and 3, where 2 has child 4, gives requests for 1, 2, 3
        // and 4 and returns [1, 2, 3, 4].
        while (!queue.isEmpty()) {
            Long departmentId = queue.removeFirst();
            JSONObject jsonObject = JSON.parseObject(
                    executeDingtalkPost(
                            buildDepartmentUrl(accessToken),
                            buildDepartmentRequestBody(departmentId),
                            createJsonHeaders()
                    )
            );
            validateDingtalkResponse(jsonObject, "Fetch Dingtalk departments failed");
            JSONArray result = jsonObject == null ? null : jsonObject.getJSONArray("result");
            // A department whose reply has no result array is treated as a leaf.
            if (result == null) {
                continue;
            }
            for (int index = 0; index < result.size(); index++) {
                JSONObject department = result.getJSONObject(index);
                if (department == null) {
                    continue;
                }
                Long childDepartmentId = department.getLong("dept_id");
                if (childDepartmentId == null) {
                    continue;
                }
                // add returns false for an ID already seen, so a repeated child is neither queued
                // nor queried again, which also keeps the walk from looping.
                if (departmentIds.add(childDepartmentId)) {
                    queue.add(childDepartmentId);
                }
            }
        }
        return new ArrayList<Long>(departmentIds);
    }

    /**
     * A user in several departments appears once, keyed by userid; the first department that
     * returns the user wins and later copies are skipped.
     */
    private List<Map<String, Object>> queryVisibleUsers(String accessToken, List<Long> departmentIds) {
        Map<String, Map<String, Object>> distinctUsers = new LinkedHashMap<String, Map<String, Object>>();
        for (Long departmentId : departmentIds) {
            if (departmentId == null) {
                continue;
            }
            queryDepartmentUsers(accessToken, departmentId, distinctUsers);
        }
        return new ArrayList<Map<String, Object>>(distinctUsers.values());
    }

    private void queryDepartmentUsers(String accessToken,
                                      long departmentId,
                                      Map<String, Map<String, Object>> distinctUsers) {
        // The cursor starts at 0 for each department and follows next_cursor until has_more is no
        // longer true.
        long cursor = 0L;
        boolean hasMore = true;
        while (hasMore) {
            JSONObject jsonObject = JSON.parseObject(
                    executeDingtalkPost(
                            buildUserListUrl(accessToken),
                            buildUserListRequestBody(departmentId, cursor),
                            createJsonHeaders()
                    )
            );
            validateDingtalkResponse(jsonObject, "Fetch Dingtalk users failed");
            JSONObject result = jsonObject == null ? null : jsonObject.getJSONObject("result");
            // A page without result ends paging for this department, keeping the users already
            // collected.
            if (result == null) {
                return;
            }
            List<JSONObject> userList = result.getList("list", JSONObject.class);
            if (userList != null) {
                for (JSONObject user : userList) {
                    Map<String, Object> normalizedUser = normalizeUser(user);
                    // Users without a non-blank userid are dropped because they cannot be keyed.
                    Object userIdValue = normalizedUser.get("userid");
                    String userId = userIdValue == null ? null : normalizeText(String.valueOf(userIdValue));
                    if (isBlank(userId) || distinctUsers.containsKey(userId)) {
                        continue;
                    }
                    distinctUsers.put(userId, normalizedUser);
                }
            }
            // A missing has_more and a false has_more both end the loop.
            hasMore = Boolean.TRUE.equals(result.getBoolean("has_more"));
            if (hasMore) {
                // With no next_cursor, successive pages use cursors 0, 100 and 200.
                Long nextCursor = result.getLong("next_cursor");
                if (nextCursor == null) {
                    // No cursor returned: advance by one page
                    cursor += USER_PAGE_SIZE;
                } else {
                    cursor = nextCursor;
                }
            }
        }
    }

    /**
     * Map order is channelType, corpId, total, users, and total equals the merged user count.
     */
    private Map<String, Object> buildUsersResult(String corpId, List<Map<String, Object>> users) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("channelType", "DINGTALK");
        result.put("corpId", corpId);
        result.put("total", users.size());
        result.put("users", users);
        return result;
    }

    /**
     * Copies only the trimmed, non-blank userid, unionid, name and mobile, plus a non-empty
     * dept_id_list. A null user yields an empty map, which the caller then skips because it has no
     * userid.
     */
    private Map<String, Object> normalizeUser(JSONObject user) {
        Map<String, Object> normalizedUser = new LinkedHashMap<String, Object>();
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
     * The department and user list endpoints take the token in the query string, while the token
     * endpoint takes the corp ID in its path.
     */
    private String buildDepartmentUrl(String accessToken) {
        return DEPARTMENT_URL + "?access_token=" + accessToken;
    }

    private String buildAccessTokenUrl(String corpId) {
        return String.format(ACCESS_TOKEN_URL, corpId);
    }

    private String buildUserListUrl(String accessToken) {
        return USER_LIST_URL + "?access_token=" + accessToken;
    }

    private String buildDepartmentRequestBody(long departmentId) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("dept_id", departmentId);
        return JSON.toJSONString(payload);
    }

    private String buildUserListRequestBody(long departmentId, long cursor) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("dept_id", departmentId);
        payload.put("cursor", cursor);
        payload.put("size", USER_PAGE_SIZE);
        // contain_access_limit is always sent as true.
        payload.put("contain_access_limit", Boolean.TRUE);
        return JSON.toJSONString(payload);
    }

    /**
     * Only HttpServerErrorException, a 5xx status, is caught here; it is logged with its body and
     * turned into ImDingtalkAppUnavailableException. Other exceptions from the executor propagate
     * unchanged.
     */
    private String executeDingtalkPost(String url, String requestBody, HttpHeaders headers) {
        try {
            return httpExecutor.post(url, requestBody, headers);
        } catch (HttpServerErrorException exception) {
            FineLoggerFactory.getLogger().info(
                    "Dingtalk api request rejected, statusCode={}, responseBody={}",
                    exception.getStatusCode().value(),
                    normalizeText(exception.getResponseBodyAsString())
            );
            throw new ImDingtalkAppUnavailableException();
        }
    }

    private HttpHeaders createJsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * A non-zero errcode throws IllegalStateException with errmsg, or with the given default when
     * errmsg is blank. A missing errcode or a null object passes.
     */
    private void validateDingtalkResponse(JSONObject jsonObject, String defaultMessage) {
        if (jsonObject == null) {
            return;
        }
        Integer errcode = jsonObject.getInteger("errcode");
        if (errcode != null && errcode.intValue() != 0) {
            String message = normalizeText(jsonObject.getString("errmsg"));
            if (isBlank(message)) {
                message = defaultMessage;
            }
            throw new IllegalStateException(message);
        }
    }

    /**
     * Same errcode check as validateDingtalkResponse, but used only for the token call: a non-zero
     * errcode is logged and treated as invalid credentials through the typed exception.
     */
    private void validateAccessTokenResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        Integer errcode = jsonObject.getInteger("errcode");
        if (errcode != null && errcode.intValue() != 0) {
            FineLoggerFactory.getLogger().info(
                    "Dingtalk access token request rejected, errcode={}, errmsg={}",
                    errcode,
                    normalizeText(jsonObject.getString("errmsg"))
            );
            throw new ImDingtalkCredentialInvalidException();
        }
    }

    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Stores the trimmed value, so "  abc  " is stored as "abc" and an all-space value is not
     * stored at all.
     */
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
     * Transport seam that takes the URL, JSON body and headers and returns the raw response body.
     */
    interface DingtalkHttpExecutor {

        String post(String url, String requestBody, HttpHeaders headers);
    }

    /**
     * Default transport; it delegates to HttpRequestUtil.
     */
    static class DefaultDingtalkHttpExecutor implements DingtalkHttpExecutor {

        @Override
        public String post(String url, String requestBody, HttpHeaders headers) {
            return HttpRequestUtil.post(url, requestBody, headers);
        }
    }
}
