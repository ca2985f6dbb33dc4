/*
 * Adds nothing to MyBatis-Plus BaseMapper and serves as the common parent of most entity mappers
 * here.
 */
package cn.draravik.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface UniBaseMapper<T> extends BaseMapper<T> {
}
