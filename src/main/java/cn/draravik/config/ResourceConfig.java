/*
 * Registers AppletLoginInterceptor with Spring MVC for every request path, then lists the paths
 * that skip it. Matching a path against these patterns decides whether a request reaches its
 * controller through the interceptor or directly.
 */
package cn.draravik.config;

import cn.draravik.interceptor.AppletLoginInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 资源配置
 */
@Configuration
public class ResourceConfig implements WebMvcConfigurer {
    @Resource
    private AppletLoginInterceptor appletLoginInterceptor;
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(appletLoginInterceptor)
                .addPathPatterns("/**") // 指定需要拦截的路径
                .excludePathPatterns(
                        "/ai/saveConversation",
                        "/applet/login", // 小程序登录
                        "/applet/jkLogin", // 小程序登录
                        "/applet/sendPhoneCode",
                        "/applet/bindPhoneNumber",
                        "/applet/wxPay/paySuccessCallBack",
                        "/applet/test/**", // 排除测试接口
                        "/h5/**", // 排除h5接口
                        "/applet/dict/getDictByType",// 获取字典接口
                        "/applet/product/carousel",
                        "/applet/product/list",
                        "/applet/product/getExquisite",
                        "/applet/getStores",
                        "/applet/getStoreById",
                        "/applet/huifuPay/callback",
                        "/applet/huifuPay/configureAppletCallback",
                        "/applet/getAppletQrCode",
                        "/hf/webhook/**",
                        "/ai/getQustion/**",
                        "/applet/getReportById/**",
                        "/applet/user/rememberDia",
                        "/applet/product/byId",
                        "/applet/combo/getCombos",
                        "/ai/**",
                        "/applet/doubao/**",
                        "/applet/golf/**",
                        "/applet/wechat/pay",
                        "/applet/module/**",
                        "/applet/loginByPhone",
                        "/applet/sendPhoneCode",
                        "/applet/oneClickLogin"
                                            );
    }
}
