/*
 * Turns exceptions thrown from Spring MVC controllers into a failure Response body. Narrow
 * handlers cover binding, HTTP method, type mismatch, missing parameter and media type errors:
 * each logs one line and returns a fixed code. ShowMessageException returns its own message and is
 * not logged. Anything else reaches the Throwable handler, which logs the stack trace, passes the
 * exception with the injected LogWriter list to LogWriterUtil, maps it to a code and, outside
 * production, adds the detail message. Spring picks the handler whose declared type is closest to
 * the thrown exception, so the catch-all runs only when no narrower handler matches.
 */
package com.norletra.spring.component;

import com.norletra.common.Response;
import com.norletra.common.ResponseCode;
import com.norletra.enums.LogLvlEnum;
import com.norletra.exception.ShowMessageException;
import com.norletra.vo.LogWriter;
import com.norletra.vo.LogWriterUtil;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 控制器异常处理器
 */
@ControllerAdvice
public class ControllerExceptionHandler {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 【注入】项目配置
     */
    @Resource
    ProjectConfig projectConfig;

    /**
     * 【注入】日志写入
     */
    @Resource
    List<LogWriter> logWriters;

    /**
     * 提示拦截器
     *
     * @return
     */
    @ExceptionHandler(Throwable.class)
    @ResponseBody
    public Response exception(Throwable e) {
        // Only this handler logs the full stack trace; the narrow handlers below log just the
        // message.
        logger.error(e.getMessage(), e);
        LogWriterUtil.writeErrorLog(logWriters, LogLvlEnum.ERROR, e);
        ResponseCode responseCode;
        // Only the exception and its direct cause are checked, so a duplicate-key error wrapped
        // two levels deep falls through to SYSTEM_ERROR.
        Throwable cause = e.getCause();
        if (e instanceof NullPointerException) {
            responseCode = ResponseCode.Common.NULL_POINTER;
        } else if (e instanceof DuplicateKeyException || cause instanceof DuplicateKeyException) {
            responseCode = ResponseCode.Common.DATA_DUPLICATE;
        } else if (e instanceof DataIntegrityViolationException || cause instanceof DataIntegrityViolationException) {
            responseCode = ResponseCode.Common.DATA_INVALID;
        } else {
            responseCode = ResponseCode.Common.SYSTEM_ERROR;
        }
        // 线上环境，不用提示详细错误
        if (!projectConfig.isProduction()) {
            // Outside production the code's message is followed by the cause's message when there
            // is a cause, otherwise by the exception's own message.
            return Response.createFail(responseCode.getMsg() + " " + (cause == null ? e.getMessage() : cause.getMessage()));
        } else {
            // In production only the code is sent, with no exception text.
            return Response.createFail(responseCode);
        }
    }

    /**
     * 提示拦截器
     *
     * @return
     */
    @ExceptionHandler(ShowMessageException.class)
    @ResponseBody
    public Response showMessageException(ShowMessageException e) {
        // 校验失败，一般作为正常逻辑处理，不写异常日志
        return Response.createFail(e.getMessage());
    }

    /**
     * 类型转换错误拦截
     *
     * @param e
     * @return
     */
    @ExceptionHandler(BindException.class)
    @ResponseBody
    public Response bindException(BindException e) {
        // Binding failures of request data onto command objects are reported as CANNOT_PARSE.
        logger.error("类型转换失败：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.CANNOT_PARSE);
    }

    /**
     * 请求方法类型不支持错误拦截
     *
     * @param e
     * @return
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseBody
    public Response httpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException e) {
        // A request whose HTTP method the mapping does not accept gets METHOD_ERROR.
        logger.error("方法类型不支持：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.METHOD_ERROR);
    }

    /**
     * 类型不匹配错误拦截
     *
     * @param request
     * @param e
     * @return
     */
    @ExceptionHandler(TypeMismatchException.class)
    @ResponseBody
    public Response typeMismatchException(HttpServletRequest request, TypeMismatchException e) {
        // The request URI is logged so the failing endpoint can be found; the client gets the same
        // CANNOT_PARSE code as binding failures.
        logger.error("请求路径：" + request.getRequestURI() + " 参数类型不匹配：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.CANNOT_PARSE);
    }

    /**
     * 缺少必填参数拦截
     *
     * @param request
     * @param e
     * @return
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    @ResponseBody
    public Response missingServletRequestParameterException(HttpServletRequest request, MissingServletRequestParameterException e) {
        // A required request parameter was absent; the URI is logged and LACK is returned.
        logger.error("请求路径：" + request.getRequestURI() + " 缺少参数：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.LACK);
    }

    /**
     * 参数格式不满足条件
     *
     * @param e
     * @return
     */
    @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    @ResponseBody
    public Response httpMediaTypeNotAcceptableException(HttpMediaTypeNotAcceptableException e) {
        // Raised when the response cannot be produced in a media type the client accepts; answered
        // with FORMAT_ERROR.
        logger.error("参数格式错误：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.FORMAT_ERROR);
    }

    /**
     * 请求格式不满足条件
     *
     * @param e
     * @return
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    @ResponseBody
    public Response httpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
        // Raised when the request's content type is not supported; answered with
        // REQUEST_FORMAT_ERROR.
        logger.error("请求格式错误：" + e.getMessage());
        return Response.createFail(ResponseCode.Common.REQUEST_FORMAT_ERROR);
    }
}
