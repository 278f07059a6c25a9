/*
 * Builds Druid connection pools from properties. Each public overload assembles a Properties
 * object from the /jdbc.properties resource, from explicit connection values, or from both. It
 * hands that object to the Properties overload, which delegates to DruidDataSourceFactory.
 * Creation failures are printed and rethrown as RuntimeException.
 */
package com.norletra.util;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * 返回连接池
 */
public class DataSourceUtil {
	public static DataSource getDruidDataSource(Properties properties) {
		try {
			return DruidDataSourceFactory.createDataSource(properties);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/**
	 * 返回druid连接池
	 */
	public static DataSource getDruidDataSource() {
		try {
			Properties properties = PropertiesUtil.loadProperties("/jdbc.properties");
			return getDruidDataSource(properties);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 返回druid连接池
	 */
	public static DataSource getMySqlDruidDataSource(String host, int port, String schema,String username,String password) {
		try {
			// The loaded file supplies the pool settings, and the four keys set next override any
			// driver, url or credential values it holds.
			Properties properties = PropertiesUtil.loadProperties("/jdbc.properties");
			properties.put("driverClassName", "com.mysql.cj.jdbc.Driver");
			properties.put("url", String.format("jdbc:mysql://%s:%s/%s?autoReconnect=true&useUnicode=true&characterEncoding=utf8&allowMultiQueries=true&serverTimezone=GMT%%2B8", host,port,schema));
			properties.put("username", username);
			properties.put("password", password);
			return getDruidDataSource(properties);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static DataSource getDruidDataSource(String driverClassName, String url, String username, String password) {
		// Unlike the MySQL variant, this starts from empty properties, so no settings from
		// /jdbc.properties apply.
		Properties properties = new Properties();
		properties.put("driverClassName", driverClassName);
		properties.put("url", url);
		properties.put("username", username);
		properties.put("password", password);
		return getDruidDataSource(properties);
	}

    public static DataSource getDruidDataSource(String driverClassName, String url) {
        // Only the driver and url are set, and no username or password reaches the pool.
        Properties properties = new Properties();
        properties.put("driverClassName", driverClassName);
        properties.put("url", url);
        return getDruidDataSource(properties);
    }
}
