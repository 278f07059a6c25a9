/*
 * Records logged-in users in Redis next to the servlet session and cleans up those records.
 * setSessionUser stores only the user id in the HTTP session and writes three Redis entries: the
 * session id in an app-wide sorted set scored by the negated login time, a per-session copy of the
 * user, and the full user keyed by type and id, the last two lasting 30 days. getSessionUser reads
 * the id back from the session and loads the full user from Redis. Session expiry and deletion
 * events, and a scan at startup for entries older than 30 days, remove the sorted-set entry and
 * the per-session record.
 */
package com.norletra.spring.redis;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.util.HttpServletUtil;
import com.norletra.util.Util;
import com.norletra.vo.SessionUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.session.events.SessionCreatedEvent;
import org.springframework.session.events.SessionDeletedEvent;
import org.springframework.session.events.SessionExpiredEvent;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class SessionUserInfo {

	@Resource RedisDao redisDao;
	@Resource ProjectConfig projectConfig;
	
	/**
	 * Redis keys start with appName, which keeps entries for different appName values apart.
	 */
	public String getSessionIdListKey() {
		return projectConfig.appName + ":SESSION";
	}
	public String getSessionIdUserKey(String sessionId) {
		return projectConfig.appName + ":SESSION-USER:" + sessionId;
	}
	public String getUserKey(String userType, Serializable userId) {
		return projectConfig.appName + ":USER:" + userType + ":" + userId;
	} 
	/**
	 * This session attribute name has no app prefix and there is one per user type, so a session
	 * can hold one user of each type at the same time.
	 */
	public String getSessionUserIdKey(String userType) {
		return "USER-ID-" + userType;
	} 
	
	public void setSessionUser(HttpServletRequest request, SessionUser sessionUser) {
		HttpSession session = request.getSession();
		session.setAttribute(getSessionUserIdKey(sessionUser.getUserType()), sessionUser.getId());
		
		sessionUser._sessionId = session.getId();
		sessionUser._ip = HttpServletUtil.getIpAddr(request);
		sessionUser._createDate = new Date();
		// Negating the creation time in milliseconds gives newer logins lower scores, so ascending
		// order lists the newest first; checkInvalidSession depends on this sign.
		redisDao.zAdd(getSessionIdListKey(), -(sessionUser._createDate.getTime()), session.getId());
		redisDao.set(getSessionIdUserKey(session.getId()), getOnlineUser(sessionUser));
		// 60*60*24*30 = 2,592,000 seconds, or 30 days.
		redisDao.expire(getSessionIdUserKey(session.getId()), 60 * 60 * 24 * 30);//30日有效；
		// This key is built from type and id, not from the session, so logging the same user in
		// again overwrites the one entry that all their sessions share.
		redisDao.set(getUserKey(sessionUser.getUserType(), sessionUser.getId()), sessionUser);
		redisDao.expire(getUserKey(sessionUser.getUserType(), sessionUser.getId()), 60 * 60 * 24 * 30);//30日有效；
	}
	private SessionUser getOnlineUser(SessionUser sessionUser) {
		// An anonymous subclass whose getters read through to the given user, with only the three
		// session fields copied onto it.
		SessionUser su = new SessionUser() {
			public Serializable getId() {return sessionUser.getId();}
			public String getName() {return sessionUser.getName();}
			public String getUserType() {return sessionUser.getUserType();}
		};
		su._sessionId = sessionUser._sessionId;
		su._ip = sessionUser._ip;
		su._createDate = sessionUser._createDate;
		return su;
	}
	public <T extends SessionUser> T getSessionUser(HttpServletRequest request, Class<T> clazz) {
		// Passing false avoids creating a session for a request that has none; in that case the
		// method returns null.
		HttpSession session = request.getSession(false);
		if(session != null){
			// getUserType builds an instance of clazz to find the type, so the lookup only matches
			// what setSessionUser stored when clazz reports the same user type.
			Serializable userId = (Serializable)session.getAttribute(getSessionUserIdKey(getUserType(clazz))); 
			if(userId != null) {
				return redisDao.get(getUserKey(getUserType(clazz), userId), clazz);
			}
		}
		return null;
	}
	
	public <T extends SessionUser> T getSessionUser(Class<T> clazz) {
		// Needs a request bound to the current thread by Spring; outside a request,
		// getRequestAttributes returns null and this line throws.
		HttpServletRequest request =  ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		return getSessionUser(request, clazz);
	}
	private static <T extends SessionUser> String getUserType(Class<T> clazz) {
		try {
			// clazz needs an accessible no-argument constructor, and any failure here is rethrown
			// as a RuntimeException.
			SessionUser sessionUser = clazz.newInstance();
			return sessionUser.getUserType();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@EventListener
	public void onCreated(SessionCreatedEvent event) {
		
	}
	@EventListener
	public void onExpired(SessionExpiredEvent event) {
		// The user entry under getUserKey is left in place and only lapses through its 30-day
		// expiry.
		removeSessionIdUser(event.getSessionId());
	}
	@EventListener
	public void onDeleted(SessionDeletedEvent event) {
		removeSessionIdUser(event.getSessionId());
	}
	
	public void removeSessionIdUser(String sessionId) {
		redisDao.zRem(getSessionIdListKey(), sessionId);
		redisDao.del(getSessionIdUserKey(sessionId));
	}
	
	@PostConstruct
	public void checkInvalidSession() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -30);//30天前
		long timeInMillis = calendar.getTimeInMillis();
		// The cutoff is 30 days before now, negated. For example, with a cutoff of 1,000, a
		// session created at 900 scores -900, which is at least -1,000, so it is removed; one
		// created at 1,100 scores -1,100 and is kept.
		long min = -timeInMillis;
		long max = Long.MAX_VALUE;
		// Long.MAX_VALUE as the upper bound takes in every entry at or above min, which means
		// every login at or before the cutoff.
		Set<String> sessionIdList = redisDao.zRangeByScore(getSessionIdListKey(), min , max , String.class);
		if(Util.isCollectionNotEmpty(sessionIdList)){
			for (String sessionId : sessionIdList) {
				removeSessionIdUser(sessionId);
			}
		}
	}
	
}
