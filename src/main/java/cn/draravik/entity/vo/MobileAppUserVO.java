/*
 * A MobileAppUser plus a token string; Lombok's equals and hashCode also compare the inherited
 * user fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.MobileAppUser;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MobileAppUserVO extends MobileAppUser {

    private String token;
}
