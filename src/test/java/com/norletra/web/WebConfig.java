package com.norletra.web;

import com.norletra.enums.LogLvlEnum;
import com.norletra.enums.YesNoEnum;
import com.norletra.spring.component.ServiceTransactional;
import com.norletra.spring.interceptor.AuthorityInterceptor;
import com.norletra.spring.interceptor.RequestProtectInterceptor;
import com.norletra.util.DataSourceUtil;
import com.norletra.vo.JobLogWriter;
import com.norletra.vo.LogWriter;
import com.norletra.vo.SessionUser;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 使用方项目的Spring MVC配置：扫描com.norletra，注册拦截器、消息转换器和事务
 */
@Configuration
@EnableWebMvc
@EnableAspectJAutoProxy
@ComponentScan("com.norletra")
@Import(ServiceTransactional.class)
public class WebConfig implements WebMvcConfigurer {

    /**
     * Session user that the demo endpoints log in; level is the one value the authority check
     * compares with the required rights.
     */
    public static class DemoUser extends SessionUser {
        private Long id;
        private String name;
        private int level;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
    }

    @Component
    public static class DemoAuthorityInterceptor extends AuthorityInterceptor {
        @Override
        protected boolean check(HttpServletRequest request, HttpServletResponse response, SessionUser sessionUser, int[] rights) {
            for (int right : rights) {
                if (right == ((DemoUser) sessionUser).getLevel()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Component
    public static class Logs implements LogWriter, JobLogWriter {
        /**
         * The list is synchronized, so entries from several threads are appended under one lock;
         * tests clear it and read entries by index.
         */
        public final List<Object> logs = Collections.synchronizedList(new ArrayList<>());

        public void insertLog(LogLvlEnum logLvl, String msg) { logs.add(logLvl + msg); }
        /**
         * Writes two entries, the level and then the throwable, so the exception sits one index
         * after its level.
         */
        public void insertLog(LogLvlEnum logLvl, Throwable e) { logs.add(logLvl); logs.add(e); }
        /**
         * Job results are flattened to "name:result:message"; the elapsed time is not recorded.
         */
        public void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, String msg) { logs.add(jobName + ":" + result + ":" + msg); }
        public void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, Throwable e) { logs.add(e); }
    }

    @Resource
    RequestProtectInterceptor requestProtectInterceptor;
    @Resource
    DemoAuthorityInterceptor demoAuthorityInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(requestProtectInterceptor);
        registry.addInterceptor(demoAuthorityInterceptor).addPathPatterns("/secure/**");
    }

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
        converters.add(converter);
    }

    @Bean
    public DataSource dataSource() {
        return DataSourceUtil.getDruidDataSource();
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
