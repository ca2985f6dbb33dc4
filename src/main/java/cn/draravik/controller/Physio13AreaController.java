/*
 * Exposes two read-only endpoints for physio areas. One returns the joint view list from a custom
 * mapper query, and the other reads a single area row by id. Both call mappers directly, with no
 * service layer in between.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.PhysioThirteenArea;
import cn.draravik.entity.vo.JointVO;
import cn.draravik.mapper.JointMapper;
import cn.draravik.mapper.PhysioThirteenAreaMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/physioArea")
public class Physio13AreaController {

    @Resource
    private PhysioThirteenAreaMapper physioThirteenAreaMapper;

    @Resource
    private JointMapper jointMapper;

    @GetMapping("/list")
    public List<JointVO> list(){
        // The list is passed through as the mapper returns it, with no paging or filtering applied
        // here.
        return jointMapper.selectJointVOList();
    }

    @GetMapping("/getOneById")
    public PhysioThirteenArea area(@RequestParam("id") Integer id){
        // When no row has this id, selectById yields null, and the endpoint responds without a
        // body.
        return physioThirteenAreaMapper.selectById(id);
    }
}
