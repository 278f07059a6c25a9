/*
 * Pairs an int code with a message for responses. Common holds the shared codes, grouped by range:
 * 0-3 for the request outcome, 10-15 for parameter errors, 20-21 for data errors, and 90-99 for
 * login, permission, rate and system errors.
 */
package com.norletra.common;

import com.norletra.annotation.Description;

public interface ResponseCode {

    public int getCode();

    public String getMsg();

    @Description("基础公共返回码(0-99)")
    public enum Common implements ResponseCode {

        //请求错误
        SUCCESS(0, "请求成功"),
        ERROR(1, "请求失败"),
        TIMEOUT(2, "请求超时"),
        NULL_POINTER(3, "空指针"),
        //参数错误
        NULL(10, "参数为空"),
        CANNOT_PARSE(11, "参数无法解析"),
        REQUEST_FORMAT_ERROR(12, "请求格式错误"),
        FORMAT_ERROR(13, "参数格式错误"),
        LACK(14, "缺少必要参数"),
        METHOD_ERROR(15, "方法使用错误"),
        //数据错误
        DATA_DUPLICATE(20, "数据重复，请检查后再提交"),
        DATA_INVALID(21, "数据超过有效范围或不合法"),
        //其它错误
        NO_LOGIN(90, "未登录或者登录超时"),
        OTHER_LOGIN(91, "账号异地登录"),
        NO_AUTH(92, "权限不足"),
        REQUEST_FAST(93, "请求过于频率，请稍候再试"),
        ILLEGAL(98, "非法请求"),
        /**
         * The trailing comma before the semicolon is legal, so a new constant can be appended
         * without touching this line.
         */
        SYSTEM_ERROR(99, "系统繁忙，请稍候再试"),;


        /**
         * Each constant stores its code and message here, and the two getters simply return them.
         */
        Common(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        private int code;
        private String msg;

        @Override
        public int getCode() {
            return this.code;
        }

        @Override
        public String getMsg() {
            return this.msg;
        }
    }
}
