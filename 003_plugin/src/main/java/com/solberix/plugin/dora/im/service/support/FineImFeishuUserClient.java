/*
 * Reads users from the Feishu open platform on behalf of one app. Every public operation trims and
 * checks the app credentials, then exchanges them for a tenant access token. Any contact calls
 * that follow send that token as a Bearer header. Listing all users has four steps: walk the app's
 * visible scope page by page, expand its departments breadth-first into every descendant, list
 * each department's direct members, then fetch the scope-listed user IDs in batches, merging
 * everything into one map keyed by user ID. Mobile lookup posts one number and reduces each match
 * to its name and ID fields, with all HTTP going through the replaceable FeishuHttpExecutor.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.dora.im.exception.ImFeishuAppUnavailableException;
import com.solberix.plugin.dora.im.exception.ImFeishuCredentialInvalidException;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.HttpClientErrorException;
import com.fr.third.springframework.web.client.RestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 飞书用户读取能力：
 * <ol>
 * <li>提供测试集成</li>
 * <li>查询用户全量</li>
 * <li>按手机号查询用户</li>
 * </ol>
 */
@AutoBind
public class FineImFeishuUserClient implements ImFeishuUserClient {

    /**
     * Shared prefix of every endpoint path below; buildOpenApiUrl puts the resolved base URL in
     * front of the full path.
     */
    private static final String OPEN_APIS_PATH = "/open-apis";
    /**
     * Sent as page_size on each scopes request; unlike the per-department user page size, this one
     * is fixed and not passed in by callers.
     */
    private static final int SCOPE_PAGE_SIZE = 100;
    private static final int DEPARTMENT_CHILDREN_PAGE_SIZE = 50;
    /**
     * Maximum number of user IDs in one batch request: queryUsersByIds slices the ID list into
     * chunks of this size, and buildUsersBatchUrl adds one user_ids parameter per ID.
     */
    private static final int USERS_BATCH_LIMIT = 50;

    /**
     * The token endpoint is the only call made without a Bearer header; it takes app_id and
     * app_secret as a JSON body.
     */
    private static final String TOKEN_URL = OPEN_APIS_PATH + "/auth/v3/tenant_access_token/internal";
    private static final String SCOPES_URL = OPEN_APIS_PATH + "/contact/v3/scopes";
    private static final String DEPARTMENT_CHILDREN_URL = OPEN_APIS_PATH + "/contact/v3/departments";
    /**
     * Lists the members of one department; queryVisibleUsers always passes fetch_child false here
     * because it expands descendant departments itself.
     */
    private static final String USERS_URL = OPEN_APIS_PATH + "/contact/v3/users/find_by_department";
    private static final String USERS_BATCH_URL = OPEN_APIS_PATH + "/contact/v3/users/batch";
    /**
     * Called with POST only, and always with user_id_type fixed to open_id.
     */
    private static final String USERS_BY_MOBILE_URL = OPEN_APIS_PATH + "/contact/v3/users/batch_get_id";

    /**
     * Performs all network I/O. No per-call state is kept in fields, so one instance can serve
     * calls with different app credentials.
     */
    private final FeishuHttpExecutor httpExecutor;
    /**
     * Supplies the Feishu base URL; it can be replaced, together with the executor, through the
     * package-private constructor.
     */
    private final FineImPlatformBaseUrlResolver baseUrlResolver;

    /**
     * The public no-arg constructor wires the RestTemplate-backed executor and a default base URL
     * resolver.
     */
    public FineImFeishuUserClient() {
        this(new DefaultFeishuHttpExecutor());
    }

    /**
     * Package-private constructors let same-package code substitute the HTTP layer and the base
     * URL source, for example with canned responses.
     */
    FineImFeishuUserClient(FeishuHttpExecutor httpExecutor) {
        this(httpExecutor, new FineImPlatformBaseUrlResolver());
    }

    FineImFeishuUserClient(FeishuHttpExecutor httpExecutor, FineImPlatformBaseUrlResolver baseUrlResolver) {
        this.httpExecutor = httpExecutor;
        this.baseUrlResolver = baseUrlResolver;
    }

