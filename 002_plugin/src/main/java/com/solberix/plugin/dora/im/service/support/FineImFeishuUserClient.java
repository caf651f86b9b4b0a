/*
 * Fetches Feishu contact data for one app by first exchanging the app ID and secret for a tenant
 * access token, then listing every visible user, looking users up by mobile number, or only
 * proving the credentials work. Listing pages through the app's visibility scopes to gather root
 * department IDs and directly granted user IDs. It then expands the departments breadth-first into
 * all descendants, pages through each department's users, batch-fetches the directly granted
 * users, and merges everything into one list deduplicated by user key. All HTTP goes through the
 * FeishuHttpExecutor seam, whose failures are translated into the plugin's Feishu exceptions. Each
 * public call requests a fresh token; the only state kept between calls is the executor and the
 * base URL resolver.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.dora.im.exception.ImFeishuAppUnavailableException;
import com.solberix.plugin.dora.im.exception.ImFeishuConnectionFailedException;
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
import com.fr.third.springframework.web.client.ResourceAccessException;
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
 * AI BI IM Feishu 用户客户端实现。
 *
 */
@AutoBind
public class FineImFeishuUserClient implements ImFeishuUserClient {
    /**
     * OPEN API 路径。
     */
    private static final String OPEN_APIS_PATH = "/open-apis";
    /**
     * 可见范围分页查询页大小。
     */
    private static final int SCOPE_PAGE_SIZE = 100;
    /**
     * 子部门分页查询默认页大小。
     */
    private static final int DEPARTMENT_CHILDREN_PAGE_SIZE = 50;
    /**
     * 用户批量查询单批上限。
     */
    private static final int USERS_BATCH_LIMIT = 50;
    /**
     * HTTP 执行器。
     */
    private final FeishuHttpExecutor httpExecutor;
    /**
     * IM 平台基础地址解析器。
     */
    private final FineImPlatformBaseUrlResolver baseUrlResolver;

    /**
     * 创建默认 Feishu 用户客户端。
     */
    public FineImFeishuUserClient() {
        // Wires the RestTemplate-backed executor and a new resolver; the package-private overloads
        // below accept other implementations of either.
        this(new DefaultFeishuHttpExecutor(), new FineImPlatformBaseUrlResolver());
    }

    /**
     * 创建指定 HTTP 执行器的 Feishu 用户客户端。
     *
     * @param httpExecutor HTTP 执行器
     */
    FineImFeishuUserClient(FeishuHttpExecutor httpExecutor) {
        // Only the executor is replaced here; the base URL still comes from a freshly built
        // resolver.
        this(httpExecutor, new FineImPlatformBaseUrlResolver());
    }

    /**
     * 创建指定 HTTP 执行器和基础地址解析器的 Feishu 用户客户端。
     *
     * @param httpExecutor    HTTP 执行器
     * @param baseUrlResolver IM 平台基础地址解析器
     */
    FineImFeishuUserClient(FeishuHttpExecutor httpExecutor, FineImPlatformBaseUrlResolver baseUrlResolver) {
        // Both fields are final and set only here, so one instance reuses the same executor and
        // resolver for every request.
        this.httpExecutor = httpExecutor;
        this.baseUrlResolver = baseUrlResolver;
    }

