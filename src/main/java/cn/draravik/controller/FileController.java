/*
 * Serves file lookup by id and image upload under /applet/file. An upload is accepted only if the
 * extension of its original filename is in a fixed image list. It is then sent to a storage bucket
 * picked from the request's content type and passed to fileUploadService.simpleUpload. getById
 * returns the fileService result directly, not wrapped in ResultData.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.SysFile;
import cn.draravik.entity.vo.MinioRespVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.enums.FileType;
import cn.draravik.exception.ServiceException;
import cn.draravik.service.FileService;
import cn.draravik.service.FileUploadService;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 *  文件控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/applet/file")
public class FileController {

    @Resource
    private FileService fileService;
    @Resource
    private FileUploadService fileUploadService;

    /**
     * 根据id获取文件
     * @param id 文件id
     * @return 文件
     */
    @GetMapping("/getById/{id}")
    public SysFile getById(@PathVariable("id") Integer id){
        // The entity is returned as is, and what a missing id produces depends on
        // fileService.getById.
        return fileService.getById(id);
    }

    /**
     * 上传文件
     * @param file 文件
     * @return 文件信息
     */
    @PostMapping("/uploadFile")
    public ResultData<MinioRespVO> uploadFile(@RequestParam("file") MultipartFile file){
        String originalFilename = file.getOriginalFilename();
        // Blank names and names without a dot are rejected here, which guarantees that the
        // substring on the next line finds a dot.
        if(StringUtils.isBlank(originalFilename) || originalFilename.lastIndexOf(".") == -1){
            throw new ServiceException("文件格式不正确");
        }
        // The extension runs from the last dot and includes the dot. For example,
        // "photo.backup.JPG" gives ".JPG", which is lowercased to ".jpg" and accepted, while
        // "image.png.exe" gives ".exe" and is rejected.
        String fileType = originalFilename.substring(originalFilename.lastIndexOf("."));
        Set<String> types = ImmutableSet
                .of(".png",".jpg",".jpeg",".ico");
        if(!types.contains(fileType.toLowerCase())){
            throw new ServiceException("目前只支持上传png,jpg,jpeg,ico类型文件");
        }
        // 获取minio存储桶名字
        String bucketName = FileType.getMinioBucketName(file.getContentType()).getBucketName();
        // The bucket comes from the client-declared content type, not from the extension checked
        // above, so the two checks are independent of each other.
        return fileUploadService.simpleUpload(file,bucketName);
    }

}
