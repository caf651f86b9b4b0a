package com.solberix.plugin.conversation.util;

import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.util.concurrent.TimeUnit;

/**
 * All methods share one RestTemplate. A 4xx or 5xx response raises an exception from
 * RestTemplate's default error handler instead of returning a body.
 */
public class HttpRequestUtil {

    /**
     * Connecting may take up to 60,000 ms, and reads may wait 600,000 ms (10 minutes).
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60); // ms
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(600); // ms
    private static RestTemplate restTemplate = null;

    /**
     * 发送 HTTP 格式的 Get 请求
     *
     * @param url 请求的地址
     * @return 返回请求的结果
     */
    public static String get(String url) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.GET, new HttpEntity<>(createHttpHeader()), String.class);
        // The body is null when the response carries none.
        return responseEntity.getBody();
    }

    /**
     * 以 HTTP 的格式发送 POST 请求
     *
     * @param url  请求地址
     * @param body 请求体
     * @return 返回响应结果
     */
    public static String post(String url, String body) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.POST, new HttpEntity<>(body, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    /**
     * Uses the caller's headers as given, so no JSON content type is added here.
     */
    public static String post(String url, String body, HttpHeaders headers) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
        return responseEntity.getBody();
    }

    /**
     * 以 HTTP 的格式发送 PUT 请求
     *
     * @param url  请求地址
     * @param body 请求体
     * @return 返回响应结果
     */
    public static String put(String url, String body) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.PUT, new HttpEntity<>(body, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }


    /**
     * 以 HTTP 的格式发送 DELETE 请求
     *
     * @param url  请求的地址
     * @param body 请求体对象
     * @return 返回服务端响应的内容
     */
    public static String delete(String url, String body) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.DELETE, new HttpEntity<>(body, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    /**
     * 获取 Spring 的 HTTP 客户端的实例
     */
    private static RestTemplate getHttpClient() {
        // Built on first use and reused by every later request, so these timeouts apply to all
        // calls.
        if (HttpRequestUtil.restTemplate == null) {
            SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
            // 连接超时时间 单位：毫秒
            simpleClientHttpRequestFactory.setConnectTimeout(TIMEOUT);
            // 响应超时时间 单位：毫秒
            simpleClientHttpRequestFactory.setReadTimeout(READ_TIMEOUT);
            HttpRequestUtil.restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        }
        return HttpRequestUtil.restTemplate;
    }

    /**
     * 创建一个 JSON 的 HTTP Header
     *
     * @return HttpHeaders
     */
    private static HttpHeaders createHttpHeader() {
        HttpHeaders header = new HttpHeaders();
        header.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return header;
    }
}
