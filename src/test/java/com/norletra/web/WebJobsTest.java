/*
 * Runs the web layer end to end through MockMvc against WebConfig, with project.properties
 * overridden for the project name and upload location. Requests share one mock session, so a login
 * through /login stays in effect for later calls in the same test. JSON answers are parsed to read
 * their code, msg and data. Other tests call singleton beans directly: session bookkeeping in
 * Redis, auto-login cookies, scheduled jobs and transactional services. They check the effects in
 * Redis, in the log sink, in the database and in the upload folder. Tests that change shared
 * config restore it in finally blocks.
 */
package com.norletra.web;

import com.norletra.common.ResponseCode;
import com.norletra.enums.MasterSlaveEnum;
import com.norletra.enums.ProfileEnum;
import com.norletra.spring.component.AutoLogin;
import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.spring.redis.SessionUserInfo;
import com.norletra.web.WebConfig.DemoUser;
import com.norletra.web.jobtask.DemoJob;
import com.norletra.web.service.DemoService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.session.MapSession;
import org.springframework.session.events.SessionDeletedEvent;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = WebConfig.class)
@TestPropertySource(locations = "/project.properties", properties = {"project.name=norletra-web-test", "project.app=norletra-web-app",
        "file-upload.path=${java.io.tmpdir}/norletra-upload", "file-upload.http=http://files.local"})
public class WebJobsTest {

    @Resource WebApplicationContext context;
    @Resource SessionUserInfo sessionUserInfo;
    @Resource RedisDao redisDao;
    @Resource ProjectConfig projectConfig;
    @Resource AutoLogin autoLogin;
    @Resource WebConfig.Logs logs;
    @Resource DemoJob demoJob;
    @Resource DemoService demoService;
    @Resource JdbcTemplate jdbcTemplate;

    MockMvc mvc;
    // JUnit 4 creates a new instance for each test method, so each test gets a fresh session and
    // logins do not carry over between tests.
    MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // The Logs bean is a singleton in the cached test context, so it is emptied before each
        // test; the log indices asserted below count from zero.
        logs.logs.clear();
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // Attaches the shared session so logins persist, and decodes the body as UTF-8 so the
        // Chinese messages survive.
        return JSON.parseObject(mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private void login(long id, int level) throws Exception {
        // The user's name is "user" followed by the id, which the assertions below compare
        // against.
        call(get("/login").param("id", "" + id).param("name", "user" + id).param("level", "" + level));
    }

    @Test
    public void sessionUserIsKeptInRedisAndDroppedWithItsSession() throws Exception {
        login(7, 1);
        String key = sessionUserInfo.getSessionIdUserKey(session.getId());
        // After login the user object is stored under a key built from the class name and the id.
        // The session id maps to a user key, and the session id is listed in a sorted set.
        assertEquals("user7", redisDao.get(sessionUserInfo.getUserKey("DemoUser", 7L), DemoUser.class).getName());
        assertTrue(redisDao.exists(key));
        assertTrue(redisDao.zRange(sessionUserInfo.getSessionIdListKey(), String.class).contains(session.getId()));
        // Publishing a SessionDeletedEvent for this session id must remove both its user mapping
        // and its entry in the session list.
        context.publishEvent(new SessionDeletedEvent(this, new MapSession(session.getId())));
        assertFalse(redisDao.exists(key));
        assertFalse(redisDao.zRange(sessionUserInfo.getSessionIdListKey(), String.class).contains(session.getId()));

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -31);
        // Scores are negated epoch milliseconds, so the session from 31 days ago gets the larger
        // score, much as -1000 is larger than -4000.
        redisDao.zAdd(sessionUserInfo.getSessionIdListKey(), -calendar.getTimeInMillis(), "old-session");
        redisDao.set(sessionUserInfo.getSessionIdUserKey("old-session"), "x");
        redisDao.zAdd(sessionUserInfo.getSessionIdListKey(), -System.currentTimeMillis(), "new-session");
        // The 31-day-old session must lose its user mapping while new-session stays listed, which
        // zRem confirms by removing exactly one member.
        sessionUserInfo.checkInvalidSession();
        assertFalse(redisDao.exists(sessionUserInfo.getSessionIdUserKey("old-session")));
        assertEquals(Long.valueOf(1), redisDao.zRem(sessionUserInfo.getSessionIdListKey(), "new-session"));
    }

    @Test
    public void authorityInterceptorAndSessionUserParameter() throws Exception {
        int noAuth = ResponseCode.Common.NO_AUTH.getCode();
        // Without a login the secure path is refused with NO_AUTH.
        assertEquals(noAuth, call(get("/secure/me")).getIntValue("code"));
        login(8, 1);
        // A level-1 user reaches /secure/me, whose data is the user name, and /secure/free, but
        // not /secure/open or /secure/admin. Logging in again as level 2 in the same session then
        // opens /secure/admin.
        assertEquals("user8", call(get("/secure/me")).getString("data"));
        assertEquals(noAuth, call(get("/secure/open")).getIntValue("code"));
        assertEquals(noAuth, call(get("/secure/admin")).getIntValue("code"));
        assertEquals(0, call(get("/secure/free")).getIntValue("code"));
        login(9, 2);
        assertEquals(0, call(get("/secure/admin")).getIntValue("code"));
    }

