/*
 * Adds three XML-backed selects to the inherited DailySchedules CRUD. Each returns its own row
 * type: DailySchedulesVO, AppointmentVO3 or AppointmentVO4.
 */
package cn.draravik.mapper;

import cn.draravik.entity.po.DailySchedules;
import cn.draravik.entity.vo.AppointmentVO3;
import cn.draravik.entity.vo.AppointmentVO4;
import cn.draravik.entity.vo.DailySchedulesVO;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis-Plus mapper for DailySchedules, plus availability queries (SQL in mapper/DailySchedulesMapper.xml).
 */
public interface DailySchedulesMapper extends UniBaseMapper<DailySchedules> {

    List<DailySchedulesVO> getCanAppointment(@Param("physioId") Integer physioId, @Param("dateTime") LocalDate dateTime);

    List<AppointmentVO3> selectMedicalyoumeihao(@Param("physioId") Integer physioId, @Param("physioIds") List<Integer> physioIds);

    /**
     * Takes a date and a list of physio ids rather than one id.
     */
    List<AppointmentVO4> selectYoumeihaoByDate(@Param("scheduleDate") LocalDate scheduleDate, @Param("physioIds") List<Integer> physioIds);
}
