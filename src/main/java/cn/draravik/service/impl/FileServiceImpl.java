/*
 * Registers a Spring service bean for SysFile records that adds nothing of its own and inherits
 * MyBatis-Plus ServiceImpl's generic CRUD over FileMapper.
 */
package cn.draravik.service.impl;

import cn.draravik.entity.po.SysFile;
import cn.draravik.mapper.FileMapper;
import cn.draravik.service.FileService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class FileServiceImpl extends ServiceImpl<FileMapper, SysFile> implements FileService {
}
