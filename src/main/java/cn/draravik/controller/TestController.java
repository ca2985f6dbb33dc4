/*
 * Bulk-inserts posted thirteen-area rows through the mapper, and also holds a standalone main
 * routine that prints a fixed text with line-break markers inserted before its numbered items.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.PhysioThirteenArea;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.mapper.PhysioThirteenAreaMapper;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/test")
public class TestController {
    @Resource
    private PhysioThirteenAreaMapper physioThirteenAreaMapper;

    @PostMapping("/add13Area")
    public ResultData add13Area(@RequestBody List<PhysioThirteenArea> areas){
        // The whole request list is passed to one mapper insert call, and success() is returned
        // once that call returns.
        physioThirteenAreaMapper.insert(areas);
        return ResultData.success();
    }

    public static void main(String[] args) {
        String s ="1.减少膝关节扭转发力、深度负重深蹲，减少半月板挤压扭转，适度减负休养。2.强化膝关节周边大腿肌群，依靠肌肉力量分担关节内部压力。3.控制体重，降低膝关节整体负重，运动循序渐进，不突然加大运动量。4.膝关节整体做好保暖，寒凉会加重关节间隙酸胀感受。5.养护以膝关节周边肌群疏导为主，禁止直接大力按压关节缝隙。";
        List<String> num = Lists.newArrayList("2","3","4","5");

        // For each of "2" to "5", the two characters backslash and n are inserted before that
        // digit's first occurrence in the builder. The inserted marker holds no digit, so later
        // searches are not shifted onto it. For example, "1.a2.b" prints as "1.a\n2.b", literally.
        StringBuilder sb = new StringBuilder(s);
        for (String n : num) {
            int i = sb.indexOf(n);
            sb.insert(i,"\\n");
        }
        System.out.println(sb.toString());
    }
}