    @Override
    public ImFeishuUsersResultDTO getUsers(ImFeishuUsersRequestDTO request) {
        // A null request is rejected before any network call. Blank appId or appSecret also fail
        // with IllegalArgumentException, and both values are trimmed before use.
        if (request == null) {
            throw new IllegalArgumentException("飞书用户查询请求不能为空");
        }
        String appId = requireText(request.getAppId(), "appId can not be blank");
        String appSecret = requireText(request.getAppSecret(), "appSecret can not be blank");
        // Rejected credentials surface here as ImFeishuCredentialInvalidException, before any
        // contact API is touched.
        String tenantAccessToken = requestTenantAccessToken(appId, appSecret);
        // Headers are built once per call and reused for every paged GET in this run, so the token
        // is fetched only once per listing.
        HttpHeaders headers = createJsonHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tenantAccessToken);
        // Uses open_department_id and open_id identifiers, 50 users per department page, and no
        // child fetching. The returned map holds channelType, total and users.
        Map<String, Object> data = queryVisibleUsers("open_department_id", "open_id", 50, false, headers);
        FineLoggerFactory.getLogger().info("Feishu users fetched by scopes, appId={}", appId);
        return ImFeishuUsersResultDTO.builder()
                .status("success")
                .statusCode("0000")
                .data(data)
                .build();
    }

    /**
     * Success means only that a token was issued. No contact endpoint is called, so contact
     * permissions are not exercised here.
     */
    @Override
    public void testConnection(String appId, String appSecret) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        requestTenantAccessToken(normalizedAppId, normalizedAppSecret);
        FineLoggerFactory.getLogger().info("Feishu app integration tested, appId={}", normalizedAppId);
    }

    @Override
    public ImFeishuUsersResultDTO getUsersByMobile(String appId, String appSecret, String mobile) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        String normalizedMobile = requireText(mobile, "mobile can not be blank");
        String tenantAccessToken = requestTenantAccessToken(normalizedAppId, normalizedAppSecret);
        HttpHeaders headers = createJsonHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tenantAccessToken);
        // Posts a body of the form {"mobiles":["<number>"]} with the Bearer token.
        JSONObject jsonObject = JSON.parseObject(
                httpExecutor.post(buildUsersByMobileUrl(), buildUsersByMobileRequestBody(normalizedMobile), headers));
        // A non-zero Feishu code becomes an IllegalStateException carrying Feishu's msg. The
        // validator lets a null object through, which is why the null check follows it.
        validateFeishuResponse(jsonObject, "Fetch Feishu users by mobile failed");
        if (jsonObject == null) {
            throw new IllegalStateException("Feishu users by mobile response is empty");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("channelType", "FEISHU");
        result.put("mobile", normalizedMobile);
        // A response without data yields an empty users list, so the users key is always present.
        // Unlike getUsers, this result has no total.
        JSONObject data = jsonObject.getJSONObject("data");
        result.put("users", data == null ? new ArrayList<Map<String, Object>>() : normalizeUsersByMobile(data));
        return ImFeishuUsersResultDTO.builder()
                .status("success")
                .statusCode("0000")
                .data(result)
                .build();
    }

    private String requestTenantAccessToken(String appId, String appSecret) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("app_id", appId);
        payload.put("app_secret", appSecret);
        // Sent with JSON headers but no Authorization header, since the token does not exist yet.
        JSONObject jsonObject = JSON.parseObject(
                httpExecutor.post(buildOpenApiUrl(TOKEN_URL), JSON.toJSONString(payload), createJsonHeaders()));
        // A non-zero code means the credentials were refused. A null body or a missing code passes
        // this check but then fails below, because no token can be read.
        validateTenantAccessTokenResponse(jsonObject);
        String tenantAccessToken = normalizeText(jsonObject == null ? null : jsonObject.getString("tenant_access_token"));
        if (isBlank(tenantAccessToken)) {
            FineLoggerFactory.getLogger().error("Fetch Feishu tenant access token failed, appId={}", appId);
            throw new IllegalStateException("Feishu tenant access token is empty");
        }
        return tenantAccessToken;
    }

    /**
     * Two phases: first all scope pages are collected, then departments are expanded and members
     * gathered, so root departments from every page feed one traversal.
     */
    private Map<String, Object> queryVisibleUsers(String departmentIdType, String userIdType, int pageSize,
            boolean fetchChild, HttpHeaders headers) {
        Set<String> userIds = new LinkedHashSet<String>();
        Set<String> departmentIds = new LinkedHashSet<String>();
        // A null token on the first request means no page_token parameter is sent.
        String pageToken = null;
        boolean hasMore = true;
        while (hasMore) {
            JSONObject jsonObject = JSON.parseObject(
                    executeContactGet(buildScopesUrl(departmentIdType, userIdType, pageToken), headers));
            validateFeishuResponse(jsonObject, "Fetch Feishu scopes failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu scopes response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // A response without data ends the scope walk early and keeps whatever was gathered
            // from earlier pages.
            if (data == null) {
                break;
            }
            List<String> scopeUserIds = data.getList("user_ids", String.class);
            if (scopeUserIds != null) {
                userIds.addAll(scopeUserIds);
            }
            List<String> scopeDepartmentIds = data.getList("department_ids", String.class);
            if (scopeDepartmentIds != null) {
                departmentIds.addAll(scopeDepartmentIds);
            }
            // Only an explicit true continues the loop. A missing token while more pages remain is
            // an error, because a null token would request the first page again and could loop
            // forever.
            hasMore = Boolean.TRUE.equals(data.getBoolean("has_more"));
            pageToken = normalizeText(data.getString("page_token"));
            if (hasMore && isBlank(pageToken)) {
                throw new IllegalStateException("Feishu scopes page token is empty");
            }
        }

        Map<String, Object> distinctUsers = new LinkedHashMap<String, Object>();
        Set<String> allDepartmentIds = queryAllDepartmentIds(departmentIds, departmentIdType, headers);
        // Departments are processed in discovery order and the first copy of each user is kept. A
        // user found under an earlier department therefore wins over later duplicates and over
        // batch results.
        for (String departmentId : allDepartmentIds) {
            if (isBlank(departmentId)) {
                continue;
            }
            appendDistinctUsers(distinctUsers,
                    queryDepartmentUsers(departmentId.trim(), departmentIdType, userIdType, pageSize, fetchChild, headers),
                    userIdType);
        }
        // Every ID listed directly in scope is requested, but users already found through
        // departments are dropped by the key check in appendDistinctUsers.
        if (!userIds.isEmpty()) {
            appendDistinctUsers(distinctUsers, queryUsersByIds(userIds, departmentIdType, userIdType, headers),
                    userIdType);
        }
        // LinkedHashMap keeps insertion order, so the output order follows departments first, then
        // batch lookups.
        return buildUsersResult(new ArrayList<Object>(distinctUsers.values()));
    }

    /**
     * Breadth-first expansion of the root departments into every reachable descendant; the result
     * includes the roots themselves.
     */
    private Set<String> queryAllDepartmentIds(Set<String> rootDepartmentIds, String departmentIdType,
            HttpHeaders headers) {
        // allDepartmentIds doubles as the visited set. add returning false marks a repeat, so each
        // department is queried for children at most once, even if it is reachable twice.
        Set<String> allDepartmentIds = new LinkedHashSet<String>();
        Set<String> pendingDepartmentIds = new LinkedHashSet<String>();
        for (String rootDepartmentId : rootDepartmentIds) {
            String normalizedDepartmentId = normalizeText(rootDepartmentId);
            if (isBlank(normalizedDepartmentId) || !allDepartmentIds.add(normalizedDepartmentId)) {
                continue;
            }
            pendingDepartmentIds.add(normalizedDepartmentId);
        }
        // Because pending is a LinkedHashSet, iterator().next() yields the oldest entry, making it
        // a FIFO queue. With roots A and B, where A has child C, the children query order is A, B,
        // C.
        while (!pendingDepartmentIds.isEmpty()) {
            String departmentId = pendingDepartmentIds.iterator().next();
            pendingDepartmentIds.remove(departmentId);
            List<String> childDepartmentIds = queryChildDepartmentIds(departmentId, departmentIdType, headers);
            for (String childDepartmentId : childDepartmentIds) {
                String normalizedChildDepartmentId = normalizeText(childDepartmentId);
                if (isBlank(normalizedChildDepartmentId) || !allDepartmentIds.add(normalizedChildDepartmentId)) {
                    continue;
                }
                pendingDepartmentIds.add(normalizedChildDepartmentId);
            }
        }
        return allDepartmentIds;
    }

    /**
     * Collects the direct child department IDs of one department across all pages, skipping items
     * whose ID cannot be resolved.
     */
    private List<String> queryChildDepartmentIds(String departmentId, String departmentIdType, HttpHeaders headers) {
        List<String> childDepartmentIds = new ArrayList<String>();
        String pageToken = null;
        // requestUrl and pageToken live outside the loop so the catch block can log the exact page
        // that failed.
        String requestUrl = null;
        boolean hasMore = true;
        try {
            while (hasMore) {
                requestUrl = buildDepartmentChildrenUrl(departmentId, departmentIdType, pageToken);
                JSONObject jsonObject = JSON.parseObject(executeContactGet(requestUrl, headers));
                validateFeishuResponse(jsonObject, "Fetch Feishu child departments failed");
                if (jsonObject == null) {
                    throw new IllegalStateException("Feishu child departments response is empty");
                }
                JSONObject data = jsonObject.getJSONObject("data");
                // Missing data ends paging the same way as has_more false does.
                if (data == null) {
                    hasMore = false;
                    continue;
                }
                List<JSONObject> items = data.getList("items", JSONObject.class);
                if (items != null) {
                    for (JSONObject item : items) {
                        String childDepartmentId = resolveDepartmentId(item, departmentIdType);
                        if (!isBlank(childDepartmentId)) {
                            childDepartmentIds.add(childDepartmentId);
                        }
                    }
                }
                hasMore = Boolean.TRUE.equals(data.getBoolean("has_more"));
                pageToken = normalizeText(data.getString("page_token"));
                if (hasMore && isBlank(pageToken)) {
                    throw new IllegalStateException("Feishu child departments page token is empty");
                }
            }
            return childDepartmentIds;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error(
                    "Fetch Feishu child departments failed, departmentId={}, departmentIdType={}, pageToken={}, url={}, errorType={}, errorMessage={}",
                    departmentId, departmentIdType, pageToken, requestUrl, e.getClass().getName(),
                    normalizeText(e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Returns the raw items of every page for one department; entries are not normalized, and
     * deduplication happens later.
     */
    private List<Object> queryDepartmentUsers(String departmentId, String departmentIdType, String userIdType,
            int pageSize, boolean fetchChild, HttpHeaders headers) {
        List<Object> users = new ArrayList<Object>();
        String pageToken = null;
        boolean hasMore = true;
        while (hasMore) {
            JSONObject jsonObject = JSON.parseObject(executeContactGet(
                    buildUsersUrl(departmentId, departmentIdType, userIdType, pageSize, fetchChild, pageToken), headers));
            validateFeishuResponse(jsonObject, "Fetch Feishu users failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu users response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                break;
            }
            List<Object> items = data.getList("items", Object.class);
            if (items != null) {
                users.addAll(items);
            }
            hasMore = Boolean.TRUE.equals(data.getBoolean("has_more"));
            pageToken = normalizeText(data.getString("page_token"));
            if (hasMore && isBlank(pageToken)) {
                throw new IllegalStateException("Feishu users page token is empty");
            }
        }
        return users;
    }

    private List<Object> queryUsersByIds(Set<String> userIds, String departmentIdType, String userIdType,
            HttpHeaders headers) {
        List<Object> users = new ArrayList<Object>();
        List<String> userIdList = new ArrayList<String>();
        // Blank IDs are dropped and the rest are trimmed before slicing into batches.
        for (String userId : userIds) {
            if (!isBlank(userId)) {
                userIdList.add(userId.trim());
            }
        }
        // With 120 IDs and a limit of 50, the slices are [0,50), [50,100) and [100,120), giving
        // three GET requests.
        for (int index = 0; index < userIdList.size(); index += USERS_BATCH_LIMIT) {
            int end = Math.min(index + USERS_BATCH_LIMIT, userIdList.size());
            List<String> batchUserIds = userIdList.subList(index, end);
            JSONObject jsonObject = JSON.parseObject(executeContactGet(
                    buildUsersBatchUrl(userIdType, departmentIdType, batchUserIds), headers));
            validateFeishuResponse(jsonObject, "Fetch Feishu users by ids failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu users by ids response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // A batch without data is skipped and the next batch still runs, unlike the paging
            // loops, which stop at missing data.
            if (data == null) {
                continue;
            }
            List<JSONObject> items = data.getList("items", JSONObject.class);
            if (items != null) {
                users.addAll(items);
            }
        }
        return users;
    }

    /**
     * For example: base +
     * /open-apis/contact/v3/scopes?department_id_type=open_department_id&page_size=100&user_id_type=open_id,
     * plus page_token once one is known.
     */
    private String buildScopesUrl(String departmentIdType, String userIdType, String pageToken) {
        return buildOpenApiUrl(SCOPES_URL)
                + "?department_id_type=" + urlEncode(departmentIdType)
                + "&page_size=" + SCOPE_PAGE_SIZE
                + "&user_id_type=" + urlEncode(userIdType)
                + (isBlank(pageToken) ? "" : ("&page_token=" + urlEncode(pageToken)));
    }

    private String buildDepartmentChildrenUrl(String departmentId, String departmentIdType, String pageToken) {
        // The department ID goes into the path, so it is URL-encoded like the query values.
        return buildOpenApiUrl(DEPARTMENT_CHILDREN_URL) + "/" + urlEncode(departmentId) + "/children"
                + "?department_id_type=" + urlEncode(departmentIdType)
                + "&page_size=" + DEPARTMENT_CHILDREN_PAGE_SIZE
                + (isBlank(pageToken) ? "" : ("&page_token=" + urlEncode(pageToken)));
    }

    /**
     * Repeats user_ids once per ID, for example
     * ...?user_id_type=open_id&department_id_type=open_department_id&user_ids=a&user_ids=b.
     */
    private String buildUsersBatchUrl(String userIdType, String departmentIdType, List<String> userIds) {
        StringBuilder builder = new StringBuilder(buildOpenApiUrl(USERS_BATCH_URL));
        builder.append("?user_id_type=").append(urlEncode(userIdType));
        builder.append("&department_id_type=").append(urlEncode(departmentIdType));
        for (String userId : userIds) {
            if (isBlank(userId)) {
                continue;
            }
            builder.append("&user_ids=").append(urlEncode(userId.trim()));
        }
        return builder.toString();
    }

    private Map<String, Object> buildUsersResult(List<Object> users) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("channelType", "FEISHU");
        // total counts the merged users after deduplication.
        result.put("total", users.size());
        result.put("users", users);
        return result;
    }

    /**
     * The first occurrence of each key wins. Users without a resolvable key are always added under
     * a synthetic key equal to the current map size; for example, a map with three entries stores
     * the next one under "3".
     */
    private void appendDistinctUsers(Map<String, Object> distinctUsers, List<Object> users, String userIdType) {
        for (Object user : users) {
            String userKey = resolveUserKey(user, userIdType);
            if (isBlank(userKey) || !distinctUsers.containsKey(userKey)) {
                distinctUsers.put(isBlank(userKey) ? String.valueOf(distinctUsers.size()) : userKey, user);
            }
        }
    }

    /**
     * Looks up the requested ID type first, then open_id, user_id and union_id, returning the
     * first non-blank trimmed value.
     */
    private String resolveUserKey(Object user, String userIdType) {
        // Entries that are not maps have no readable ID, so appendDistinctUsers keeps them without
        // deduplication.
        if (!(user instanceof Map<?, ?>)) {
            return null;
        }
        Map<?, ?> userMap = (Map<?, ?>) user;
        String userId = normalizeText(asString(userMap.get(userIdType)));
        if (!isBlank(userId)) {
            return userId;
        }
        userId = normalizeText(asString(userMap.get("open_id")));
        if (!isBlank(userId)) {
            return userId;
        }
        userId = normalizeText(asString(userMap.get("user_id")));
        if (!isBlank(userId)) {
            return userId;
        }
        return normalizeText(asString(userMap.get("union_id")));
    }

    /**
     * Tries the requested ID type, then department_id, then open_department_id; null is returned
     * when none is present.
     */
    private String resolveDepartmentId(Map<?, ?> department, String departmentIdType) {
        if (department == null) {
            return null;
        }
        String departmentId = normalizeText(asString(department.get(departmentIdType)));
        if (!isBlank(departmentId)) {
            return departmentId;
        }
        departmentId = normalizeText(asString(department.get("department_id")));
        if (!isBlank(departmentId)) {
            return departmentId;
        }
        return normalizeText(asString(department.get("open_department_id")));
    }

    private String asString(Object value) {
        // Turns non-string JSON values, such as numbers, into text so they can be compared as IDs.
        return value == null ? null : String.valueOf(value);
    }

    private String buildUsersUrl(String rootDepartmentId, String departmentIdType, String userIdType, int pageSize,
                                 boolean fetchChild, String pageToken) {
        // fetchChild is appended as the literal true or false.
        return buildOpenApiUrl(USERS_URL)
                + "?department_id=" + urlEncode(rootDepartmentId)
                + "&department_id_type=" + urlEncode(departmentIdType)
                + "&user_id_type=" + urlEncode(userIdType)
                + "&page_size=" + pageSize
                + "&fetch_child=" + fetchChild
                + (isBlank(pageToken) ? "" : ("&page_token=" + urlEncode(pageToken)));
    }

    private String buildUsersByMobileUrl() {
        // open_id is fixed here, so the open_id of each match is filled in whatever ID types the
        // caller uses elsewhere.
        return buildOpenApiUrl(USERS_BY_MOBILE_URL) + "?user_id_type=open_id";
    }

    /**
     * The Feishu base URL is resolved on every request (FineImPlatformBaseUrlResolver).
     */
    private String buildOpenApiUrl(String path) {
        return baseUrlResolver.resolve().getFeishuBaseUrl() + path;
    }

    /**
     * The request body always holds exactly one mobile number, wrapped in a list.
     */
    private String buildUsersByMobileRequestBody(String mobile) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        List<String> mobiles = new ArrayList<String>();
        mobiles.add(mobile);
        payload.put("mobiles", mobiles);
        return JSON.toJSONString(payload);
    }

    /**
     * Keeps only the non-blank trimmed name, open_id, union_id and user_id of each entry. Absent
     * fields are omitted, so a map may be empty, and null entries are skipped.
     */
    private List<Map<String, Object>> normalizeUsersByMobile(JSONObject data) {
        List<JSONObject> userList = data.getList("user_list", JSONObject.class);
        List<Map<String, Object>> normalizedUsers = new ArrayList<Map<String, Object>>();
        if (userList == null) {
            return normalizedUsers;
        }
        for (JSONObject user : userList) {
            if (user == null) {
                continue;
            }
            Map<String, Object> normalizedUser = new LinkedHashMap<String, Object>();
            putIfNotBlank(normalizedUser, "name", user.getString("name"));
            putIfNotBlank(normalizedUser, "open_id", user.getString("open_id"));
            putIfNotBlank(normalizedUser, "union_id", user.getString("union_id"));
            putIfNotBlank(normalizedUser, "user_id", user.getString("user_id"));
            normalizedUsers.add(normalizedUser);
        }
        return normalizedUsers;
    }

    private String executeContactGet(String url, HttpHeaders headers) {
        try {
            return httpExecutor.get(url, headers);
        } catch (HttpClientErrorException e) {
            // HTTP 400 is logged with its response body and mapped to
            // ImFeishuAppUnavailableException; the original exception is only logged, not chained.
            if (HttpStatus.BAD_REQUEST.equals(e.getStatusCode())) {
                String responseBody = normalizeText(e.getResponseBodyAsString());
                FineLoggerFactory.getLogger().error(
                        "Feishu contact api request rejected, url={}, statusCode={}, responseBody={}",
                        url, e.getStatusCode().value(), responseBody, e);
                throw new ImFeishuAppUnavailableException();
            }
            // Other 4xx errors are rethrown as they are. Only HttpClientErrorException is handled
            // here, so other failures pass through without this logging.
            FineLoggerFactory.getLogger().error(
                    "Feishu contact api request failed, url={}, statusCode={}",
                    url, e.getStatusCode().value(), e);
            throw e;
        }
    }

    /**
     * Each call builds a new instance, because callers add an Authorization header to the returned
     * object.
     */
    private HttpHeaders createJsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    private String urlEncode(String value) {
        try {
            // URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * A null object, or a code that is null or zero, passes. Any other code logs the full response
     * and throws IllegalStateException with the trimmed msg, or with defaultMessage when msg is
     * blank.
     */
    private void validateFeishuResponse(JSONObject jsonObject, String defaultMessage) {
        if (jsonObject == null) {
            return;
        }
        Integer code = jsonObject.getInteger("code");
        if (code == null || code == 0) {
            return;
        }
        String message = normalizeText(jsonObject.getString("msg"));
        if (isBlank(message)) {
            message = defaultMessage;
        }
        FineLoggerFactory.getLogger().error(
                "Feishu api response invalid, code={}, message={}, response={}",
                code, message, jsonObject.toJSONString());
        throw new IllegalStateException(message);
    }

    /**
     * Same acceptance rules as validateFeishuResponse, but a rejection is logged at info level and
     * becomes ImFeishuCredentialInvalidException, so callers can tell bad credentials apart from
     * other failures.
     */
    private void validateTenantAccessTokenResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        Integer code = jsonObject.getInteger("code");
        if (code == null || code == 0) {
            return;
        }
        FineLoggerFactory.getLogger().info(
                "Feishu tenant access token request rejected, code={}, message={}",
                code, normalizeText(jsonObject.getString("msg")));
        throw new ImFeishuCredentialInvalidException();
    }

    /**
     * Returns the trimmed value, so surrounding spaces in credentials or a mobile number never
     * reach Feishu.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private String defaultText(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * Trims but keeps null as null, unlike requireText; callers pair it with isBlank.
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
     * Both methods return the raw response body as a string, which callers parse with fastjson2.
     */
    interface FeishuHttpExecutor {
        String post(String url, String requestBody, HttpHeaders headers);

        String get(String url, HttpHeaders headers);
    }

    static class DefaultFeishuHttpExecutor implements FeishuHttpExecutor {

        private final RestTemplate restTemplate;

        DefaultFeishuHttpExecutor() {
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            // 60-second connect and 600-second read timeouts (600000 ms fits in an int). They
            // govern only the RestTemplate used by get, because post goes through HttpRequestUtil.
            requestFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
            requestFactory.setReadTimeout((int) TimeUnit.SECONDS.toMillis(600));
            this.restTemplate = new RestTemplate(requestFactory);
        }

        @Override
        public String post(String url, String requestBody, HttpHeaders headers) {
            return HttpRequestUtil.post(url, requestBody, headers);
        }

        @Override
        public String get(String url, HttpHeaders headers) {
            // Passing a URI rather than a String stops RestTemplate from template-expanding and
            // re-encoding a query that URLEncoder has already encoded. RestTemplate's default
            // error handling throws HttpClientErrorException on 4xx replies.
            return restTemplate.exchange(URI.create(url), HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        }
    }
}
