package cn.draravik.entity.vo;

import lombok.Data;

// request body that the handler never reads
@Data
public class BuyCourseVO {
}
