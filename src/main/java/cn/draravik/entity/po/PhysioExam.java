/*
 * Exam question row with integer subject and type, a title, an answer string and a correctAnswer
 * string.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class PhysioExam {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer subject;
    private Integer type;
    private String title;
    private String answer;
    private String correctAnswer;
}
