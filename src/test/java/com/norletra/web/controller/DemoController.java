/*
 * A test controller with one small endpoint per framework feature. Login stores a DemoUser in the
 * session through SessionUserInfo, the /secure and /protect handlers declare their requirements
 * only by annotations, /error raises a chosen exception type, and /upload forwards to
 * ProjectConfig.uploadFile. Handler bodies do almost nothing, so a caller of these paths sees only
 * what the annotations and exception handling add around them.
 */
package com.norletra.web.controller;

import com.norletra.annotation.Authority;
import com.norletra.annotation.NeedLogin;
import com.norletra.annotation.RequestProtect;
import com.norletra.annotation.SessionUserParam;
import com.norletra.common.Response;
import com.norletra.exception.ShowMessageException;
import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.SessionUserInfo;
import com.norletra.web.WebConfig.DemoUser;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@ResponseBody
public class DemoController {

    @Resource
    SessionUserInfo sessionUserInfo;
    @Resource
    ProjectConfig projectConfig;

    @RequestMapping("/login")
    public Response login(HttpServletRequest request, Long id, String name, int level) {
        DemoUser user = new DemoUser();
        user.setId(id);
        user.setName(name);
        user.setLevel(level);
        sessionUserInfo.setSessionUser(request, user);
        return Response.createSuccess();
    }

    @NeedLogin(DemoUser.class)
    @RequestMapping("/secure/me")
    public Response me(@SessionUserParam DemoUser user) {
        // The cast makes Java choose the createSuccess(Object) overload for the name.
        return Response.createSuccess((Object) user.getName());
    }

    @RequestMapping("/secure/open")
    public Response open() {
        return Response.createSuccess();
    }

    @NeedLogin(DemoUser.class)
    @Authority({2})
    @RequestMapping("/secure/admin")
    public Response admin() {
        return Response.createSuccess();
    }

    @NeedLogin(DemoUser.class)
    @Authority(value = {2}, intercept = false)
    @RequestMapping("/secure/free")
    public Response free() {
        return Response.createSuccess();
    }

    @RequestProtect(value = "m-2-1", flag = 2)
    @RequestMapping("/protect/minute")
    public Response minute() {
        return Response.createSuccess();
    }

    @RequestProtect(value = "h-1-1", flag = 3)
    @RequestMapping("/protect/hour")
    public Response hour() {
        return Response.createSuccess();
    }

    @RequestMapping("/error")
    public Response error(@RequestParam int n) {
        // n is required. 1 gives a NullPointerException, 2 a RuntimeException whose cause is a
        // DuplicateKeyException, and 4 a DuplicateKeyException caused by an SQLException; any
        // other value, 3 included, gives a ShowMessageException.
        if (n == 1) {
            throw new NullPointerException("npe");
        } else if (n == 2) {
            throw new RuntimeException(new DuplicateKeyException("dup"));
        } else if (n == 4) {
            throw new DuplicateKeyException("dup", new java.sql.SQLException("Duplicate entry"));
        }
        throw new ShowMessageException("请先登录");
    }

    @RequestMapping("/upload")
    public Response upload(HttpServletRequest request, @RequestParam(defaultValue = "0") int width, @RequestParam(defaultValue = "0") float scale) {
        // For width > 0, width is passed for both dimensions with the given scale and 0.8f:
        // width=200, scale=0.3 gives uploadFile(request, "file", 0.3f, 200, 200, 0.8f). Otherwise
        // scale is ignored and 0.5f, 0, 0, 0f are passed; a width without scale sends scale 0.
        return width > 0 ? projectConfig.uploadFile(request, "file", scale, width, width, 0.8f) : projectConfig.uploadFile(request, "file", 0.5f, 0, 0, 0f);
    }
}
