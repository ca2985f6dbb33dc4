/*
 * A MobileOrderItem plus a product name and an image string; equality includes the inherited item
 * fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.MobileOrderItem;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MobileOrderItemVO extends MobileOrderItem {

    private String productName;

    private String image;
}