    @Test
    public void requestProtectRefusesFastClientsForAWhile() throws Exception {
        int fast = ResponseCode.Common.REQUEST_FAST.getCode();
        // A fresh user agent per run keeps Redis counters left by earlier runs from counting
        // against this one.
        String agent = "agent-" + System.nanoTime();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, call(get("/protect/minute").header("user-agent", agent)).getIntValue("code"));
        }
        // The third request within the minute is refused, while a different agent from the same
        // client still passes, so counting is kept per agent.
        assertEquals(fast, call(get("/protect/minute").header("user-agent", agent)).getIntValue("code"));
        assertEquals(0, call(get("/protect/minute").header("user-agent", agent + "-other")).getIntValue("code"));
        String bad = "norletra-web-test:ipTotal:ipBad_" + agent;
        assertTrue(redisDao.exists(bad));
        // Deleting the marker key alone does not lift the refusal, so another record still blocks
        // this agent.
        redisDao.del(bad);
        assertEquals(fast, call(get("/protect/minute").header("user-agent", agent)).getIntValue("code"));

        // With X-Forwarded-For set, the hourly limit trips on the second request, and the marker
        // key joins the forwarded address and the agent.
        assertEquals(0, call(get("/protect/hour").header("user-agent", agent).header("X-Forwarded-For", "10.0.0.1")).getIntValue("code"));
        assertEquals(fast, call(get("/protect/hour").header("user-agent", agent).header("X-Forwarded-For", "10.0.0.1")).getIntValue("code"));
        assertTrue(redisDao.exists("norletra-web-test:ipTotal:ipBad_10.0.0.1-" + agent));
    }

    @Test
    public void exceptionsAreAnsweredWithTheirCodes() throws Exception {
        // n=1 raises a null pointer, answered with ERROR and a detailed message. The logged
        // throwable is at index 1 because the level is written first.
        JSONObject npe = call(get("/error").param("n", "1"));
        assertEquals(ResponseCode.Common.ERROR.getCode(), npe.getIntValue("code"));
        assertEquals("空指针 npe", npe.getString("msg"));
        assertTrue(logs.logs.get(1) instanceof NullPointerException);
        // n=2 and n=4 both map to the duplicate-data message, n=3 to the login prompt, a missing n
        // to LACK and a non-numeric n to CANNOT_PARSE.
        assertTrue(call(get("/error").param("n", "2")).getString("msg").startsWith(ResponseCode.Common.DATA_DUPLICATE.getMsg()));
        assertTrue(call(get("/error").param("n", "4")).getString("msg").startsWith(ResponseCode.Common.DATA_DUPLICATE.getMsg()));
        assertEquals("请先登录", call(get("/error").param("n", "3")).getString("msg"));
        assertEquals(ResponseCode.Common.LACK.getCode(), call(get("/error")).getIntValue("code"));
        assertEquals(ResponseCode.Common.CANNOT_PARSE.getCode(), call(get("/error").param("n", "x")).getIntValue("code"));
        // In the production profile the same null pointer is answered with the generic
        // NULL_POINTER code and message instead of the detail. The profile is put back in finally
        // because the config bean is shared with the other tests.
        projectConfig.profile = ProfileEnum.production;
        try {
            JSONObject hidden = call(get("/error").param("n", "1"));
            assertEquals(ResponseCode.Common.NULL_POINTER.getCode(), hidden.getIntValue("code"));
            assertEquals(ResponseCode.Common.NULL_POINTER.getMsg(), hidden.getString("msg"));
        } finally {
            projectConfig.profile = ProfileEnum.test;
        }
    }

    @Test
    public void autoLoginCookieIsSetReadAndCleared() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The one-hour cookie must not expose the user name in its value and must be marked
        // HttpOnly.
        autoLogin.set(response, 3600, "alice", "secret");
        Cookie cookie = response.getCookie("NORLETRA-AUTO-LOGIN");
        assertEquals(3600, cookie.getMaxAge());
        assertFalse(cookie.getValue().contains("alice"));
        assertTrue(cookie.isHttpOnly());

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(cookie);
        List<String> seen = new ArrayList<>();
        // A request with the cookie but no logged-in user hands the stored name and secret back to
        // the callback.
        autoLogin.auto(request, DemoUser.class, args -> seen.addAll(java.util.Arrays.asList(args)));
        assertEquals(java.util.Arrays.asList("alice", "secret"), seen);

        login(10, 1);
        MockHttpServletRequest loggedIn = new MockHttpServletRequest();
        loggedIn.setSession(session);
        loggedIn.setCookies(cookie);
        // Once the session holds a user, auto does not call the callback, so seen keeps its two
        // entries.
        autoLogin.auto(loggedIn, DemoUser.class, args -> seen.add("again"));
        assertEquals(2, seen.size());

        MockHttpServletResponse cleared = new MockHttpServletResponse();
        autoLogin.clear(request, cleared);
        // Clearing sends a cookie of the same name with max age 0, which tells the browser to
        // delete it.
        assertEquals(0, cleared.getCookie("NORLETRA-AUTO-LOGIN").getMaxAge());
    }

    @Test
    public void jobsAreMonitoredOnTheMasterOnly() {
        // Each call runs its job once. The quiet job logs nothing, so only two entries appear, and
        // the failing job's message carries the exception text.
        demoJob.ok();
        demoJob.fail();
        demoJob.quiet();
        assertEquals(3, DemoJob.runs.get());
        assertEquals("正常任务:Y:正常", logs.logs.get(0));
        assertTrue(logs.logs.get(1).toString().startsWith("失败任务:N:java.lang.IllegalStateException: 任务出错"));
        assertEquals(2, logs.logs.size());
        // On a slave node the job body is not run, so the counter stays at 3; the master setting
        // is restored in finally.
        projectConfig.masterSlave = MasterSlaveEnum.slave;
        try {
            demoJob.ok();
        } finally {
            projectConfig.masterSlave = MasterSlaveEnum.master;
        }
        assertEquals(3, DemoJob.runs.get());
    }

    @Test
    public void serviceMethodsRunInTransactionsByName() throws Exception {
        jdbcTemplate.execute("DROP TABLE IF EXISTS norletra_tx");
        // InnoDB is needed so that MySQL can roll back the insert; a non-transactional engine
        // would keep the "lost" row.
        jdbcTemplate.execute("CREATE TABLE norletra_tx (name VARCHAR(10)) ENGINE=InnoDB");
        try {
            assertTrue(demoService.queryReadOnly());
            // The first insert commits. The second throws because its flag is set, and its row
            // must be rolled back, leaving GROUP_CONCAT as just "kept".
            demoService.addRow("kept", false);
            try {
                demoService.addRow("lost", true);
                fail();
            } catch (Exception expected) {
            }
            assertEquals("kept", jdbcTemplate.queryForObject("SELECT GROUP_CONCAT(name) FROM norletra_tx", String.class));
        } finally {
            jdbcTemplate.execute("DROP TABLE IF EXISTS norletra_tx");
        }
    }

    @Test
    public void uploadSavesScalesAndAnswersTheAddress() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // The upper-case .PNG name is expected back as a lower-case .png address.
        MockMultipartFile file = new MockMultipartFile("file", "photo.PNG", "image/png", png.toByteArray());
        String address = call(multipart("/upload").file(file)).getString("data");
        String folder = projectConfig.getUploadHttp();
        assertTrue(address, address.startsWith("http://files.local/norletra-web-test/" + folder.substring(folder.length() - 10) + "/"));
        assertTrue(address.endsWith(".png"));
        // The part of the address after the upload base and its slash is the path relative to the
        // upload folder.
        File saved = new File(projectConfig.getUploadPath(), address.substring(folder.length() + 1));
        assertEquals(20, ImageIO.read(saved).getWidth());
        String resized = call(multipart("/upload").file(file).param("width", "8")).getString("data");
        assertEquals(8, ImageIO.read(new File(projectConfig.getUploadPath(), resized.substring(folder.length() + 1))).getHeight());
        String halved = call(multipart("/upload").file(file).param("width", "8").param("scale", "0.5")).getString("data");
        assertEquals(4, ImageIO.read(new File(projectConfig.getUploadPath(), halved.substring(folder.length() + 1))).getHeight());
        // A JSP upload is refused with ERROR, and no .jsp file may remain anywhere under the
        // upload folder.
        MockMultipartFile page = new MockMultipartFile("file", "page.jsp", "text/plain", "<% %>".getBytes());
        assertEquals(ResponseCode.Common.ERROR.getCode(), call(multipart("/upload").file(page)).getIntValue("code"));
        assertTrue(org.apache.commons.io.FileUtils.listFiles(new File(projectConfig.fileUploadPath), new String[]{"jsp"}, true).isEmpty());

        // A request without a file part is also answered with ERROR; the upload folder is then
        // deleted so that the next run starts empty.
        JSONObject missing = call(multipart("/upload"));
        assertEquals(ResponseCode.Common.ERROR.getCode(), missing.getIntValue("code"));
        org.apache.commons.io.FileUtils.deleteDirectory(new File(projectConfig.fileUploadPath));
    }
}
