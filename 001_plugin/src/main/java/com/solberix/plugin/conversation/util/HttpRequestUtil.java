/*
 * A small JSON HTTP client. Each verb method sends the given body with the Content-Type
 * application/json;charset=UTF-8 and returns the response body as a String. All calls share one
 * RestTemplate, built on first use with a 60-second connect timeout and a 600-second read timeout.
 * Error statuses are handled by RestTemplate's own error handling and are not caught here.
 */
package com.solberix.plugin.conversation.util;

import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.util.concurrent.TimeUnit;

public class HttpRequestUtil {
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60L);
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(600L);

    /**
     * Stays null until the first request and is read through getHttpClient.
     */
    private static RestTemplate restTemplate;

    public static String get(String url) {
        // A GET carries only headers, yet the JSON Content-Type is still set. getBody() is null
        // when the response has no body.
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.GET, new HttpEntity<>(createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    public static String post(String url, String requestBody) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.POST, new HttpEntity<>(requestBody, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    public static String put(String url, String requestBody) {
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.PUT, new HttpEntity<>(requestBody, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    public static String delete(String url, String requestBody) {
        // DELETE goes through exchange so that a request body can travel with it, which
        // RestTemplate.delete does not accept.
        ResponseEntity<String> responseEntity = getHttpClient().exchange(url, HttpMethod.DELETE, new HttpEntity<>(requestBody, createHttpHeader()), String.class);
        return responseEntity.getBody();
    }

    private static RestTemplate getHttpClient() {
        if (restTemplate == null) {
            SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
            simpleClientHttpRequestFactory.setConnectTimeout(TIMEOUT);
            simpleClientHttpRequestFactory.setReadTimeout(READ_TIMEOUT);
            restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
        }
        return restTemplate;
    }

    private static HttpHeaders createHttpHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }
}
