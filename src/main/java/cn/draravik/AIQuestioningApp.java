/*
 * Boots the Spring application. It registers MyBatis mapper interfaces from cn.draravik.mapper and
 * turns on scheduled tasks for the whole context, and main just hands its arguments to
 * SpringApplication.run.
 */
package cn.draravik;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类
 */
@SpringBootApplication
@MapperScan(basePackages = "cn.draravik.mapper")
@EnableScheduling
public class AIQuestioningApp {

    public static void main(String[] args) {
        SpringApplication.run(AIQuestioningApp.class, args);
    }

}
