/*
 * Holds settings bound from properties under the jk prefix: a secret key string and an integer
 * token expiry. Plain getters and setters let Spring Boot fill them in as a component, and both
 * stay null when absent.
 */
package cn.draravik.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "jk")
public class JkProperties {
    
    private String secretKey;
    private Integer tokenExpireTime;
    
    public String getSecretKey() {
        return secretKey;
    }

    public Integer getTokenExpireTime() {
        return tokenExpireTime;
    }
    
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
    
    public void setTokenExpireTime(Integer tokenExpireTime) {
        this.tokenExpireTime = tokenExpireTime;
    }
}
