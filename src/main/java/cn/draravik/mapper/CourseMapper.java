package cn.draravik.mapper;

import cn.draravik.entity.po.Course;
import cn.draravik.entity.vo.CourseVO;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis-Plus mapper for Course, plus a paged VO query (SQL in mapper/CourseMapper.xml).
 */
public interface CourseMapper extends UniBaseMapper<Course> {

    List<CourseVO> voPage(@Param("page") Page<CourseVO> page, @Param("title") String title);
}
