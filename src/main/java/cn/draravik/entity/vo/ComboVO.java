/*
 * Combo extended with an orderId string; equality includes the inherited combo fields.
 */
package cn.draravik.entity.vo;

import cn.draravik.entity.po.Combo;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ComboVO extends Combo {

    private String orderId;
}
