/*
 * Serves the mobile app's appointment endpoints under /applet/appointment: listing bookable
 * schedules and per-date availability, booking a schedule slot, managing the caller's visit cards,
 * and paging the caller's own appointments. The caller is resolved from the request by
 * JkSecurityUtil. Only deleteVisitInfo obtains that request through the thread-bound Spring
 * context instead. Booking runs in one transaction: it pre-checks the loaded schedule, verifies
 * the visit card's owner, inserts the appointment, and only then claims a place with a conditional
 * increment whose failure rolls the insert back. The injected mappers are the only state the
 * endpoints share.
 */
package cn.draravik.controller;

import cn.hutool.core.util.IdUtil;
import cn.draravik.entity.po.DailySchedules;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileAppointments;
import cn.draravik.entity.po.MobileUserMedicalVisitInfo;
import cn.draravik.entity.po.TimeSlots;
import cn.draravik.entity.vo.AppointmentVO;
import cn.draravik.entity.vo.AppointmentVO2;
import cn.draravik.entity.vo.AppointmentVO3;
import cn.draravik.entity.vo.AppointmentVO4;
import cn.draravik.entity.vo.AppointmentsVO5;
import cn.draravik.entity.vo.DailySchedulesVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.DailySchedulesMapper;
import cn.draravik.mapper.JkPhysioMapper;
import cn.draravik.mapper.JkStoreMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileAppointmentsMapper;
import cn.draravik.mapper.MobileUserMedicalVisitInfoMapper;
import cn.draravik.mapper.TimeSlotsMapper;
import cn.draravik.utils.BeanCopyUtils;
import cn.draravik.utils.JkSecurityUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
@RequestMapping("/applet/appointment")
public class PhysioAppointmentController {
    private static final Logger log = LoggerFactory.getLogger(PhysioAppointmentController.class);

    @Resource
    private DailySchedulesMapper dailySchedulesMapper;

    @Resource
    private MobileUserMedicalVisitInfoMapper mobileUserMedicalVisitInfoMapper;

    @Resource
    private MobileAppointmentsMapper mobileAppointmentsMapper;

    @Resource
    private JkPhysioMapper jkPhysioMapper;

    @Resource
    private JkStoreMapper storeMapper;

    @Resource
    private TimeSlotsMapper timeSlotsMapper;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    /**
     * Passes the physio id and date from the body straight to the mapper's bookable-schedule
     * query, with no validation or user lookup.
     */
    @PostMapping("/getPhysioAppointment")
    public List<DailySchedulesVO> getPhysioAppointment(@RequestBody AppointmentVO vo) {
        // 传入时间和physioId，查询可预约的排班
        return dailySchedulesMapper.getCanAppointment(vo.getPhysioId(), vo.getDateTime());
    }

    /**
     * Any exception thrown out of this method rolls back every write made in it, including the
     * appointment insert, because of rollbackFor = Exception.class.
     */
    @PostMapping("/appointment")
    @Transactional(rollbackFor = Exception.class)
    public ResultData appointment(HttpServletRequest request, @RequestBody AppointmentVO2 vo2) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        DailySchedules dailySchedules = dailySchedulesMapper.selectById(vo2.getDailyScheduleId());
        if (Objects.isNull(dailySchedules)) {
            throw new ServiceException("无法预约，请稍后重试");
        } else {
            // The check reads the row loaded above, so it only rejects early. Example: maxBookings
            // 5 with bookedCount 5 gives 0 < 1 and the request is refused. A concurrent booking
            // can still pass it, which the conditional update further down guards against.
            if (dailySchedules.getMaxBookings() - dailySchedules.getBookedCount() < 1) {
                if ("available".equals(dailySchedules.getStatus())) {
                    dailySchedules.setStatus("full");
                    dailySchedulesMapper.updateById(dailySchedules);
                }
                throw new ServiceException("该时间段已满号，请预约其他时间");
            }
        }
        // Matching on both the card id and the caller's id means a card id owned by another user
        // yields null and the booking is refused.
        MobileUserMedicalVisitInfo userMedicalVisitInfo = mobileUserMedicalVisitInfoMapper.selectOne(new LambdaQueryWrapper<MobileUserMedicalVisitInfo>()
                .eq(MobileUserMedicalVisitInfo::getId, vo2.getMedicalVisitId())
                .eq(MobileUserMedicalVisitInfo::getMobileUserId, currentUser.getId()));
        if (Objects.isNull(userMedicalVisitInfo)) {
            throw new ServiceException("就诊卡不存在，请重新选择");
        }
        MobileAppointments appointments = new MobileAppointments();
        // The appointment number is the next Hutool Snowflake id rendered as a string.
        String appointment_no = IdUtil.getSnowflakeNextIdStr();
        appointments.setAppointmentNo(appointment_no);
        appointments.setMobileUserId(currentUser.getId());
        appointments.setDailyScheduleId(vo2.getDailyScheduleId());
        // Visit date and physio are taken from the stored schedule, not the request. Slot code,
        // pay amount and remark are copied from the body unchanged.
        appointments.setVisitDate(dailySchedules.getScheduleDate());
        appointments.setTimeSlotCode(vo2.getTimeSlotCode());
        appointments.setPayAmount(vo2.getPayAmount());
        appointments.setPayStatus(1);
        appointments.setPhysioId(dailySchedules.getPhysioId());
        appointments.setPatientName(userMedicalVisitInfo.getName());
        appointments.setPatientPhone(userMedicalVisitInfo.getPhoneNumber());
        appointments.setStatus("confirmed");
        appointments.setRemark(vo2.getRemark());
        mobileAppointmentsMapper.insert(appointments);

