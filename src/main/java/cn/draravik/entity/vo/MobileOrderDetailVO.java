/*
 * A MobileOrder extended with a JkStore, a JkPhysio, a product name, a list of MobileOrderItemVO
 * rows and the MobileAppUser. callSuper makes equality compare the inherited order fields too.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileOrder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class MobileOrderDetailVO extends MobileOrder {

    private JkStore jkStore;

    private JkPhysio jkPhysio;

    private String productName;

    private List<MobileOrderItemVO> orderItemVOS;

    private MobileAppUser mobileAppUser;
}