    /**
     * 查询飞书用户列表。
     *
     * @param request 查询请求
     * @return 用户查询结果
     */
    @Override
    public ImFeishuUsersResultDTO getUsers(ImFeishuUsersRequestDTO request) {
        // A null request is rejected before any network traffic happens.
        if (request == null) {
            throw new IllegalArgumentException("飞书用户查询请求不能为空");
        }
        // requireText trims the value, so a whitespace-only ID or secret fails here with
        // IllegalArgumentException instead of reaching Feishu.
        String appId = requireText(request.getAppId(), "appId can not be blank");
        String appSecret = requireText(request.getAppSecret(), "appSecret can not be blank");
        // The token comes first; any credential, connection or empty-token failure aborts before a
        // single contact API call is made.
        String tenantAccessToken = requestTenantAccessToken(appId, appSecret);
        HttpHeaders headers = createJsonHeaders();
        // This one headers object, with the bearer token, is shared by every paged GET made while
        // listing.
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tenantAccessToken);
        // IDs are requested in the open_department_id and open_id forms, 50 users per department
        // page, with fetch_child false because descendant departments are walked explicitly by
        // queryAllDepartmentIds.
        Map<String, Object> data = queryVisibleUsers(
            "open_department_id",
            "open_id",
            50,
            false,
            headers
        );
        // Only the app ID is logged; the secret and token stay out of the log.
        FineLoggerFactory.getLogger().info("Feishu users fetched by scopes, appId={}", appId);
        return ImFeishuUsersResultDTO.builder()
            .status("success")
            .statusCode("0000")
            .data(data)
            .build();
    }

    /**
     * 测试飞书应用接入。
     *
     * @param appId     飞书应用 ID
     * @param appSecret 飞书应用 Secret
     */
    @Override
    public void testConnection(String appId, String appSecret) {
        // Success means a token was issued; the token is discarded and any failure propagates from
        // requestTenantAccessToken.
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        requestTenantAccessToken(normalizedAppId, normalizedAppSecret);
        FineLoggerFactory.getLogger().info("Feishu app integration tested, appId={}", normalizedAppId);
    }

    /**
     * 根据手机号查询飞书用户 ID。
     *
     * @param appId     飞书应用 ID
     * @param appSecret 飞书应用 Secret
     * @param mobile    用户手机号
     * @return 查询结果
     */
    @Override
    public ImFeishuUsersResultDTO getUsersByMobile(String appId, String appSecret, String mobile) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        String normalizedMobile = requireText(mobile, "mobile can not be blank");
        String tenantAccessToken = requestTenantAccessToken(normalizedAppId, normalizedAppSecret);
        HttpHeaders headers = createJsonHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tenantAccessToken);
        // POSTs a JSON body holding the single trimmed mobile number; only connection failures are
        // translated by executeFeishuPost, and other exceptions propagate as thrown.
        String responseText = executeFeishuPost(
            buildUsersByMobileUrl(),
            buildUsersByMobileRequestBody(normalizedMobile),
            headers
        );
        JSONObject jsonObject = JSON.parseObject(responseText);
        // A non-zero code becomes an IllegalStateException carrying Feishu's msg, or this default
        // text when msg is blank.
        validateFeishuResponse(jsonObject, "Fetch Feishu users by mobile failed");
        // validateFeishuResponse returns quietly on null, so an empty or unparsable body is caught
        // by this separate check.
        if (jsonObject == null) {
            throw new IllegalStateException("Feishu users by mobile response is empty");
        }
        // The result echoes the trimmed mobile; when the response has no data object, users is an
        // empty list rather than absent.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("channelType", "FEISHU");
        data.put("mobile", normalizedMobile);
        JSONObject responseData = jsonObject.getJSONObject("data");
        data.put("users", responseData == null ? new ArrayList<Map<String, Object>>() : normalizeUsersByMobile(responseData));
        return ImFeishuUsersResultDTO.builder()
            .status("success")
            .statusCode("0000")
            .data(data)
            .build();
    }

    /**
     * 获取 Feishu tenant access token。
     *
     * @param appId     Feishu appId
     * @param appSecret Feishu appSecret
     * @return tenant access token
     */
    private String requestTenantAccessToken(String appId, String appSecret) {
        // The LinkedHashMap keeps app_id before app_secret in the serialized JSON body.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("app_id", appId);
        payload.put("app_secret", appSecret);
        // The token request carries only the JSON content type, with no Authorization header.
        String responseText = executeFeishuPost(
            buildOpenApiUrl("/auth/v3/tenant_access_token/internal"),
            JSON.toJSONString(payload),
            createJsonHeaders()
        );
        JSONObject jsonObject = JSON.parseObject(responseText);
        // A non-zero code here means Feishu refused the credentials and is reported as
        // ImFeishuCredentialInvalidException rather than a generic failure.
        validateTenantAccessTokenResponse(jsonObject);
        // With a null parse result or a success code but no token field, this yields null and
        // falls into the empty-token check below.
        String tenantAccessToken = normalizeText(jsonObject == null ? null : jsonObject.getString("tenant_access_token"));
        if (isBlank(tenantAccessToken)) {
            FineLoggerFactory.getLogger().error("Fetch Feishu tenant access token failed, appId={}", appId);
            throw new IllegalStateException("Feishu tenant access token is empty");
        }
        return tenantAccessToken;
    }

    /**
     * 先获取可见范围，再根据部门和用户ID查询用户详情。
     *
     * @param departmentIdType department_id 传参类型
     * @param userIdType       user_id 传参类型
     * @param pageSize         部门用户列表页大小
     * @param fetchChild       是否拉取子部门
     * @param headers          上下文请求头
     * @return 聚合后的用户结果
     */
    private Map<String, Object> queryVisibleUsers(
        String departmentIdType,
        String userIdType,
        int pageSize,
        boolean fetchChild,
        HttpHeaders headers
    ) {
        // The sets drop IDs repeated across scope pages while keeping first-seen order for later
        // requests.
        Set<String> userIds = new LinkedHashSet<String>();
        Set<String> departmentIds = new LinkedHashSet<String>();
        String pageToken = null;
        boolean hasMore = true;

        // The first request is sent without page_token; each later one carries the token returned
        // by the previous page.
        while (hasMore) {
            String responseText = executeContactGet(
                buildScopesUrl(departmentIdType, userIdType, pageToken),
                headers
            );
            JSONObject jsonObject = JSON.parseObject(responseText);
            validateFeishuResponse(jsonObject, "Fetch Feishu scopes failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu scopes response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // A page without a data object ends pagination instead of failing.
            if (data == null) {
                hasMore = false;
                continue;
            }
            List<String> scopeUserIds = data.getList("user_ids", String.class);
            if (scopeUserIds != null) {
                userIds.addAll(scopeUserIds);
            }

            List<String> scopeDepartmentIds = data.getList("department_ids", String.class);
            if (scopeDepartmentIds != null) {
                departmentIds.addAll(scopeDepartmentIds);
            }

            // Only a literal true continues; a missing or false has_more stops the loop.
            hasMore = Boolean.TRUE.equals(data.getBoolean("has_more"));
            pageToken = normalizeText(data.getString("page_token"));
            // Without this check, has_more=true with no token would re-request the first page
            // indefinitely.
            if (hasMore && isBlank(pageToken)) {
                throw new IllegalStateException("Feishu scopes page token is empty");
            }
        }

        // Keyed by user key, so department users are inserted first and directly granted users are
        // added only if not already present.
        Map<String, Object> distinctUsers = new LinkedHashMap<String, Object>();
        // Returns the scope's root departments plus every descendant, each ID once and already
        // trimmed.
        Set<String> allDepartmentIds = queryAllDepartmentIds(departmentIds, departmentIdType, headers);
        for (String departmentId : allDepartmentIds) {
            if (isBlank(departmentId)) {
                continue;
            }
            // A user who belongs to several departments is kept only from the first department
            // that returned them.
            appendDistinctUsers(
                distinctUsers,
                queryDepartmentUsers(departmentId.trim(), departmentIdType, userIdType, pageSize, fetchChild, headers),
                userIdType
            );
        }
        // Directly granted users are fetched only when the scope listed some, which avoids an
        // empty batch request.
        if (!userIds.isEmpty()) {
            appendDistinctUsers(
                distinctUsers,
                queryUsersByIds(userIds, departmentIdType, userIdType, headers),
                userIdType
            );
        }
        // Total is the number of distinct entries after merging, not the sum of all pages fetched.
        return buildUsersResult(new ArrayList<Object>(distinctUsers.values()));
    }

    /**
     * 根据 scopes 返回的根部门继续向下展开全部子部门。
     *
     * @param rootDepartmentIds 根部门ID
     * @param departmentIdType  department_id 传参类型
     * @param headers           上下文请求头
     * @return 全部部门ID
     */
    private Set<String> queryAllDepartmentIds(
        Set<String> rootDepartmentIds,
        String departmentIdType,
        HttpHeaders headers
    ) {
        // allDepartmentIds is both the result and the visited set; add returning false marks a
        // duplicate, which stops re-queuing and ends cycles.
        Set<String> allDepartmentIds = new LinkedHashSet<String>();
        Set<String> pendingDepartmentIds = new LinkedHashSet<String>();
        for (String rootDepartmentId : rootDepartmentIds) {
            String normalizedDepartmentId = normalizeText(rootDepartmentId);
            if (isBlank(normalizedDepartmentId) || !allDepartmentIds.add(normalizedDepartmentId)) {
                continue;
            }
            pendingDepartmentIds.add(normalizedDepartmentId);
        }
        // Example: roots {A}; A has children B and C; B has children C and D. C is skipped as
        // already seen and D is queued, giving A, B, C, D.
        while (!pendingDepartmentIds.isEmpty()) {
            // Takes the oldest entry of the insertion-ordered set, making this a first-in
            // first-out, breadth-first walk.
            String departmentId = pendingDepartmentIds.iterator().next();
            pendingDepartmentIds.remove(departmentId);
            // A failure for any single department aborts the whole listing, because the exception
            // is rethrown.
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
     * 查询指定部门下的子部门列表。
     *
     * @param departmentId     部门 ID
     * @param departmentIdType department_id 传参类型
     * @param headers          上下文请求头
     * @return 子部门ID列表
     */
    private List<String> queryChildDepartmentIds(
        String departmentId,
        String departmentIdType,
        HttpHeaders headers
    ) {
        List<String> childDepartmentIds = new ArrayList<String>();
        String pageToken = null;
        boolean hasMore = true;
        // Declared outside the try so the catch can log the URL of the page that failed; it stays
        // null if the failure came before the first URL was built.
        String requestUrl = null;

        try {
            while (hasMore) {
                requestUrl = buildDepartmentChildrenUrl(departmentId, departmentIdType, pageToken);
                String responseText = executeContactGet(requestUrl, headers);
                JSONObject jsonObject = JSON.parseObject(responseText);
                validateFeishuResponse(jsonObject, "Fetch Feishu child departments failed");
                if (jsonObject == null) {
                    throw new IllegalStateException("Feishu child departments response is empty");
                }
                JSONObject data = jsonObject.getJSONObject("data");
                if (data == null) {
                    hasMore = false;
                    continue;
                }
                // Items are read as JSONObject, which is a Map, so resolveDepartmentId can probe
                // several ID fields.
                List<JSONObject> items = data.getList("items", JSONObject.class);
                if (items != null) {
                    for (JSONObject item : items) {
                        // Children without any usable ID are dropped here and never expanded.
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
                departmentId,
                departmentIdType,
                pageToken,
                requestUrl,
                e.getClass().getName(),
                normalizeText(e.getMessage()),
                e
            );
            throw e;
        }
    }

    /**
     * 查询单个部门下的用户列表。
     *
     * @param departmentId     部门 ID
     * @param departmentIdType department_id 传参类型
     * @param userIdType       user_id 传参类型
     * @param pageSize         页大小
     * @param fetchChild       是否拉取子部门
     * @param headers          上下文请求头
     * @return 用户列表
     */
    private List<Object> queryDepartmentUsers(
        String departmentId,
        String departmentIdType,
        String userIdType,
        int pageSize,
        boolean fetchChild,
        HttpHeaders headers
    ) {
        // Pages are requested pageSize users at a time until has_more is false or data is missing.
        List<Object> users = new ArrayList<Object>();
        String pageToken = null;
        boolean hasMore = true;
        while (hasMore) {
            String responseText = executeContactGet(
                buildUsersUrl(departmentId, departmentIdType, userIdType, pageSize, fetchChild, pageToken),
                headers
            );
            JSONObject jsonObject = JSON.parseObject(responseText);
            validateFeishuResponse(jsonObject, "Fetch Feishu users failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu users response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                hasMore = false;
                continue;
            }
            // Items stay as raw objects; resolveUserKey later keys only those that are Maps.
            List<Object> items = data.getList("items", Object.class);
            if (items != null) {
                users.addAll(items);
            }
            hasMore = Boolean.TRUE.equals(data.getBoolean("has_more"));
            pageToken = normalizeText(data.getString("page_token"));
            // This guards against endless re-requesting of the first page, as in the scopes loop.
            if (hasMore && isBlank(pageToken)) {
                throw new IllegalStateException("Feishu users page token is empty");
            }
        }
        return users;
    }

    /**
     * 根据 scopes 返回的用户ID批量查询用户详情。
     *
     * @param userIds          用户ID集合
     * @param departmentIdType department_id 传参类型
     * @param userIdType       user_id 传参类型
     * @param headers          上下文请求头
     * @return 用户详情列表
     */
    private List<Object> queryUsersByIds(
        Set<String> userIds,
        String departmentIdType,
        String userIdType,
        HttpHeaders headers
    ) {
        List<Object> users = new ArrayList<Object>();
        List<String> userIdList = new ArrayList<String>();
        // Blank IDs are dropped and the rest trimmed before batching.
        for (String userId : userIds) {
            if (isBlank(userId)) {
                continue;
            }
            userIdList.add(userId.trim());
        }
        // Example: 120 IDs give batches [0,50), [50,100) and [100,120), which is three requests.
        for (int index = 0; index < userIdList.size(); index += USERS_BATCH_LIMIT) {
            int end = Math.min(index + USERS_BATCH_LIMIT, userIdList.size());
            // subList is a view of userIdList, used only to build the URL for this batch.
            List<String> batchUserIds = userIdList.subList(index, end);
            String responseText = executeContactGet(
                buildUsersBatchUrl(userIdType, departmentIdType, batchUserIds),
                headers
            );
            JSONObject jsonObject = JSON.parseObject(responseText);
            validateFeishuResponse(jsonObject, "Fetch Feishu users by ids failed");
            if (jsonObject == null) {
                throw new IllegalStateException("Feishu users by ids response is empty");
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // A batch without data is skipped while later batches still run, unlike the paged
            // loops, which stop.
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
     * 构建 scopes 请求地址。
     *
     * @param departmentIdType department_id 传参类型
     * @param userIdType       user_id 传参类型
     * @param pageToken        分页令牌
     * @return scopes 请求地址
     */
    private String buildScopesUrl(
        String departmentIdType,
        String userIdType,
        String pageToken
    ) {
        // Example: base +
        // /open-apis/contact/v3/scopes?department_id_type=open_department_id&page_size=100&user_id_type=open_id,
        // with &page_token=... appended only from the second page on.
        return buildOpenApiUrl("/contact/v3/scopes")
            + "?department_id_type=" + urlEncode(departmentIdType)
            + "&page_size=" + SCOPE_PAGE_SIZE
            + "&user_id_type=" + urlEncode(userIdType)
            + (isBlank(pageToken) ? "" : "&page_token=" + urlEncode(pageToken));
    }

    /**
     * 构建子部门分页查询地址。
     *
     * @param departmentId     部门 ID
     * @param departmentIdType department_id 传参类型
     * @param pageToken        分页令牌
     * @return 子部门分页查询地址
     */
    private String buildDepartmentChildrenUrl(
        String departmentId,
        String departmentIdType,
        String pageToken
    ) {
        // The department ID is URL-encoded into the path segment, so reserved characters cannot
        // split the path.
        return buildOpenApiUrl("/contact/v3/departments")
            + "/" + urlEncode(departmentId)
            + "/children?department_id_type=" + urlEncode(departmentIdType)
            + "&page_size=" + DEPARTMENT_CHILDREN_PAGE_SIZE
            + (isBlank(pageToken) ? "" : "&page_token=" + urlEncode(pageToken));
    }

    /**
     * 构建批量用户查询地址。
     *
     * @param userIdType       user_id 传参类型
     * @param departmentIdType department_id 传参类型
     * @param userIds          用户ID列表
     * @return 批量用户查询地址
     */
    private String buildUsersBatchUrl(
        String userIdType,
        String departmentIdType,
        List<String> userIds
    ) {
        // The batch endpoint takes repeated user_ids parameters, one per ID, up to
        // USERS_BATCH_LIMIT per call.
        StringBuilder builder = new StringBuilder(buildOpenApiUrl("/contact/v3/users/batch"));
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

    /**
     * 构建用户结果。
     *
     * @param users 用户列表
     * @return 结果对象
     */
    private Map<String, Object> buildUsersResult(List<Object> users) {
        // The map keeps channelType, total and users in insertion order in the serialized output.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("channelType", "FEISHU");
        result.put("total", users.size());
        result.put("users", users);
        return result;
    }

    /**
     * 向结果集追加去重后的用户数据。
     *
     * @param distinctUsers 去重用户结果集合
     * @param users         待合并用户列表
     * @param userIdType    user_id 传参类型
     */
    private void appendDistinctUsers(Map<String, Object> distinctUsers, List<Object> users, String userIdType) {
        // The first occurrence of a key wins; later duplicates are skipped without merging fields.
        for (Object user : users) {
            String userKey = resolveUserKey(user, userIdType);
            // Keyless users are never matched as duplicates here; they are stored under the map's
            // current size, for example "3" when three entries exist.
            if (!isBlank(userKey) && distinctUsers.containsKey(userKey)) {
                continue;
            }
            distinctUsers.put(isBlank(userKey) ? String.valueOf(distinctUsers.size()) : userKey, user);
        }
    }

    /**
     * 解析用户唯一键。
     *
     * @param user         用户对象
     * @param userIdType   user_id 传参类型
     * @return 用户唯一键
     */
    private String resolveUserKey(Object user, String userIdType) {
        // Anything that is not a Map has no key and is treated as keyless.
        if (!(user instanceof Map)) {
            return null;
        }
        Map<?, ?> userMap = (Map<?, ?>) user;
        // The lookup order is the requested ID type, then open_id, user_id and union_id; with
        // open_id requested, the first two probes read the same field.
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
     * 解析部门ID。
     *
     * @param department       部门信息
     * @param departmentIdType department_id 传参类型
     * @return 部门ID
     */
    private String resolveDepartmentId(Map<?, ?> department, String departmentIdType) {
        // The lookup order is the requested ID type, then department_id, then open_department_id;
        // the result is null when all are missing.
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

    /**
     * 将任意值转换为字符串。
     *
     * @param value 原始值
     * @return 字符串值
     */
    private String asString(Object value) {
        // Non-string JSON values are converted by String.valueOf, for example the number 123
        // becomes "123".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 构建部门用户列表地址。
     *
     * @param rootDepartmentId 根部门 ID
     * @param departmentIdType department_id 传参类型
     * @param userIdType       user_id 传参类型
     * @param pageSize         页大小
     * @param fetchChild       是否拉取子部门
     * @param pageToken        分页令牌
     * @return 部门用户列表地址
     */
    private String buildUsersUrl(
        String rootDepartmentId,
        String departmentIdType,
        String userIdType,
        int pageSize,
        boolean fetchChild,
        String pageToken
    ) {
        // pageSize and fetchChild are appended as plain text, for example
        // page_size=50&fetch_child=false.
        return buildOpenApiUrl("/contact/v3/users/find_by_department")
            + "?department_id=" + urlEncode(rootDepartmentId)
            + "&department_id_type=" + urlEncode(departmentIdType)
            + "&user_id_type=" + urlEncode(userIdType)
            + "&page_size=" + pageSize
            + "&fetch_child=" + fetchChild
            + (isBlank(pageToken) ? "" : "&page_token=" + urlEncode(pageToken));
    }

    /**
     * 构建根据手机号查询飞书用户的地址。
     *
     * @return 请求地址
     */
    private String buildUsersByMobileUrl() {
        // user_id_type is fixed to open_id, so the IDs returned in user_list are open IDs.
        return buildOpenApiUrl("/contact/v3/users/batch_get_id") + "?user_id_type=open_id";
    }

    /**
     * 构建 Feishu OPEN API 地址。
     *
     * @param path OPEN API 路径
     * @return 完整地址
     */
    private String buildOpenApiUrl(String path) {
        // The base URL is resolved on every call rather than cached in this class.
        return baseUrlResolver.resolve().getFeishuBaseUrl() + OPEN_APIS_PATH + path;
    }

    /**
     * 构建根据手机号查询飞书用户的请求体。
     *
     * @param mobile 用户手机号
     * @return 请求体
     */
    private String buildUsersByMobileRequestBody(String mobile) {
        // Produces a body such as {"mobiles":["<mobile>"]}, holding exactly one number.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        List<String> mobiles = new ArrayList<String>();
        mobiles.add(mobile);
        payload.put("mobiles", mobiles);
        return JSON.toJSONString(payload);
    }

    /**
     * 解析手机号查询用户的返回结果。
     *
     * @param data Feishu 返回 data
     * @return 标准化后的用户列表
     */
    private List<Map<String, Object>> normalizeUsersByMobile(JSONObject data) {
        // Each entry is reduced to name, open_id, union_id and user_id; blank fields are omitted
        // and null entries skipped.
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
            // An entry whose four fields are all blank is still added, as an empty map.
            normalizedUsers.add(normalizedUser);
        }
        return normalizedUsers;
    }

    /**
     * 执行 Feishu 用户 GET 请求。
     *
     * @param url     请求地址
     * @param headers 请求头
     * @return 响应内容
     */
    private String executeContactGet(String url, HttpHeaders headers) {
        // GET failures are translated: HTTP 400 becomes ImFeishuAppUnavailableException after the
        // body is logged, other 4xx errors are rethrown as-is, and connection or I/O failures
        // become ImFeishuConnectionFailedException. 5xx errors are not caught here.
        try {
            return httpExecutor.get(url, headers);
        } catch (HttpClientErrorException e) {
            if (HttpStatus.BAD_REQUEST.equals(e.getStatusCode())) {
                String responseBody = normalizeText(e.getResponseBodyAsString());
                FineLoggerFactory.getLogger().error(
                    "Feishu contact api request rejected, url={}, statusCode={}, responseBody={}",
                    url,
                    e.getStatusCode().value(),
                    responseBody,
                    e
                );
                throw new ImFeishuAppUnavailableException();
            }
            FineLoggerFactory.getLogger().error(
                "Feishu contact api request failed, url={}, statusCode={}",
                url,
                e.getStatusCode().value(),
                e
            );
            throw e;
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Feishu api connection failed, url={}", url, e);
            throw new ImFeishuConnectionFailedException();
        }
    }

    /**
     * 执行 Feishu POST 请求。
     *
     * @param url         请求地址
     * @param requestBody 请求体
     * @param headers     请求头
     * @return 响应内容
     */
    private String executeFeishuPost(String url, String requestBody, HttpHeaders headers) {
        // Only connection or I/O failures are translated; anything else from the POST executor
        // propagates unchanged.
        try {
            return httpExecutor.post(url, requestBody, headers);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Feishu api connection failed, url={}", url, e);
            throw new ImFeishuConnectionFailedException();
        }
    }

    /**
     * 创建 JSON 请求头。
     *
     * @return 请求头
     */
    private HttpHeaders createJsonHeaders() {
        // Sets Content-Type to application/json;charset=UTF-8, used for both the POST bodies and
        // the authorized GETs.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * 对查询参数进行 UTF-8 URL 编码。
     *
     * @param value 原始值
     * @return 编码后的值
     */
    private String urlEncode(String value) {
        // URLEncoder uses form encoding, so a space becomes "+". UTF-8 is a charset every JVM must
        // support, so the catch below only satisfies the checked exception.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * 校验 Feishu 返回结果。
     *
     * @param jsonObject      Feishu 响应 JSON
     * @param defaultMessage  默认错误信息
     */
    private void validateFeishuResponse(JSONObject jsonObject, String defaultMessage) {
        // A null object, a missing code or code 0 all pass; callers handle null separately.
        if (jsonObject == null) {
            return;
        }
        Integer code = jsonObject.getInteger("code");
        if (code == null || code == 0) {
            return;
        }
        // Example: code 1 with a blank msg throws IllegalStateException("Fetch Feishu scopes
        // failed") when called from the scopes loop.
        String message = normalizeText(jsonObject.getString("msg"));
        if (isBlank(message)) {
            message = defaultMessage;
        }
        FineLoggerFactory.getLogger().error(
            "Feishu api response invalid, code={}, message={}, response={}",
            code,
            message,
            jsonObject.toJSONString()
        );
        throw new IllegalStateException(message);
    }

    /**
     * 校验 tenant access token 请求结果。
     *
     * @param jsonObject Feishu 响应 JSON
     */
    private void validateTenantAccessTokenResponse(JSONObject jsonObject) {
        // Unlike validateFeishuResponse, a rejection here is logged at info level without the full
        // response and raised as a credential error.
        if (jsonObject == null) {
            return;
        }
        Integer code = jsonObject.getInteger("code");
        if (code == null || code == 0) {
            return;
        }
        FineLoggerFactory.getLogger().info(
            "Feishu tenant access token request rejected, code={}, message={}",
            code,
            normalizeText(jsonObject.getString("msg"))
        );
        throw new ImFeishuCredentialInvalidException();
    }

    /**
     * 校验必填文本参数。
     *
     * @param value       原始值
     * @param message     错误提示
     * @return 标准化后的值
     */
    private String requireText(String value, String message) {
        // Returns the trimmed value, so callers send normalized IDs, secrets and mobiles to
        // Feishu.
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * 返回非空文本或默认值。
     *
     * @param value       原始值
     * @param defaultValue 默认值
     * @return 非空文本
     */
    private String defaultText(String value, String defaultValue) {
        // Returns the trimmed value, or defaultValue when the value is null or whitespace-only.
        return isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * 标准化字符串。
     *
     * @param value 原始值
     * @return 标准化后的字符串
     */
    private String normalizeText(String value) {
        // Keeps null as null but turns whitespace-only text into an empty string, so callers test
        // the result with isBlank.
        return value == null ? null : value.trim();
    }

    /**
     * 向结果集中写入非空文本字段。
     *
     * @param target 目标结果集
     * @param key    字段名
     * @param value  字段值
     */
    private void putIfNotBlank(Map<String, Object> target, String key, String value) {
        // The stored value is the trimmed text; a blank value leaves the key absent rather than
        // mapping it to null.
        String normalizedValue = normalizeText(value);
        if (!isBlank(normalizedValue)) {
            target.put(key, normalizedValue);
        }
    }

    /**
     * 判断字符串是否为空白。
     *
     * @param value 原始值
     * @return 是否为空白
     */
    private boolean isBlank(String value) {
        // Treats null, empty and whitespace-only text alike.
        return value == null || value.trim().isEmpty();
    }

    /**
     * 默认 Feishu HTTP 执行器。
     */
    static class DefaultFeishuHttpExecutor implements FeishuHttpExecutor {
        /**
         * RestTemplate 实例。
         */
        private final RestTemplate restTemplate;

        /**
         * 创建默认 Feishu HTTP 执行器。
         */
        DefaultFeishuHttpExecutor() {
            // A 60 s connect timeout and a 600 s read timeout (60000 and 600000 ms, well within
            // int range); this template is used only by get, not by post.
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            requestFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
            requestFactory.setReadTimeout((int) TimeUnit.SECONDS.toMillis(600));
            this.restTemplate = new RestTemplate(requestFactory);
        }

        /**
         * 执行 POST 请求。
         *
         * @param url         请求地址
         * @param requestBody 请求体
         * @param headers     请求头
         * @return 响应内容
         */
        @Override
        public String post(String url, String requestBody, HttpHeaders headers) {
            // POST bodies go through HttpRequestUtil rather than the RestTemplate built above.
            return HttpRequestUtil.post(url, requestBody, headers);
        }

        /**
         * 执行 GET 请求。
         *
         * @param url     请求地址
         * @param headers 请求头
         * @return 响应内容
         */
        @Override
        public String get(String url, HttpHeaders headers) {
            // Passing a URI rather than a String stops RestTemplate from treating the URL as a
            // template and encoding the already-encoded query again. Non-2xx replies surface as
            // exceptions, which executeContactGet translates.
            return restTemplate
                .exchange(URI.create(url), HttpMethod.GET, new HttpEntity<Object>(headers), String.class)
                .getBody();
        }
    }

    /**
     * The HTTP seam: implementations return the raw response body, which callers parse with
     * fastjson2 and check for null before use.
     */
    interface FeishuHttpExecutor {
        /**
         * 执行 POST 请求。
         *
         * @param url         请求地址
         * @param requestBody 请求体
         * @param headers     请求头
         * @return 响应内容
         */
        String post(String url, String requestBody, HttpHeaders headers);

        /**
         * 执行 GET 请求。
         *
         * @param url     请求地址
         * @param headers 请求头
         * @return 响应内容
         */
        String get(String url, HttpHeaders headers);
    }
}