        // 仅在仍有余号时原子加一；并发下名额已被占满则回滚本次预约
        int booked = dailySchedulesMapper.update(null, new LambdaUpdateWrapper<DailySchedules>()
                .setSql("status = CASE WHEN max_bookings - booked_count < 2 THEN 'full' ELSE status END, booked_count = booked_count + 1")
                .eq(DailySchedules::getId, dailySchedules.getId()).apply("booked_count < max_bookings"));
        // The update's WHERE clause requires booked_count < max_bookings, so it touches 0 rows
        // once the place is gone. Throwing then rolls back the insert above. Status is assigned
        // before booked_count, so it is judged on the pre-increment count. Example: max 5, booked
        // 4 gives 1 < 2, so the status becomes 'full' and the count becomes 5. With booked 3 the
        // result is 2, the status is kept and the count becomes 4.
        if (booked < 1) {
            throw new ServiceException("该时间段已满号，请预约其他时间");
        }

        // 尝试处理首次门店、首次技师绑定
        try {
            // Any failure in this block, such as a missing physio or user row, is caught and
            // logged. It therefore never reaches the transaction boundary, so the booking still
            // commits.
            JkPhysio jkPhysio = jkPhysioMapper.selectById(appointments.getPhysioId());
            MobileAppUser user = mobileAppUserMapper.selectById(currentUser.getId());
            // Binding happens only while both first-store and first-physio are unset. The store
            // recorded is the physio's store, not one chosen by the user.
            if (user.getFirstStoreId() == null && user.getFirstPhysioId() == null) {
                user.setId(currentUser.getId());
                user.setFirstPhysioId(jkPhysio.getId());
                user.setFirstStoreId(jkPhysio.getStoreId());
                mobileAppUserMapper.updateById(user);
            }
        } catch (Exception e) {
            log.error("首次门店首次技师绑定失败：", e);
        }

