/*
 * Carries an openid, an integer step, an app token and a scene code.
 */
package cn.draravik.pay.dto;

import lombok.Data;

@Data
public class PayBaseRequest {

    private String openid;

    private Integer step;

    private String appToken;

    private String sceneCode;
}
