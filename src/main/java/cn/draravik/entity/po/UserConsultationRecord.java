/*
 * Consultation row for a user and a batch number. It holds the patient's name and phone, pain
 * area, taboo, drugPrice as text, Chinese and Western diagnoses and department. It also holds URLs
 * for the electronic prescription and two signatures, and a date-only createTime.
 */
package cn.draravik.entity.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDate;

@Data
public class UserConsultationRecord {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer userId;
    private String batchNumber;
    private String patientName;
    private String phoneNumber;
    private String painArea;
    private String taboo;
    private String drugPrice;
    private String chineseDiagnosis;
    private String westernDiagnosis;
    private String department;
    private String electronicPrescriptionUrl;
    private String coordinatorSignUrl;
    private String proofreaderSignUrl;
    private LocalDate createTime;
}
