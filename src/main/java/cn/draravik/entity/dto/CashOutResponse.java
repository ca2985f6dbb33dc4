/*
 * Code-and-message pair with Lombok accessors and with both no-arg and all-args constructors.
 */
package cn.draravik.entity.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CashOutResponse {

    private Integer code;

    private String message;
}