        return ResultData.success();
    }

    @PostMapping("/addOrUpdateMedicalVisitInfo")
    public ResultData addMedicalVisitInfo(HttpServletRequest request, @RequestBody MobileUserMedicalVisitInfo info) {
        if (info.getId() == null) {
            MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
            List<MobileUserMedicalVisitInfo> wxUserMedicalVisitInfos = mobileUserMedicalVisitInfoMapper.selectList(new LambdaQueryWrapper<MobileUserMedicalVisitInfo>().eq(MobileUserMedicalVisitInfo::getMobileUserId, currentUser.getId()));
            // The count is taken before inserting, so a user with 3 cards is refused a fourth. Two
            // simultaneous requests could both see 2.
            if (wxUserMedicalVisitInfos.size() >= 3) {
                throw new ServiceException("最多只能添加3张就诊卡");
            }
            if (Objects.equals(info.getItsDefault(), 1)) {
                mobileUserMedicalVisitInfoMapper.update(new LambdaUpdateWrapper<MobileUserMedicalVisitInfo>().set(MobileUserMedicalVisitInfo::getItsDefault, 0)
                        .eq(MobileUserMedicalVisitInfo::getMobileUserId, currentUser.getId()));
            }
            // Owner and creation time are overwritten server-side, so values sent in the body for
            // them are ignored.
            info.setMobileUserId(currentUser.getId());
            info.setCreateTime(LocalDateTime.now());
            mobileUserMedicalVisitInfoMapper.insert(info);
        } else {
            MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
            // A missing caller leaves mobileUserId null, and the filters below then compare the
            // owner column against null.
            Integer mobileUserId = currentUser == null ? null : currentUser.getId();
            if (Objects.equals(info.getItsDefault(), 1)) {
                // 只取消当前用户自己的其他默认就诊卡
                mobileUserMedicalVisitInfoMapper.update(new LambdaUpdateWrapper<MobileUserMedicalVisitInfo>().set(MobileUserMedicalVisitInfo::getItsDefault, 0)
                        .eq(MobileUserMedicalVisitInfo::getMobileUserId, mobileUserId));
            }
            if (currentUser != null) {
                info.setMobileUserId(currentUser.getId());
            }
            // The update is filtered on both card id and owner id, so an id belonging to another
            // user changes nothing. The owner field was reset to the caller just above.
            mobileUserMedicalVisitInfoMapper.update(info, new LambdaUpdateWrapper<MobileUserMedicalVisitInfo>()
                    .eq(MobileUserMedicalVisitInfo::getId, info.getId())
                    .eq(MobileUserMedicalVisitInfo::getMobileUserId, mobileUserId));
        }
        return ResultData.success();
    }

    @GetMapping("/getDefaultVisitInfo")
    public ResultData getDefVisitInfo(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Looks up the card flagged default first. If none is flagged, it falls back to the
        // mapper's latest card for the user, and the data may be null when the user has no cards.
        MobileUserMedicalVisitInfo wxUserMedicalVisitInfo = mobileUserMedicalVisitInfoMapper.selectOne(new LambdaQueryWrapper<MobileUserMedicalVisitInfo>()
                .eq(MobileUserMedicalVisitInfo::getMobileUserId, currentUser.getId()).eq(MobileUserMedicalVisitInfo::getItsDefault, 1));

        ResultData<MobileUserMedicalVisitInfo> resultData = new ResultData<>();
        if (Objects.nonNull(wxUserMedicalVisitInfo)) {
            resultData.setData(wxUserMedicalVisitInfo);
        } else {
            MobileUserMedicalVisitInfo visitInfo = mobileUserMedicalVisitInfoMapper.selectLatest(currentUser.getId());
            resultData.setData(visitInfo);
        }
        // The code is set to 200 by hand because this response is built directly rather than
        // through ResultData.success.
        resultData.setCode(200);
        return resultData;
    }

    @DeleteMapping("/deleteVisitInfo")
    public ResultData deleteVisitInfo(@RequestParam("id") Integer id) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(currentRequest());
        Integer mobileUserId = currentUser == null ? null : currentUser.getId();
        // Deletion is scoped to the caller's own card. A foreign or unknown id deletes nothing,
        // yet success is still returned.
        mobileUserMedicalVisitInfoMapper.delete(new LambdaQueryWrapper<MobileUserMedicalVisitInfo>()
                .eq(MobileUserMedicalVisitInfo::getId, id)
                .eq(MobileUserMedicalVisitInfo::getMobileUserId, mobileUserId));
        return ResultData.success();
    }

    /**
     * Returns the request Spring bound to the current thread. currentRequestAttributes throws
     * IllegalStateException when no request is bound.
     */
    private static HttpServletRequest currentRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    @GetMapping("/getVisitInfo")
    public ResultData getVisitInfo(HttpServletRequest request) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        // Returns every card of the caller in whatever order the database yields, with no
        // default-first sorting.
        List<MobileUserMedicalVisitInfo> wxUserMedicalVisitInfos = mobileUserMedicalVisitInfoMapper.selectList(new LambdaQueryWrapper<MobileUserMedicalVisitInfo>().eq(MobileUserMedicalVisitInfo::getMobileUserId, currentUser.getId()));
        return ResultData.success(wxUserMedicalVisitInfos);
    }

    /**
     * 查询门店下技师（可指定某个技师）各日期的有号情况。
     *
     * @param physioId 技师ID，可为空
     * @param storeId  门店ID
     * @return 各日期的有号情况
     */
    @GetMapping("/getAvailableSituation")
    public List<AppointmentVO3> getAv(@RequestParam(value = "physioId", required = false) Integer physioId, @RequestParam("storeId") Integer storeId) {
        // The store's physio ids are passed together with the optional physioId, so the mapper can
        // narrow to one physio or cover the whole store.
        List<JkPhysio> jkPhysios = jkPhysioMapper.selectList(new LambdaQueryWrapper<JkPhysio>().eq(JkPhysio::getStoreId, storeId));
        List<Integer> physioIds = jkPhysios.stream().map(JkPhysio::getId).collect(Collectors.toList());
        // 当日已过最后一个时段的开始时间时，置为无号，号数置零
        List<AppointmentVO3> appointmentVO3s = dailySchedulesMapper.selectMedicalyoumeihao(physioId, physioIds);
        for (AppointmentVO3 appointmentVO3: appointmentVO3s) {
            // Only today's entries are adjusted. The last time slot is reloaded for each such
            // entry. Example: if the last slot starts at 17:00 and it is now 17:05, today is
            // forced to "无号" with both counts set to 0.
            if (appointmentVO3.getScheduleDate().equals(LocalDate.now())) {
                LocalTime time = LocalTime.now();
                TimeSlots timeSlots = timeSlotsMapper.selectLastOne();
                if (time.isAfter(timeSlots.getStartTime())) {
                    appointmentVO3.setHasAvailable("无号");
                    appointmentVO3.setAvailableSlotsCount(0);
                    appointmentVO3.setTotalAvailableCount(0);
                }
            }
        }
       return appointmentVO3s;
    }

    /**
     * 按日期+门店ID查询门店下所有技师的有号情况。
     * 日期和门店ID都不能为空。
     *
     * @param dailySchedules 日期与门店ID
     * @return 技师有号情况
     */
    @PostMapping("/getAllPhysioActive")
    public List<AppointmentVO4> getAll(@RequestBody DailySchedulesVO dailySchedules) {
        // The body and date are checked before storeId, so a request missing both reports the date
        // error.
        if (Objects.isNull(dailySchedules) || dailySchedules.getScheduleDate() == null) {
            throw new ServiceException("scheduleDate cannot null");
        } else if (dailySchedules.getStoreId() == null) {
            throw new ServiceException("storeId cannot null");
        }
        // A store with no physios gives an empty id list, which is passed to the mapper as-is.
        List<JkPhysio> jkPhysios = jkPhysioMapper.selectList(new LambdaQueryWrapper<JkPhysio>().eq(JkPhysio::getStoreId, dailySchedules.getStoreId()));
        List<Integer> physioIds = jkPhysios.stream().map(JkPhysio::getId).collect(Collectors.toList());
        return dailySchedulesMapper.selectYoumeihaoByDate(dailySchedules.getScheduleDate(), physioIds);
    }

    @GetMapping("/getAppointments") // 获取当前用户的预约列表，按创建时间倒序分页，并补充技师、门店、时段信息
    public Page<AppointmentsVO5> getAppointments(HttpServletRequest request, @RequestParam(value = "currentPage", required = false, defaultValue = "1") Integer currentPage, @RequestParam(value = "pageSize", required = false, defaultValue = "10") Integer pageSize) {
        MobileAppUser currentUser = JkSecurityUtil.getCurrentUser(request);
        if (Objects.isNull(currentUser)) {
            throw new ServiceException(401, "请重新登录");
        }
        // selectPage fills the total and records into this same page object, which is why
        // page.getTotal() is read later instead of appointmentsPage.
        Page<MobileAppointments> page = new Page<>(currentPage, pageSize);
        Page<MobileAppointments> appointmentsPage = mobileAppointmentsMapper.selectPage(page, new LambdaQueryWrapper<MobileAppointments>()
                .eq(MobileAppointments::getMobileUserId, currentUser.getId()).orderByDesc(MobileAppointments::getCreatedAt));
        List<MobileAppointments> appointments = appointmentsPage.getRecords();
        if (CollectionUtils.isEmpty(appointments)) {
            // An empty page returns a fresh Page, so the total and current page fall back to its
            // defaults rather than echoing the request.
            return new Page<>();
        }
        // Each copied record then costs three lookups: physio, that physio's store, and the time
        // slot matched by slotCode.
        Collection<AppointmentsVO5> appointmentsVO5s = BeanCopyUtils.copyArrays(appointments, AppointmentsVO5::new);
        for (AppointmentsVO5 vo5 : appointmentsVO5s) {
            JkPhysio jkPhysio = jkPhysioMapper.selectById(vo5.getPhysioId());
            JkStore jkStore = storeMapper.selectById(jkPhysio.getStoreId());
            vo5.setPhysioName(jkPhysio.getPhysioName());
            vo5.setStoreName(jkStore.getStoreName());
            vo5.setStoreAddress(jkStore.getAddress());
            TimeSlots timeSlots = timeSlotsMapper.selectOne(new LambdaQueryWrapper<TimeSlots>().eq(TimeSlots::getSlotCode, vo5.getTimeSlotCode()));
            vo5.setTimeSlots(timeSlots);
        }
        // The result page is rebuilt from the source page's total, current and size, with records
        // swapped for the enriched view objects.
        Page<AppointmentsVO5> vo5Page = new Page<>();
        vo5Page.setTotal(page.getTotal());
        vo5Page.setRecords((List<AppointmentsVO5>) appointmentsVO5s);
        vo5Page.setCurrent(page.getCurrent());
        vo5Page.setSize(page.getSize());
        return vo5Page;
    }

}
