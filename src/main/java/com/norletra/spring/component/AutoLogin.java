/*
 * Keeps a "remember me" cookie. set joins the caller's strings with GAP, AES-encrypts the result
 * and URL-encodes it into an HttpOnly cookie on path "/". auto runs only when the request has no
 * session user: it reverses those steps (URL-decode, then AES-decode), splits the text and hands
 * the pieces to an AutoLoginHandler. clear expires the cookie. The three methods share the one Aes
 * instance and the cookie name, so what set writes is what auto can read.
 */
package com.norletra.spring.component;

import com.norletra.crypt.Aes;
import com.norletra.spring.redis.SessionUserInfo;
import com.norletra.util.Util;
import com.norletra.vo.SessionUser;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class AutoLogin {

    private static final String AUTO_LOGIN = "NORLETRA-AUTO-LOGIN";

    @Resource
    private SessionUserInfo sessionUserInfo;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 【注入】项目配置
     */
    @Resource
    ProjectConfig projectConfig;

    /**
     * AES加密算法
     */
    private Aes aes = new Aes();

    /**
     * auto splits with this as a regular expression; none of its characters are special, so it
     * matches literally, but a value that itself contains it splits into extra pieces.
     */
    private static final String GAP = "_@_";

    /**
     * 设置自动登录
     *
     * @param args
     */
    public void set(HttpServletResponse response, int second, String... args) {
        // Any encoding failure is only logged, and no cookie is added; the caller is not told.
        try {
            // 连接成字符串
            String str = StringUtils.join(args, GAP);
            // 加密字符串信息
            str = aes.encode(str);
            str = URLEncoder.encode(str, "utf-8");
            Cookie c = new Cookie(AUTO_LOGIN, str);
            c.setPath("/");
            // Lifetime in seconds; under the Servlet Cookie API a negative value keeps the cookie
            // until the browser closes, and zero deletes it.
            c.setMaxAge(second);
            c.setHttpOnly(true);
            response.addCookie(c);
        } catch (Exception e) {
            logger.error("自动登录写入cookie失败");
        }
    }

    /**
     * 设置自动登录拦截
     *
     * @param request
     * @param clazz
     * @param autoLoginHandler
     */
    public void auto(HttpServletRequest request, Class<? extends SessionUser> clazz, AutoLoginHandler autoLoginHandler) {
        // 若存在登录状态
        SessionUser user = sessionUserInfo.getSessionUser(request, clazz);
        // An existing session user means no cookie work is needed.
        if (user != null) {
            return;
        }
        Cookie[] cs = request.getCookies();
        if (Util.isArrayNotEmpty(cs)) {
            for (Cookie c : cs) {
                if (AUTO_LOGIN.equals(c.getName())) {
                    String usernameAndPassword = c.getValue();
                    if (StringUtils.isBlank(usernameAndPassword)) {
                        // A blank value moves on to the next cookie with the same name.
                        continue;
                    }
                    // 解密字符串信息
                    try {
                        usernameAndPassword = URLDecoder.decode(usernameAndPassword, "utf-8");
                        usernameAndPassword = aes.decode(usernameAndPassword);
                    } catch (Exception e) {
                        logger.error("自动登录解密失败");
                        // A decryption failure is treated like a missing value.
                        usernameAndPassword = null;
                    }
                    if (StringUtils.isNotBlank(usernameAndPassword)) {
                        // Pieces come back in the order set received them: set(resp, 3600, "u",
                        // "p") stores "u_@_p", which splits back into ["u", "p"].
                        String[] arr = usernameAndPassword.split(GAP);
                        boolean isAuto = autoLoginHandler.autoLogin(arr);
                        if (isAuto) {
                            break;
                        }
                    }
                    // Both branches stop the loop, so only the first non-blank cookie with this
                    // name is tried, whether the handler accepts it or not.
                    break;
                }
            }
        }
    }

    public interface AutoLoginHandler {

        /**
         * Returns whether the login succeeded; auto stops after one attempt either way.
         */
        boolean autoLogin(String... args);
    }

    /**
     * 清除自动登录cookie
     */
    public void clear(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cs = request.getCookies();
        if (Util.isArrayNotEmpty(cs)) {
            for (Cookie c : cs) {
                if (AUTO_LOGIN.equals(c.getName())) {
                    // A cookie read from a request carries no path, so "/" is set again to match
                    // the cookie set wrote; max age 0 then tells the browser to delete it.
                    c.setPath("/");
                    c.setMaxAge(0);
                    c.setValue(null);
                    response.addCookie(c);
                    break;
                }
            }
        }
    }
}
