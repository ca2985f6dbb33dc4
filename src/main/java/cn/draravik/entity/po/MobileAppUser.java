/*
 * Mobile app user row keyed by a generated id and carrying an openid. It holds contact and profile
 * data and intake answers: symptom, painNumber, therapy, foursRating and evaluationResult. It also
 * holds points, hasMember and freeTrial values, the first store and physio linked to the user, and
 * a creation timestamp.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
public class MobileAppUser implements Serializable {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String openid;
    private String phoneNumber;
    private String nickname;
    private String avatar;
    private String userType;
    private String gender;
    private Integer age;
    /**
     * Height and weight are strings, not numbers, so no unit or range is enforced here.
     */
    private String height;
    private String weight;
    private String symptom;
    private String painNumber;
    private String therapy;
    private String foursRating;
    private String evaluationResult;
    private Integer points;
    private Integer hasMember;
    private Integer freeTrial;
    private Integer firstStoreId;
    private Integer firstPhysioId;
    private LocalDateTime createTime;
}
