/*
 * Tests general helpers: value and array conversion, template filling, bean-to-map views, page and
 * list loops, multi-value maps, Unicode escapes, generated beans, a blocking thread pool, a
 * before/background/after task, shell commands and FreeMarker output. Each test calls the helpers
 * directly and compares the results with literals. A temporary folder supplies files and a working
 * directory where needed.
 */
package com.norletra.util;

import com.norletra.asynctask.AsyncTask;
import com.norletra.common.Response;
import com.norletra.enums.YesNoEnum;
import com.norletra.vo.DynamicObject;
import com.norletra.vo.FreemarkerHandler;
import com.norletra.vo.KeyValue;
import com.norletra.vo.ListLoop;
import com.norletra.vo.MapMultiValue;
import com.norletra.vo.Page;
import com.norletra.vo.PageLoop;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.cglib.beans.BeanMap;

import static org.junit.Assert.*;

public class HelpersTest {

    /**
     * Bean with fixed values "A" and 2, read through its getters by the map, reflection and
     * generated-bean checks.
     */
    public static class Bean {
        private String a = "A";
        private int b = 2;

        public String getA() { return a; }
        public int getB() { return b; }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void convertsValuesAndArrays() {
        // Targets may be wrapper or primitive types: 5.0 becomes int 5, a long becomes a Date of
        // that many epoch milliseconds, and BigDecimal keeps its scale, so "1.50" equals 1.50.
        assertEquals(Integer.valueOf(12), Util.convert("12", Integer.class));
        assertEquals(Integer.valueOf(5), Util.convert(5.0, int.class));
        assertEquals("12", Util.convert(12, String.class));
        assertEquals(new Date(5000L), Util.convert(5000L, Date.class));
        assertEquals(new BigDecimal("1.50"), Util.convert("1.50", BigDecimal.class));
        assertEquals(YesNoEnum.Y, Util.convert("Y", YesNoEnum.class));
        // An unknown enum constant and a null input both come back as null, while an unsupported
        // target such as List throws.
        assertNull(Util.convert("Q", YesNoEnum.class));
        assertNull(Util.convert(null, Integer.class));
        try {
            Util.convert("x", List.class);
            fail();
        } catch (RuntimeException expected) {
        }
        // Each element is converted on its own, so "1" and 2L both become Integer.
        assertArrayEquals(new Integer[]{1, 2}, Util.convertArray(new Object[]{"1", 2L}, Integer.class));
        assertArrayEquals(new Long[]{3L}, ListUtil.listToArray(Arrays.asList("3"), Long.class));
    }

    @Test
    public void templatesAreFilledAndTheirKeysListed() {
        Map<String, Object> params = Util.getSimpleMap(new KeyValue<>("name", "小$明"), new KeyValue<>("money", 5));
        // The "$" inside a value is kept literally and the unknown ${none} becomes an empty
        // string, so the output ends with the bare comma.
        assertEquals("你好小$明，余额5，", Util.fillTemplateMessage("你好${name}，余额${money}，${none}", params));
        // With null parameters the template comes back unchanged; a blank template yields null.
        assertEquals("原样${name}", Util.fillTemplateMessage("原样${name}", null));
        assertNull(Util.fillTemplateMessage(" ", params));
        // Keys come back in order of appearance, without the ${ } wrapper.
        assertEquals(Arrays.asList("name", "money"), Util.getTemplateMessageKeys("${name}/${money}", "\\$\\{\\w*\\}"));
        // With a custom pattern the callback receives the keys of each match; here key "a" is
        // looked up on a Bean by reflection and gives "A".
        assertEquals("a=A", Util.fillTemplateMessage("a=#{a}", "#\\{\\w*\\}", keys -> ReflectUtil.getObjectProperty(new Bean(), (String) keys[0])));
    }

    @Test
    public void objectsAndPagesAsMaps() {
        // Picking "a" keeps only that property and deleting "a" keeps the rest; deletion works the
        // same on a plain map.
        assertEquals(Util.getSimpleMap(new KeyValue<>("a", "A")), Util.getObject2Map(new Bean(), "a"));
        assertEquals(Util.getSimpleMap(new KeyValue<>("b", 2)), Util.deleteObject2Map(new Bean(), "a"));
        Map<String, Object> map = Util.getSimpleMap(new KeyValue<>("a", 1), new KeyValue<>("b", 2));
        assertEquals(Util.getSimpleMap(new KeyValue<>("b", 2)), Util.deleteObject2Map(map, "a"));
        Page page = new Page(10);
        page.setRowCount(95);
        // 95 rows over pages of 10 round up to 10 pages; limiting to 3 pages leaves 3 × 10 = 30
        // rows.
        assertEquals(10, page.getPageNum());
        assertEquals(30, Util.getLimitPage(page, 3).getRowCount());

        List<Object> seen = new ArrayList<>();
        // With page size 2 and a row count of 5 set inside the callback, the loop runs ceil(5 / 2)
        // = 3 pages. Each page adds its offset and page number: (0, 1), (2, 2), (4, 3).
        PageLoop.invoke(2, new PageLoop.PageLoopHandler<Integer>() {
            public List<Integer> getPageList(Page p) {
                p.setRowCount(5);
                return Arrays.asList(p.getOffset(), p.getPageNo());
            }

            public void handler(List<Integer> list) {
                seen.addAll(list);
            }
        });
        assertEquals(Arrays.asList(0, 1, 2, 2, 4, 3), seen);
        // The callback gets each element with its index; these entries follow the six page values,
        // hence subList(6, 8).
        ListLoop.invoke(Arrays.asList("x", "y"), (one, i) -> seen.add(one + i));
        assertEquals(Arrays.asList("x0", "y1"), seen.subList(6, 8));
        // filter returns the single first match, and filterList returns the list of all matches.
        assertEquals("y", ListUtil.filter(Arrays.asList("x", "y"), s -> s.equals("y")));
        assertEquals(Arrays.asList("x"), ListUtil.filterList(Arrays.asList("x", "y"), s -> !s.equals("y")));
    }

