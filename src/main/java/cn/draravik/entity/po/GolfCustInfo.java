/*
 * Customer row: name and phone number, gender and age as integers, plus integer golfingAge and
 * weekFrequency.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class GolfCustInfo {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String custName;
    private Integer gender;
    private Integer age;
    private Integer golfingAge;
    private Integer weekFrequency;
    private String phoneNumber;
}
