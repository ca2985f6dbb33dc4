/*
 * Carries a signature's id, name and url together.
 */
package cn.draravik.entity.dto;

import lombok.Data;

@Data
public class ElectronicSignatureDTO {

    private Integer id;

    private String name;

    private String url;
}
