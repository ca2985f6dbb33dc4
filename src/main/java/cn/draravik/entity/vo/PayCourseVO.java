/*
 * Carries a user id, a course id, the price as a string and an openid.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class PayCourseVO {

    private Integer userId;

    private Integer courseId;

    private String price;

    private String openid;
}
