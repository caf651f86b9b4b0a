package com.fr.decision.webservice;

/**
 * Host stand-in: the BI platform's JSON envelope for controller answers: data on success, an
 * error code and message on failure.
 */
public class Response {

    private Object data;

    private String errorCode;

    private String errorMsg;

    private int status = 200;

    public static Response ok(Object data) {
        Response response = new Response();
        response.data = data;
        return response;
    }

    public static Response success() {
        return ok("success");
    }

    public static Response error(String errorCode, String errorMsg) {
        Response response = new Response();
        response.errorCode = errorCode;
        response.errorMsg = errorMsg;
        return response;
    }

    /**
     * An error answered with the given HTTP status.
     */
    public static Response error(int status, String errorCode, String errorMsg) {
        Response response = error(errorCode, errorMsg);
        response.status = status;
        return response;
    }

    public int getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
