/*
 * Product extended with its list of ProductCarousel rows; equality includes the inherited product
 * fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.JkProduct;
import cn.draravik.entity.po.ProductCarousel;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class JkProductVO extends JkProduct {

    private List<ProductCarousel> productCarousels;
}
