/*
 * An empty Lombok @Data class that declares no fields to carry response data.
 */
package cn.draravik.huifupay.dto;

import lombok.Data;

@Data
public class HuifuBaseResponse {
}