    @Test
    public void valueHoldersAndGeneratedBeans() {
        MapMultiValue<String> multi = new MapMultiValue<>(true);
        multi.put("k1", "a", 1);
        multi.put("k2", "b", 2);
        // get takes a key and a position among that key's values; values(0) collects position 0 of
        // every key in put order.
        assertEquals(1, multi.get("k1", 1));
        assertEquals(Arrays.asList("a", "b"), multi.values(0));
        multi.remove("k1");
        assertNull(multi.get("k1", 0));
        assertEquals("\\u4E2D\\u6587", UnicodeUtil.string2Unicode("中文"));
        assertEquals("中文", UnicodeUtil.unicode2String("\\u4E2D\\u6587"));

        // The generated object carries the source bean's properties plus the added "extra", all
        // readable through a cglib BeanMap.
        Object generated = DynamicObject.create(new Bean()).set("extra", 5L).generate();
        BeanMap beanMap = BeanMap.create(generated);
        assertEquals("A", beanMap.get("a"));
        assertEquals(2, beanMap.get("b"));
        assertEquals(5L, beanMap.get("extra"));
    }

    @Test
    public void threadsAndTasksRunInTheBackground() throws Exception {
        ThreadPoolExecutor pool = Util.getBlockingThreadPool(1, 1);
        AtomicInteger done = new AtomicInteger();
        // Five 20 ms tasks go to the pool. All five must be counted after shutdown, so each
        // submission is accepted; a rejected execute would have thrown.
        for (int i = 0; i < 5; i++) {
            pool.execute(() -> {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                done.incrementAndGet();
            });
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(5, done.get());

        CountDownLatch latch = new CountDownLatch(1);
        List<Object> steps = new ArrayList<>();
        Thread caller = Thread.currentThread();
        // before runs on the calling thread, and its return value 2 is passed to background on
        // another thread. That result, 4, reaches after, which runs asynchronously, so the latch
        // waits for it before the steps are checked.
        new AsyncTask<Integer, Integer>() {
            public Integer before() {
                steps.add(Thread.currentThread() == caller);
                return 2;
            }

            public Integer background(Integer param) {
                steps.add(Thread.currentThread() != caller);
                return param * 2;
            }

            public void after(Integer result) {
                steps.add(result);
                latch.countDown();
            }
        }.execute();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(true, true, 4), steps);
    }

    @Test
    public void commandsAnswerTheirOutputOrError() throws Exception {
        Response ok = Util.cmd("echo hello");
        assertTrue(ok.isSuccess());
        // The output is expected without echo's trailing newline.
        assertEquals("hello", ok.getMsg());
        Response failed = Util.cmd("ls /norletra-none");
        assertFalse(failed.isSuccess());
        // A failing command reports failure, with the error output as its message.
        assertTrue(failed.getMsg().contains("norletra-none"));
        // When a working directory is given, pwd prints that directory, compared as a canonical
        // path; printenv shows that the child process inherits this process's environment.
        assertEquals(temp.getRoot().getCanonicalPath(), Util.cmd("pwd", temp.getRoot()).getMsg());
        assertEquals(System.getenv("HOME"), Util.cmd("printenv HOME", temp.getRoot()).getMsg());
    }

    @Test
    public void freemarkerRendersClasspathTemplates() throws Exception {
        // Templates are loaded from the /tpl classpath folder.
        FreemarkerHandler handler = new FreemarkerHandler("/tpl");
        Map<String, Object> params = Util.getSimpleMap(new KeyValue<>("name", "世界"));
        assertEquals("你好世界", handler.outputString("hello.ftl", params));
        File file = new File(temp.getRoot(), "out/hello.txt");
        // The out subfolder does not exist beforehand, so outputFile must create the parent
        // directories before writing.
        handler.outputFile("hello.ftl", params, file);
        assertEquals("你好世界", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }
}
