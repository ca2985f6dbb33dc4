/*
 * Order row holding the user, outTradeNo, hfSeqId, total price, status and integer type. It points
 * to the store, device, physio, product, combo or course involved and keeps delivery details and
 * after-sale and refund fields. It is stamped at creation, payment, refund application and refund
 * completion.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
public class MobileOrder {
    /**
     * INPUT: MyBatis-Plus generates nothing, so the caller must set orderId before insert.
     */
    @TableId(type = IdType.INPUT)
    private String orderId;
    private Integer mobileUserId;
    private String outTradeNo;
    private String hfSeqId;
    private String refundReqSeqId;
    private BigDecimal totalPrice;
    private String status;
    private Integer orderType;
    private String description;
    private Integer storeId;
    private String deviceId;
    private Integer physioId;
    private Integer productId;
    private Integer comboId;
    private Integer courseId;
    private String deliveryWay;
    private String recipientName;
    private String recipientPhone;
    private String receivingAddress;
    private Integer afterSaleStatus;
    private String refundReason;
    private String refundTrackingNumber;
    private LocalDateTime createTime;
    private LocalDateTime payTime;
    private LocalDateTime applyRefundTime;
    private LocalDateTime refundFinishTime;
}
