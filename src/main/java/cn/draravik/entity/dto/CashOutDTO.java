/*
 * Request body for a cash-out: a store ID and the amount held as a string.
 */
package cn.draravik.entity.dto;

import lombok.Data;

@Data
public class CashOutDTO {

    private Integer storeId;

    private String amount;
}
