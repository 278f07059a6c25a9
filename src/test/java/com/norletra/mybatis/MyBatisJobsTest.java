/*
 * Exercises the MyBatis layer against the local MySQL test schema without Spring mapper scanning.
 * openSession builds a configuration in code, installs PageInterceptor with a given dialect and
 * registers BookMapper, MySqlMapper and ZeroMapper. Before each test, a fresh auto-commit mysql
 * session recreates norletra_book; after each test the table is dropped and the session closed.
 * The tests drive BaseServiceImpl through BookService, check the interceptor's dialect rule and
 * the information_schema queries, and run ZeroMySqlService inside a small Spring context.
 */
package com.norletra.mybatis;

import com.norletra.base.BaseMapper;
import com.norletra.base.BaseServiceImpl;
import com.norletra.mapper.MySqlMapper;
import com.norletra.mapper.ZeroMapper;
import com.norletra.model.mysql.TableView;
import com.norletra.service.ZeroMySqlService;
import com.norletra.util.DataSourceUtil;
import com.norletra.util.Util;
import com.norletra.vo.KeyValue;
import com.norletra.vo.Page;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.*;

public class MyBatisJobsTest {

    /**
     * getMapper returns whatever the test assigned to mapper, so that field must be set before any
     * call.
     */
    public static class BookService extends BaseServiceImpl<Book> {
        BookMapper mapper;

        @Override
        public BaseMapper<Book> getMapper() {
            return mapper;
        }
    }

    SqlSession session;

