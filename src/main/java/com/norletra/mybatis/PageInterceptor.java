/*
 * Pages MySQL queries in MyBatis by intercepting StatementHandler.prepare. When the statement's
 * parameter object is a Page, it first runs a count query that wraps the original SQL, on the same
 * connection, and stores the total on the Page. It then appends a LIMIT clause. The rewritten SQL
 * is written back into the BoundSql before the statement is prepared. The show_sql and format_sql
 * properties, read in setProperties, control SQL reformatting and console printing.
 */
package com.norletra.mybatis;

import com.alibaba.druid.sql.SQLUtils;
import com.norletra.util.StringUtil;
import com.norletra.vo.Page;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

/**
 * 表示一个Mybatis Mysql 分页拦截器
 *
 */
@SuppressWarnings("all")
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})})
public class PageInterceptor implements Interceptor {


    // Must equal "mysql" in any case, otherwise every intercepted prepare throws.
    private String dialect;
    // Enables Druid formatting of the SQL and prints it, along with the count SQL, to standard
    // out; the formatted text is also what gets executed.
    private boolean show_sql;
    // Takes effect only together with show_sql, where it collapses the formatted SQL's line breaks
    // and tabs into spaces.
    private boolean format_sql;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        try {
            // A null dialect also fails this check, since equalsIgnoreCase(null) returns false.
            if (!"mysql".equalsIgnoreCase(dialect)) {
                throw new RuntimeException("该插件只适用MySql数据库");
            }
            // Assumes the intercepted target is a RoutingStatementHandler; any other handler type
            // throws ClassCastException here.
            RoutingStatementHandler handler = (RoutingStatementHandler) invocation.getTarget();
            BoundSql boundSql = handler.getBoundSql();
            ParameterHandler parameterHandler = handler.getParameterHandler();
            Object parameter = boundSql.getParameterObject();
            String sql = boundSql.getSql();
            if(show_sql) {
                sql = SQLUtils.formatMySql(sql);
            }
            if(show_sql && format_sql) {
                Pattern p = Pattern.compile("\n|\r|\t");
                Matcher m = p.matcher(sql);
                sql = m.replaceAll(" ").trim();
            }
            // Parameters that are not a Page pass through with no count and no LIMIT.
            if(parameter instanceof Page) {
                Page page = (Page)parameter;
                // Example: "SELECT * FROM a WHERE x = ?" becomes "SELECT COUNT(1) FROM (SELECT *
                // FROM a WHERE x = ?) t". Wrapping keeps the placeholders in the same order, so
                // the original parameter handler can bind them below.
                String countSql = concatWrappedCountSql(sql);
                if(show_sql) {
                    System.out.println(countSql);
                }
                // The connection passed to prepare is reused, so the count runs in the same
                // transaction as the paged query.
                Connection connection = (Connection) invocation.getArgs()[0];
                PreparedStatement pstmt = connection.prepareStatement(countSql);
                ResultSet rs = null;
                long count = 0;
                try {
                    parameterHandler.setParameters(pstmt);
                    rs = pstmt.executeQuery();
                    // The count stays 0 if the query returns no row.
                    if (rs.next()) {
                        count = rs.getLong(1);
                    }
                } finally {
                    // Close failures are printed and swallowed, so the count is still stored on
                    // the Page.
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        pstmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                page.setRowCount(count);
                // Example: an offset of 20 and a page size of 10 append " LIMIT 20,10"; both
                // values are taken from the Page as they are.
                sql = sql + " LIMIT " + page.getOffset() + "," + page.getPageSize();
            }
            if(show_sql) {
                System.out.println(sql + "\t" + parameter);
            }
            // BoundSql has no setter for its SQL, so the private field is written by reflection.
            // This must happen before proceed, which prepares the statement from that field.
            FieldUtils.writeDeclaredField(boundSql, "sql", sql, true);
            return invocation.proceed();
        } catch (Exception e) {
            throw e;
        }
    }

    private String concatCountSql(String sql) {
        try {
            sql = SQLUtils.formatMySql(sql);
            String tmpSql = sql.toLowerCase();
            if (tmpSql.lastIndexOf("group by") > tmpSql.lastIndexOf(")")
                    || StringUtil.count(tmpSql, "from") > 1
                    || tmpSql.contains("limit")) {
                return "SELECT COUNT(1) FROM (" + sql + ") t";
            }
            // 简单查询：截取FROM之后（ORDER BY之前）的部分
            StringBuilder sb = new StringBuilder("SELECT COUNT(1) FROM ");
            if (tmpSql.lastIndexOf("order by ") > tmpSql.lastIndexOf(")")) {
                sb.append(sql.substring(tmpSql.indexOf("from ") + 4, tmpSql.lastIndexOf("order by ")));
            } else {
                sb.append(sql.substring(tmpSql.indexOf("from ") + 4));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "SELECT COUNT(1) FROM (" + sql + ") t";
        }
    }

    private String concatWrappedCountSql(String sql) {
        return "SELECT COUNT(1) FROM (" + sql + ") t";
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets that implement a type named in @Intercepts, here
        // StatementHandler.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // A missing show_sql or format_sql value parses to false.
        dialect = properties.getProperty("dialect");
        try {
            show_sql = Boolean.parseBoolean(properties.getProperty("show_sql"));
            format_sql = Boolean.parseBoolean(properties.getProperty("format_sql"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
