/*
 * Paging request with page number and size (defaults 1 and 10) and an optional query body, turned
 * into a MyBatis-Plus Page and query wrapper.
 */
package cn.draravik.entity.vo;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.util.function.Function;

@Data
public class UniPage<T> {

    private Integer currentPage = 1;

    private Integer pageSize = 10;

    private T queryBody;

    @JsonIgnore
    public Page<T> getPage() {
        return new Page<>(currentPage, pageSize);
    }

    public LambdaQueryWrapper<T> buildQueryWrapper(Function<T, LambdaQueryWrapper<T>> f) {
        // With no query body the caller's builder is skipped and a condition-free wrapper is
        // returned.
        if (queryBody == null) {
            return new LambdaQueryWrapper<>();
        }
        return f.apply(queryBody);
    }
}
