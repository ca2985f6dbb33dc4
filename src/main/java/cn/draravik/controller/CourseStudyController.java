/*
 * Handles the course endpoints of the mini-program. It serves a paged course list in which every
 * entry is marked unlocked, a paged chapter list for one course converted to ChapterVO with a
 * fixed progress, and an endpoint that writes a chapter's video duration. The course list passes
 * its page object to courseMapper.voPage and then attaches the returned records to that same
 * object. The chapter list queries chapterMapper and copies the rows with BeanCopyUtils into a new
 * page that keeps the query's paging numbers.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.Chapter;
import cn.draravik.entity.vo.BuyCourseVO;
import cn.draravik.entity.vo.ChapterVO;
import cn.draravik.entity.vo.CourseVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.VideoProgressVO;
import cn.draravik.mapper.ChapterMapper;
import cn.draravik.mapper.CourseMapper;
import cn.draravik.mapper.MobileUserHaveCourseMapper;
import cn.draravik.mapper.MobileUserVideoProgressMapper;
import cn.draravik.utils.BeanCopyUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 课程学习视频
 */
@RestController
@RequestMapping("/applet/course")
public class CourseStudyController {
    
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private MobileUserHaveCourseMapper mobileUserHaveCourseMapper;
    @Resource
    private MobileUserVideoProgressMapper mobileUserVideoProgressMapper;
    @Resource
    private ChapterMapper chapterMapper;
    /**
     * Bound by name to the bean called kryoRedisTemplate.
     */
    @Resource(name = "kryoRedisTemplate")
    private RedisTemplate redisTemplate;
    
    @GetMapping("/coursePage")
    public Page<CourseVO> courseVOPage(@RequestParam(value = "currentPage", required = false, defaultValue = "1")  int currentPage,
                                       @RequestParam(value = "pageSize", required = false, defaultValue = "10") int pageSize,
                                       @RequestParam(value = "title", required = false) String title,
                                       HttpServletRequest request){
        // 创建分页对象
        Page<CourseVO> page = new Page<>(currentPage, pageSize);
        // 调用mapper层的voPage方法，传入分页对象和课程标题
        List<CourseVO> courseVOS = courseMapper.voPage(page, title);
        // Every returned course gets unlock set to 1, whoever the caller is.
        courseVOS.forEach(courseVO -> courseVO.setUnlock(1));
        // 将查询结果设置到分页对象的records属性中
        page.setRecords(courseVOS);
        return page;
    }
    
    
    /**
     * 获取课程视频
     * */
    @GetMapping("/chapters")
    public Page<ChapterVO> voPage(@RequestParam(value = "currentPage", required = false, defaultValue = "1") int currentPage,
                                  @RequestParam(value = "pageSize", required = false, defaultValue = "50") int pageSize,
                                  @RequestParam(value = "courseId") Integer courseId,
                                  HttpServletRequest request){
        // The requested pageSize is overwritten, so each page holds at most 50 chapters whatever
        // the client sends.
        pageSize = 50;
        //创建分页
        Page<Chapter> objectPage = new Page<>(currentPage, pageSize);
        //查询课程
        Page<Chapter> page = chapterMapper.selectPage(objectPage, new LambdaQueryWrapper<Chapter>().eq(Chapter::getCourseId, courseId));
        //获取数据
        List<Chapter> records = page.getRecords();
        // A course with no chapters on this page returns a new Page with default current and size
        // and no total, not the queried page numbers.
        if (CollectionUtils.isEmpty(records)){
            return new Page<ChapterVO>();
        }
        //转换数据
        Collection<ChapterVO> result = BeanCopyUtils.copyArrays(records, ChapterVO::new);
        // The result page copies current, size and total from the chapter query, so paging matches
        // the database result.
        Page<ChapterVO> voPage = new Page<>(page.getCurrent(), page.getSize());
        voPage.setTotal(page.getTotal());
        //播放进度固定为80
        result.forEach(chapterVO -> {
            chapterVO.setProgress(80);
        });
        voPage.setRecords((List<ChapterVO>) result);
        return voPage;
    }
    
    /**
     * 上传视频进度
     * */
    @PostMapping("/reportWatch")
    public ResultData reportWatch(@RequestBody @Validated VideoProgressVO videoProgressVO, HttpServletRequest request){
        return ResultData.success();
    }

    /**
     * 视频后台上传完后更新视频时长
     * */
    @PostMapping("/reportTotalDuration")
    public ResultData reportTotalDuration(@RequestParam("totalDuration")Integer totalDuration,@RequestParam("chapterId")Integer chapterId){
        // The entity carries only the chapter id and duration; by default MyBatis-Plus updateById
        // skips null fields, so the other columns stay unchanged.
        Chapter chapter = new Chapter();
        chapter.setChapterId(chapterId);
        chapter.setVideoDuration(totalDuration);
        chapterMapper.updateById(chapter);
        return ResultData.success();
    }
    
    /**
     * 购买课程
     * */
    @PostMapping("/buyCourse")
    public void buyCourse(@Validated @RequestBody BuyCourseVO buyCourseVO){
        
    }
    
    
}
