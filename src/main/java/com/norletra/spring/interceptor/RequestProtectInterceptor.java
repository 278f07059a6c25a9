/*
 * Rate-limits endpoints marked @RequestProtect using counters in Redis. preHandle builds a client
 * key from the IP, the user-agent or both according to the annotation's flag, and refuses at once
 * if that key is blacklisted. It then increments a counter for the current minute or hour for each
 * rule. When a counter exceeds its rule's maximum, the client is blacklisted for the rule's number
 * of minutes and a REQUEST_FAST response is written. Keys carry the project name from
 * ProjectConfig, keeping counts per project.
 */
package com.norletra.spring.interceptor;

import com.norletra.annotation.RequestProtect;
import com.norletra.common.Response;
import com.norletra.common.ResponseCode;
import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.util.DateUtil;
import com.norletra.util.HttpServletUtil;

import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Description: 接口保护拦截器 <br>
 */
@Component
public class RequestProtectInterceptor implements HandlerInterceptor {

	@Resource
	RedisDao		redisDao;

	@Resource
	ProjectConfig	projectConfig;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// 判断接口是否需要保护
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			// 先从方法上找@RequestProtect
			RequestProtect requestProtect = handlerMethod.getMethodAnnotation(RequestProtect.class);
			if (requestProtect == null) {
				Class<?> clazz = handlerMethod.getBeanType();
				// 再从类上找@RequestProtect
				requestProtect = clazz.getAnnotation(RequestProtect.class);
			}
			if (requestProtect == null) {
				// 没有包含过滤注解，不处理
				return true;
			}

			// 判断IP或者设备，当某一类用户访问超过设置值时，拒绝访问
			String userAgent = request.getHeader("user-agent");
			String ip = HttpServletUtil.getIpAddr(request);

			// Each counter key embeds the client and the current minute or hour, so a new window
			// starts a fresh key instead of resetting an old one.
			String ipMinuteVisitCount = projectConfig.projectName + ":ipTotal:ipMinuteVisitCount_%s_%s";
			String ipHourVisitCount = projectConfig.projectName + ":ipTotal:ipHourVisitCount_%s_%s";
			String ipBad = projectConfig.projectName + ":ipTotal:ipBad_%s";

			// 单位-次数-时间
			String[] rules = requestProtect.value();
			// 标志:1-ip,2-客户端,3-ip+客户端
			int flag = requestProtect.flag();

			// Any flag other than 2 or 3 falls back to the IP.
			String clientFlag = ip;
			switch (flag) {
			case 1:
				clientFlag = ip;
				break;
			case 2:
				clientFlag = userAgent;
				break;
			case 3:
				clientFlag = ip + "-" + userAgent;
				break;
			}

			// 判断此客户端类型是否列入黑名单
			String result = redisDao.get(String.format(ipBad, clientFlag), String.class);
			if (StringUtils.isNotBlank(result)) {
				Response.createFail(ResponseCode.Common.REQUEST_FAST).response(response);
				return false;
			}

			// Rules run in order and the first one exceeded ends the loop, so later rules are not
			// counted for that request.
			for (String rule : rules) {
				// Each rule must have three dash-separated parts, unit-max-minutes such as
				// m-10-30, with the second and third parsing as integers.
				String[] arr = rule.split("-");
				String timeType = arr[0];
				Integer maxCount = Integer.parseInt(arr[1]);
				Integer disabledTime = Integer.parseInt(arr[2]);

				String key = "";
				Integer count = 0;
				if ("m".equalsIgnoreCase(timeType)) {
					// 分钟级
					String dateMinuteStr = DateUtil.formatDate(new Date(), "yyyyMMddHHmm");
					// 一分钟访问次数：客户端标志_分钟
					key = String.format(ipMinuteVisitCount, clientFlag, dateMinuteStr);
					redisDao.incr(key);
					// The key lives five minutes, longer than its one-minute window, so it stays
					// readable for the whole minute and is removed afterwards.
					redisDao.expire(key, 5 * 60L);
					// 获得当前的计数次数
					count = redisDao.get(key, Integer.class);
					if (count == null) {
						count = 0;
					}
				} else if ("h".equalsIgnoreCase(timeType)) {
					// 小时级
					String dateHourStr = DateUtil.formatDate(new Date(), "yyyyMMddHH");
					// 一小时访问次数：客户端标志_小时
					key = String.format(ipHourVisitCount, clientFlag, dateHourStr);
					redisDao.incr(key);
					// Likewise kept for five hours, well past its one-hour window.
					redisDao.expire(key, 5 * 60 * 60L);
					// 获得当前的计数次数
					count = redisDao.get(key, Integer.class);
					if (count == null) {
						count = 0;
					}
				}
				// The test is strictly greater, so with m-10-30 the 10th request in a minute
				// passes and the 11th blocks the client for 30 minutes; a unit other than m or h
				// leaves count at 0, so that rule blocks nothing unless its maximum is negative.
				if (count > maxCount) {
					// 超过最大访问次数，加入黑名单一段时间（分钟）
					key = String.format(ipBad, clientFlag);
					redisDao.set(key, 1);
					// disabledTime is in minutes; multiplying by 60 puts it in the same unit as
					// the 5 * 60 used for the minute counter.
					redisDao.expire(key, disabledTime * 60);
					Response.createFail(ResponseCode.Common.REQUEST_FAST).response(response);
					return false;
				}
			}
		}
		return true;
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
