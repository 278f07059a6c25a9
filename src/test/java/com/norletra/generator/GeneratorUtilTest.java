/*
 * Runs the code generator against a real MySQL table and checks its output end to end. Class setup
 * creates t_gen_item in the local test schema and teardown drops it. Each test generates files
 * into a JUnit temporary folder through the generate helper. The first test compiles the generated
 * sources with the system Java compiler, then loads a second generated project through its own
 * class loader and drives its mapper XML and service through MyBatis against the same table. The
 * second test covers overwrite control, an absent table and removal.
 */
package com.norletra.generator;

import com.norletra.base.BaseMapper;
import com.norletra.base.BaseServiceImpl;
import com.norletra.dao.DbUtilsTemplate;
import com.norletra.mybatis.PageInterceptor;
import com.norletra.util.DataSourceUtil;
import com.norletra.util.ReflectUtil;
import com.norletra.vo.Page;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class GeneratorUtilTest {

    /**
     * Built when the class loads, so the data source must be reachable before any setup runs. It
     * serves only the DDL in setup and teardown.
     */
    static DbUtilsTemplate dao = new DbUtilsTemplate(DataSourceUtil.getDruidDataSource());

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void createTable() {
        dao.update("DROP TABLE IF EXISTS t_gen_item");
        // The column comments and the table comment feed the generated doc file, and the enum
        // column and decimal price exercise type mapping.
        dao.update("CREATE TABLE t_gen_item (id int(11) NOT NULL AUTO_INCREMENT COMMENT '主键', item_name varchar(50) COMMENT '名称',"
                + " is_open enum('Y','N') COMMENT '是否开放', create_time datetime, price decimal(10,2), remark text, PRIMARY KEY (id)) COMMENT '生成测试表'");
    }

    @AfterClass
    public static void dropTable() {
        dao.update("DROP TABLE IF EXISTS t_gen_item");
    }

    /**
     * Maps each item name to the same cover flag in insertion order; for example, items(false,
     * "model", "doc") gives {model=false, doc=false}.
     */
    private static Map<String, Object> items(boolean cover, String... names) {
        Map<String, Object> items = new LinkedHashMap<>();
        for (String name : names) {
            items.put(name, cover);
        }
        return items;
    }

    private static void generate(String table, String project, Map<String, Object> items) {
        // Fixes the connection, schema test, base package com.demo and module shop, so generated
        // paths land under com/demo/... with a shop segment.
        GeneratorUtil.generator("127.0.0.1", "3306", "root", "", "test", table, project, "com.demo", "shop", true, items);
    }

    /**
     * Compiles every .java file under src/main/java into project/classes, using the test JVM class
     * path so generated code can see the framework's base classes. This needs a JDK, because
     * getSystemJavaCompiler returns null on a bare runtime. A run result of 0 means the compiler
     * reported no errors.
     */
    private static File compile(File project) throws Exception {
        File out = new File(project, "classes");
        out.mkdirs();
        List<String> args = new ArrayList<>();
        args.add("-d");
        args.add(out.getPath());
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        for (File file : FileUtils.listFiles(new File(project, "src/main/java"), new String[]{"java"}, true)) {
            args.add(file.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    @Test
    public void generatedProjectCompilesAndItsMapperRuns() throws Exception {
        File project = temp.newFolder("one");
        generate("t_gen_item", project.getPath(), items(true, "model", "dao", "mapper", "service", "serviceImpl", "controller", "doc"));
        String base = project.getPath() + "/src/main/java/com/demo/";
        for (String path : new String[]{"model/shop/GenItem.java", "mapper/shop/GenItemMapper.java", "service/shop/GenItemService.java",
                "service/shop/impl/GenItemServiceImpl.java", "controller/console/shop/GenItemController.java"}) {
            assertTrue(path, new File(base + path).isFile());
        }
        // The assertion expects the heading line to carry the table comment with its last
        // character dropped, and each column to be written as name, type and comment separated by
        // tabs.
        String doc = FileUtils.readFileToString(new File(project, "src/main/resources/doc/shop/genItem.txt"), StandardCharsets.UTF_8);
        assertTrue(doc.contains("t_gen_item 生成测试\n") && doc.contains("is_open\tenum('Y','N')\t是否开放"));
        // Only compilation is checked for this project; nothing from it is loaded.
        compile(project);

        // service2：单类形式的服务，直接跑生成的mapper
        File two = temp.newFolder("two");
        generate("t_gen_item", two.getPath(), items(true, "model", "dao", "mapper", "service2"));
        // The parent is the test class loader, so generated classes resolve framework types such
        // as BaseServiceImpl from the test class path.
        ClassLoader loader = new URLClassLoader(new URL[]{compile(two).toURI().toURL()}, getClass().getClassLoader());
        // MyBatis resolves class names from the mapper XML through this default loader, so without
        // it the generated model and mapper types could not be found. It is reset in the finally
        // block so later tests use the normal loader.
        Resources.setDefaultClassLoader(loader);
        try {
            Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), DataSourceUtil.getDruidDataSource()));
            PageInterceptor pageInterceptor = new PageInterceptor();
            Properties properties = new Properties();
            properties.setProperty("dialect", "mysql");
            pageInterceptor.setProperties(properties);
            configuration.addInterceptor(pageInterceptor);
            File xml = new File(two, "src/main/resources/mapper/shop/GenItemMapper.xml");
            // Parsing the generated XML registers its statements in this hand-built configuration,
            // alongside the page interceptor in mysql mode.
            new XMLMapperBuilder(new FileInputStream(xml), configuration, xml.getPath(), configuration.getSqlFragments()).parse();
            // The session is auto-commit, so each insert and update is committed as it runs.
            try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
                BaseServiceImpl<Object> service = (BaseServiceImpl<Object>) loader.loadClass("com.demo.service.shop.GenItemService").newInstance();
                // Nothing injects the generated service here, so its mapper field is filled by
                // reflection with the session-bound mapper proxy.
                ReflectUtil.setObjectProperty2(service, "genItemMapper", session.getMapper(loader.loadClass("com.demo.mapper.shop.GenItemMapper")));
                Class<?> model = loader.loadClass("com.demo.model.shop.GenItem");
                for (String name : new String[]{"a", "b", "c"}) {
                    Object item = model.newInstance();
                    ReflectUtil.setObjectProperty2(item, "itemName", name);
                    ReflectUtil.setObjectProperty2(item, "isOpen", com.norletra.enums.YesNoEnum.Y);
                    ReflectUtil.setObjectProperty2(item, "price", new BigDecimal("1.50"));
                    assertTrue(service.insert(item) > 0);
                }
                // With a page size of 2 over three rows, the count is 3 while the first page holds
                // only 2 items.
                Page page = service.queryByPage(new Page(2));
                assertEquals(3, page.getRowCount());
                assertEquals(2, page.getList().size());
                Object first = page.getList().get(0);
                // decimal(10,2) keeps the scale, so 1.50 comes back equal rather than as 1.5.
                assertEquals(new BigDecimal("1.50"), ReflectUtil.getObjectProperty(first, "price"));
                Map<String, Object> query = new LinkedHashMap<>();
                query.put("itemName", "b");
                Object b = service.queryFirst(query);
                ReflectUtil.setObjectProperty2(b, "remark", "备注");
                // With itemName null, updateDynamic must leave the stored name alone. The later
                // query by itemName b only finds the row if that holds.
                ReflectUtil.setObjectProperty2(b, "itemName", null);
                service.updateDynamic(b);
                assertEquals("备注", ReflectUtil.getObjectProperty(service.queryFirst(query), "remark"));
                service.lockRow((Long) ReflectUtil.getObjectProperty(b, "id"));
                service.deleteBy(query);
                assertEquals(2, service.queryAll().size());
            }
        } finally {
            Resources.setDefaultClassLoader(null);
        }
    }

    @Test
    public void coverFalseKeepsFilesMissingTableWritesNothingAndRemoveDeletes() throws Exception {
        File project = temp.newFolder("p");
        // t_gen_none is never created, so generation must write no files at all.
        generate("t_gen_none", project.getPath(), items(true, "model", "doc"));
        assertEquals(0, FileUtils.listFiles(project, null, true).size());

        generate("t_gen_item", project.getPath(), items(true, "model", "doc"));
        File model = new File(project, "src/main/java/com/demo/model/shop/GenItem.java");
        FileUtils.writeStringToFile(model, "kept", StandardCharsets.UTF_8);
        // With cover false, an existing file must not be overwritten, so the hand-written content
        // survives.
        generate("t_gen_item", project.getPath(), items(false, "model", "doc"));
        assertEquals("kept", FileUtils.readFileToString(model, StandardCharsets.UTF_8));

        // FileUtils.listFiles counts only files, so empty directories left behind by remove do not
        // fail the check.
        GeneratorUtil.remove("t_gen_item", project.getPath(), "com.demo", "shop", new String[]{"model", "doc"});
        Collection<File> left = FileUtils.listFiles(project, null, true);
        assertTrue(left.toString(), left.isEmpty());
    }
}
