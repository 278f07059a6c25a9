/*
 * Integration tests against a live MySQL database named test. A shared DbUtilsTemplate creates the
 * table norletra_sql before all tests and drops it after. The tests check every data source
 * factory, the template's write, read and paging calls, and the helper's metadata queries. Tests
 * that depend on row ids assume auto-increment gives consecutive ids starting from an empty table.
 */
package com.norletra.dao;

import com.norletra.dao.mysql.MySqlPoolDbHelper;
import com.norletra.model.mysql.Column;
import com.norletra.model.mysql.Schema;
import com.norletra.model.mysql.TableView;
import com.norletra.util.DataSourceUtil;
import com.norletra.util.PropertiesUtil;
import com.norletra.vo.Page;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SqlJobsTest {

    /**
     * Public static with a no-argument constructor and setters, so the template can build and fill
     * it per row.
     */
    public static class Row {
        private Long id;
        private String name;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    static DbUtilsTemplate dao;

    @BeforeClass
    public static void createTable() {
        dao = new DbUtilsTemplate(DataSourceUtil.getDruidDataSource());
        // Dropping first clears any table left by an earlier run that did not reach dropTable.
        dao.update("DROP TABLE IF EXISTS norletra_sql");
        dao.update("CREATE TABLE norletra_sql (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20)) COMMENT '测试表'");
    }

    @AfterClass
    public static void dropTable() {
        dao.update("DROP TABLE IF EXISTS norletra_sql");
    }

    @Test
    public void everyDataSourceReachesTheDatabase() {
        String url = PropertiesUtil.loadProperties("/jdbc.properties").getProperty("url");
        // The four factory overloads are each given the same server, so each must produce a
        // working source.
        DataSource[] sources = {
                DataSourceUtil.getDruidDataSource(PropertiesUtil.loadProperties("/jdbc.properties")),
                DataSourceUtil.getMySqlDruidDataSource("127.0.0.1", 3306, "test", "root", ""),
                DataSourceUtil.getDruidDataSource("com.mysql.cj.jdbc.Driver", url, "root", ""),
                DataSourceUtil.getDruidDataSource("com.mysql.cj.jdbc.Driver", url + "&user=root")};
        for (DataSource source : sources) {
            // getCount must return the first column of the first row as a number, which is 1 here.
            assertEquals(1, new DbUtilsTemplate(source).getCount("SELECT 1"));
        }
    }

    @Test
    public void templateWritesReadsAndPages() {
        // insert returns the generated key of the new row.
        int first = dao.insert("INSERT INTO norletra_sql (name) VALUES (?)", "a");
        assertTrue(first > 0);
        // The next insert returns the following id, so ids are consecutive.
        assertEquals(first + 1, dao.insert("INSERT INTO norletra_sql (name) VALUES (?)", "b"));
        // batch returns one update count per parameter row, three here.
        assertEquals(3, dao.batch("INSERT INTO norletra_sql (name) VALUES (?)", new Object[][]{{"c"}, {"d"}, {"e"}}).length);
        // update returns the affected row count.
        assertEquals(1, dao.update("UPDATE norletra_sql SET name = ? WHERE id = ?", "A", first));
        try {
            dao.update("INSERT INTO norletra_sql (id, name) VALUES (?, ?)", first, "same id");
            // A duplicate primary key must reach the caller as a RuntimeException, so a checked
            // SQLException is not expected.
            fail();
        } catch (RuntimeException expected) {
        }

        assertEquals("A", dao.queryFirst("SELECT * FROM norletra_sql WHERE id = ?", Row.class, first).getName());
        // Map rows are keyed by the column label.
        assertEquals("A", dao.queryFirstMap("SELECT name FROM norletra_sql WHERE id = ?", first).get("name"));
        assertEquals(5, dao.queryList("SELECT * FROM norletra_sql", Row.class).size());
        assertEquals(2, dao.queryListMap("SELECT * FROM norletra_sql WHERE name IN (?, ?)", "b", "c").size());
        // The rows after first are b, c, d and e, which gives 4.
        assertEquals(4, dao.getCount("SELECT COUNT(1) FROM norletra_sql WHERE id > ?", first));
        // A query matching no row gives null, not an exception.
        assertNull(dao.queryFirst("SELECT * FROM norletra_sql WHERE id = ?", Row.class, -1));

        // With 5 rows at 2 per page, page 3 starts at offset 4 and holds only the fifth row, "e".
        Page page = new Page(2);
        page.setPageNo(3);
        dao.queryPage(page, "SELECT * FROM norletra_sql ORDER BY id", Row.class);
        // queryPage fills in the total row count and the page's list.
        assertEquals(5, page.getRowCount());
        assertEquals(3, page.getPageNum());
        assertEquals("e", ((Row) page.getList().get(0)).getName());
        page.setPageNo(1);
        // Only the 4 rows after first match; page 1 starts at the lowest of them, "b".
        dao.queryPageMap(page, "SELECT * FROM norletra_sql WHERE id > ? ORDER BY id", first);
        assertEquals(4, page.getRowCount());
        assertEquals("b", ((Map) page.getList().get(0)).get("name"));
    }

    @Test
    public void helperReadsInformationSchema() {
        MySqlPoolDbHelper helper = new MySqlPoolDbHelper(DataSourceUtil.getDruidDataSource());
        boolean found = false;
        for (Schema schema : helper.getSchemaList()) {
            // |= keeps found true once any schema is named test.
            found |= "test".equals(schema.getSchema_name());
        }
        assertTrue(found);
        List<TableView> tables = helper.getTableViewList("test");
        assertTrue(tables.stream().anyMatch(t -> "norletra_sql".equals(t.getTable_name())));
        TableView table = helper.getTableView("test", "norletra_sql");
        assertEquals("test", table.getTable_schema());
        // The table comment from CREATE TABLE is returned as text.
        assertEquals("测试表", table.getTable_comment());
        // An unknown table gives null.
        assertNull(helper.getTableView("test", "norletra_none"));
        List<Column> columns = helper.getColumnList("test", "norletra_sql");
        assertEquals(2, columns.size());
        // Columns come back in definition order, so id is first.
        assertEquals("id", columns.get(0).getColumn_name());
        assertEquals("PRI", columns.get(0).getColumn_key());
        assertEquals("varchar", columns.get(1).getData_type());
        assertEquals("varchar(20)", columns.get(1).getColumn_type());
    }
}
