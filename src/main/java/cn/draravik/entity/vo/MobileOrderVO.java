/*
 * A MobileOrder plus an openid and a list of MobileOrderItemVO rows; equality also compares the
 * inherited order fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.MobileOrder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class MobileOrderVO extends MobileOrder {

    private String openid;

    private List<MobileOrderItemVO> orderItemVOS;
}