    static SqlSession openSession(String dialect) {
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), DataSourceUtil.getDruidDataSource()));
        PageInterceptor pageInterceptor = new PageInterceptor();
        Properties properties = new Properties();
        properties.setProperty("dialect", dialect);
        pageInterceptor.setProperties(properties);
        configuration.addInterceptor(pageInterceptor);
        configuration.addMapper(BookMapper.class);
        configuration.addMapper(MySqlMapper.class);
        configuration.addMapper(ZeroMapper.class);
        // Passing true opens the session in auto-commit mode, so DDL and writes take effect
        // without explicit commits.
        return new SqlSessionFactoryBuilder().build(configuration).openSession(true);
    }

    @Before
    public void createTable() {
        session = openSession("mysql");
        ZeroMapper zero = session.getMapper(ZeroMapper.class);
        zero.update("DROP TABLE IF EXISTS norletra_book");
        zero.update("CREATE TABLE norletra_book (id int(11) NOT NULL AUTO_INCREMENT COMMENT '主键', title VARCHAR(20), score INT, PRIMARY KEY (id))");
    }

    @After
    public void dropTable() {
        session.getMapper(ZeroMapper.class).update("DROP TABLE IF EXISTS norletra_book");
        session.close();
    }

    @Test
    public void serviceRunsEveryStatementThroughThePageInterceptor() {
        BookService service = new BookService();
        service.mapper = session.getMapper(BookMapper.class);
        Book a = new Book("a", 1);
        // insert returns the generated key and also writes it back into the Book passed in.
        Long id = service.insert(a);
        assertTrue(id > 0);
        assertEquals(id, a.getId());
        service.insertList(Arrays.asList(new Book("b", 2), new Book("c", 2), new Book("d", 3)));
        // A Book with a null id is inserted, giving five rows, a to e.
        service.saveOrUpdate(new Book("e", 5));
        assertEquals(5, service.queryAll().size());

        // Worked example: with size 2, page 3 starts at offset 4, so of five rows only e is
        // returned while the count stays 5.
        Page page = new Page(2);
        page.setPageNo(3);
        service.queryByPage(page);
        assertEquals(5, page.getRowCount());
        assertEquals("e", ((Book) page.getList().get(0)).getTitle());
        assertEquals(1, page.getList().size());

        Map<String, Object> byScore = Util.getSimpleMap(new KeyValue<>("score", 2));
        assertEquals(2, service.queryList(byScore).size());
        assertEquals("b", service.queryFirst(byScore).getTitle());
        // A null filter matches every row, and the first row returned is a.
        assertEquals("a", service.queryFirst(null).getTitle());

        a.setTitle("A");
        // With an id set, saveOrUpdate updates the existing row instead of inserting a new one.
        service.saveOrUpdate(a);
        Book scoreOnly = new Book(null, 9);
        scoreOnly.setId(id);
        // Title is null here, so the dynamic update keeps A and writes only score 9.
        service.updateDynamic(scoreOnly);
        assertEquals("A", service.query(id).getTitle());
        assertEquals(Integer.valueOf(9), service.query(id).getScore());
        assertNull(service.query(null));

        service.lockRow(id);
        try {
            // A null id must be rejected with a runtime exception.
            service.lockRow(null);
            fail();
        } catch (RuntimeException expected) {
        }
        // The ids id and id + 1 are a and b, since b was the next insert. deleteBy then removes d,
        // the only row with score 3, leaving c and e.
        service.deletes(new Serializable[]{id, id + 1});
        service.deleteBy(Util.getSimpleMap(new KeyValue<>("score", 3)));
        List<Book> left = service.queryAll();
        assertEquals(Arrays.asList("c", "e"), Arrays.asList(left.get(0).getTitle(), left.get(1).getTitle()));
    }

    @Test
    public void pageInterceptorRefusesOtherDialects() {
        // The same mapper under the oracle dialect must fail, and the error message must mention
        // MySql.
        try (SqlSession other = openSession("oracle")) {
            other.getMapper(BookMapper.class).queryAll();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("MySql"));
        }
    }

    @Test
    public void mySqlMapperReadsInformationSchema() {
        MySqlMapper mapper = session.getMapper(MySqlMapper.class);
        assertTrue(mapper.querySchemaList().stream().anyMatch(s -> "test".equals(s.getSchema_name())));
        assertTrue(mapper.queryTableViewList("test").stream().anyMatch(t -> "norletra_book".equals(t.getTable_name())));
        TableView table = mapper.queryTableView("test", "norletra_book");
        assertEquals("test", table.getTable_schema());
        // Index 1 is the second column in table order, title, which follows id.
        assertEquals("title", mapper.queryColumnList("test", "norletra_book").get(1).getColumn_name());
    }

    @Test
    public void zeroServiceQuotesParametersAndRenumbersIds() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registers the session's mapper proxy as the ZeroMapper bean so that ZeroMySqlService
        // gets it injected.
        context.registerBean(ZeroMapper.class, () -> session.getMapper(ZeroMapper.class));
        context.registerBean(ZeroMySqlService.class);
        context.refresh();
        ZeroMySqlService zero = context.getBean(ZeroMySqlService.class);

        // Mixes placeholders with literal rows, and a quote inside a parameter value must survive
        // as data. Rows 4, 7 and 12 all have score 1.
        zero.update("INSERT INTO norletra_book (id, title, score) VALUES (?, ?, ?), (7, 'x', 1), (12, 'y', 1)", 4, "O'Brien", 1);
        assertEquals("O'Brien", zero.query("SELECT title FROM norletra_book WHERE title = ?", "O'Brien").get(0).get("title"));
        zero.update("INSERT INTO norletra_book (id, title, score) VALUES (?, ?, ?)", 99, "C:\\", null);
        // 99 % 50 is 49, and the null parameter became SQL NULL, so the backslash title is found
        // here.
        assertEquals("C:\\", zero.query("SELECT title FROM norletra_book WHERE id % 50 = ? AND score IS NULL", 49).get(0).get("title"));
        zero.update("DELETE FROM norletra_book WHERE id = ?", 99);
        try {
            // Two parameters for a single placeholder must throw.
            zero.query("SELECT * FROM norletra_book WHERE id = ?", 1, 2);
            fail();
        } catch (RuntimeException expected) {
        }
        Page page = new Page(2);
        page.setPageNo(2);
        // The rows with score 1 are ids 4, 7 and 12. With size 2, page 2 holds only id 12, titled
        // y.
        List<Map<String, Object>> rows = zero.queryByPage(page, "SELECT * FROM norletra_book WHERE score = ? ORDER BY id", 1);
        assertEquals(3, page.getRowCount());
        assertEquals("y", rows.get(0).get("title"));

        // Renumbering turns 4, 7 and 12 into 1, 2 and 3. The schema-only call does the same for
        // every table after the ids shift to 11, 12 and 13.
        zero.idAutoIncrement("test", "norletra_book");
        assertEquals(Arrays.asList("1", "2", "3"), ids(zero));
        zero.update("UPDATE norletra_book SET id = id + 10");
        zero.idAutoIncrement("test");
        assertEquals(Arrays.asList("1", "2", "3"), ids(zero));
        // The next auto-increment value follows the renumbered ids, so the new row gets 4.
        zero.update("INSERT INTO norletra_book (title) VALUES ('z')");
        assertEquals("4", ids(zero).get(3));
        context.close();
    }

    /**
     * Reads all ids as one comma-joined string sorted ascending and splits it, giving strings such
     * as 1, 2 and 3.
     */
    private static List<String> ids(ZeroMySqlService zero) {
        return Arrays.asList(zero.query("SELECT GROUP_CONCAT(id ORDER BY id) ids FROM norletra_book").get(0).get("ids").toString().split(","));
    }
}
