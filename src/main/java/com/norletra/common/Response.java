/*
 * Builds the uniform result object for requests, a code, a message and optional data, and can
 * write it as UTF-8 JSON to a servlet response. The static factories fill the code and message
 * from ResponseCode.Common, so callers choose only success or failure, an optional message or
 * payload, or a specific ResponseCode. isSuccess compares only the code, never the message.
 */
package com.norletra.common;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 请求返回结果
 */
public class Response {

    private int code;
    private String msg;
    private Object data;

    public Response(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Response createSuccess() {
        return createSuccess(ResponseCode.Common.SUCCESS.getMsg());
    }

    public static Response createSuccess(String msg) {
        return new Response(ResponseCode.Common.SUCCESS.getCode(), msg, null);
    }

    /**
     * With a null argument the compiler picks createSuccess(String), the more specific overload,
     * so the null becomes the message rather than the data.
     */
    public static Response createSuccess(Object data) {
        return new Response(ResponseCode.Common.SUCCESS.getCode(), ResponseCode.Common.SUCCESS.getMsg(), data);
    }

    public static Response createFail() {
        return createFail(ResponseCode.Common.ERROR);
    }

    public static Response createFail(String msg) {
        return new Response(ResponseCode.Common.ERROR.getCode(), msg, null);
    }

    public static Response createFail(ResponseCode responseCode) {
        return new Response(responseCode.getCode(), responseCode.getMsg(), null);
    }

    public boolean isSuccess() {
        return code == ResponseCode.Common.SUCCESS.getCode();
    }

    /**
     * 以JSON写出到响应
     *
     * @param response
     */
    public void response(HttpServletResponse response) throws IOException {
        // The encoding must be set before getWriter is first called, or the writer keeps its
        // earlier charset.
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/json;charset=utf-8");
        // fastjson serializes through the getters, so the JSON object has the keys code, msg and
        // data.
        response.getWriter().write(JSON.toJSONString(this));
        response.getWriter().flush();
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
