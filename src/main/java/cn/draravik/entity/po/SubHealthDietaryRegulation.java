/*
 * Reference row of text fields: symptom description, common reasons, lacking nutrients, fruit and
 * vegetable suggestions, diagnostic reference and detectAndAdd.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class SubHealthDietaryRegulation {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String symptomDescription;
    private String commonReasons;
    private String lackNutrients;
    private String fruitSuggestion;
    private String vegetableSuggestion;
    private String diagnosticReference;
    private String detectAndAdd;
}
