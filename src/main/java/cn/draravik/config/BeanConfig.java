/*
 * Declares two shared beans: a scheduled executor with four threads, and the MyBatis-Plus
 * interceptor chain with pagination.
 */
package cn.draravik.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

@Configuration
public class BeanConfig {

    /**
     * Runs the WeChat Pay status polls and the @Scheduled jobs.
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService scheduler() {
        // Threads are named with the "scheduler-" prefix plus a counter. On context close,
        // shutdown() refuses new tasks but lets running ones finish.
        return Executors.newScheduledThreadPool(4, new CustomizableThreadFactory("scheduler-"));
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MARIADB dialect makes paged mapper calls get LIMIT/OFFSET clauses and a separate
        // count query.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
