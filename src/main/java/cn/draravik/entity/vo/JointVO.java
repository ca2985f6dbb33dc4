/*
 * An integer id paired with a name string.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class JointVO {

    private Integer id;

    private String name;
}
