/*
 * Guards controller methods in two annotation-driven steps before they run. preHandle requires
 * @NeedLogin on the method or its class, then asks SessionUserInfo for the session user with that
 * annotation's value; a missing annotation or a missing user writes a NO_AUTH response and stops
 * the request. When @Authority is present with intercept set, the subclass's check decides with
 * the annotation's rights, and isok writes NO_AUTH on refusal. Handlers that are not controller
 * methods pass untouched.
 */
package com.norletra.spring.interceptor;

import com.norletra.annotation.Authority;
import com.norletra.annotation.NeedLogin;
import com.norletra.common.Response;
import com.norletra.common.ResponseCode;
import com.norletra.spring.redis.SessionUserInfo;
import com.norletra.vo.SessionUser;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 应用权限拦截器
 * 
 * 接口必须标注@NeedLogin，否则拒绝访问；登录信息没取到则提示无权访问错误
 * 标注@Authority的接口再经过子类实现的权限检测，未通过则提示无权访问错误
 */
@Component
public abstract class AuthorityInterceptor implements HandlerInterceptor {

	@Resource
	SessionUserInfo sessionUserInfo;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {

		// 判断接口是否需要登录
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			// 先从方法上找@NeedLogin
			NeedLogin needLogin = handlerMethod.getMethodAnnotation(NeedLogin.class);
			// A method-level annotation takes precedence; the class is consulted only when the
			// method has none.
			if (needLogin == null) {
				Class<?> clazz = handlerMethod.getBeanType();
				// 再从类上找@NeedLogin
				needLogin = clazz.getAnnotation(NeedLogin.class);
			}

			// 没有@NeedLogin标注，拒绝访问
			if (needLogin == null) {
				// Endpoints are closed by default: reaching here means neither the method nor its
				// class declared @NeedLogin.
				Response.createFail(ResponseCode.Common.NO_AUTH).response(response);
				return false;
			}

			// 获取登陆信息
			SessionUser sessionUser = sessionUserInfo.getSessionUser(request, needLogin.value());
			if (sessionUser == null) {
				// 无访问权限
				Response.createFail(ResponseCode.Common.NO_AUTH).response(response);
				return false;
			}

			// 判断接口是否需要权限检测
			Authority authority = handlerMethod.getMethodAnnotation(Authority.class);
			if (authority == null) {
				Class<?> clazz = handlerMethod.getBeanType();
				// 再从类上找@Authority
				authority = clazz.getAnnotation(Authority.class);
			}

			// With intercept false the annotation is present but check is skipped, so login alone
			// is enough.
			if (authority != null) {
				// 需经过自定义权限检测
				return !authority.intercept() || isok(request, response, sessionUser, authority.value());
			}
		}

		// Non-controller handlers, and logged-in requests to methods without @Authority, are let
		// through.
		return true;
	}

	/**
	 * 是否通过权限检测
	 * 
	 * @param request
	 * @param response
	 * @param sessionUser
	 * @param rights
	 */
	protected abstract boolean check(HttpServletRequest request, HttpServletResponse response,
			SessionUser sessionUser, int[] rights);

	/**
	 * Wraps check so that every refusal writes the same NO_AUTH response; implementations only
	 * need to return the decision.
	 */
	private boolean isok(HttpServletRequest request, HttpServletResponse response, SessionUser sessionUser, int[] rights)
			throws Exception {
		// 是否通过权限检测
		boolean isOk = check(request, response, sessionUser, rights);
		if (!isOk) {
			// 无访问权限
			Response.createFail(ResponseCode.Common.NO_AUTH).response(response);
		}
		return isOk;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
	}
}
