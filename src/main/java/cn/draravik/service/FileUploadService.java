/*
 * Uploads a multipart file to MinIO under a random object name, creating the bucket when absent.
 * It then inserts a SysFile row and returns its id, name, bucket and URL wrapped in ResultData.
 * The MinIO client is built once by init after injection, so simpleUpload depends on init having
 * run. Storage errors become a ServiceException with code 500, and the row is written only after
 * the upload has succeeded.
 */
package cn.draravik.service;

import cn.draravik.entity.po.SysFile;
import cn.draravik.entity.vo.MinioRespVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.FileMapper;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.InputStream;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stores uploaded files in MinIO and records them in sys_file.
 */
@Service
public class FileUploadService {

    private static final Logger log = LoggerFactory.getLogger(FileUploadService.class);

    @Value("${minio.endpoint}")
    private String endpoint;

    @Value("${minio.access-key}")
    private String accessKey;

    @Value("${minio.secret-key}")
    private String secretKey;

    @Resource
    private FileMapper fileMapper;

    private MinioClient minioClient;

    @PostConstruct
    public void init() {
        // a fixed region keeps the client from asking the server for the bucket location
        minioClient = MinioClient.builder()
                .endpoint(endpoint)
                .region("us-east-1")
                .credentials(accessKey, secretKey)
                .build();
    }

    public ResultData<MinioRespVO> simpleUpload(MultipartFile file, String bucketName) {
        String originalFilename = file.getOriginalFilename();
        // Object name is a dashless UUID plus the original extension, e.g. "scan.png" gives 32 hex
        // characters followed by ".png". A name with no dot makes lastIndexOf return -1, so
        // substring throws here before anything is stored.
        String fileName = UUID.randomUUID().toString().replace("-", "")
                + originalFilename.substring(originalFilename.lastIndexOf("."));
        // try-with-resources closes the upload stream whether or not MinIO succeeds.
        try (InputStream in = file.getInputStream()) {
            // Bucket is created on first use, so callers may pass a bucket name that does not
            // exist yet.
            if (!minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build())) {
                minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
            }
            // Object size comes from the multipart, and part size -1 leaves the part size to the
            // client.
            minioClient.putObject(PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(fileName)
                    .stream(in, file.getSize(), -1)
                    .contentType(file.getContentType())
                    .build());
        } catch (Exception e) {
            log.error("上传文件到 MinIO 失败", e);
            // The cause is only logged; the caller gets a generic message and code 500 from the
            // one-argument constructor.
            throw new ServiceException("文件上传失败");
        }
        // URL is endpoint, bucket and object joined by slashes, e.g. endpoint E, bucket image and
        // object abc.png give E/image/abc.png.
        String url = endpoint + "/" + bucketName + "/" + fileName;

        SysFile sysFile = new SysFile();
        sysFile.setFileName(fileName);
        sysFile.setBucketName(bucketName);
        sysFile.setUrl(url);
        // The id copied into the response below is read from sysFile after this insert, so it
        // relies on the mapper filling the generated key back.
        fileMapper.insert(sysFile);

        MinioRespVO vo = new MinioRespVO();
        vo.setId(sysFile.getId());
        vo.setFileName(fileName);
        vo.setBucketName(bucketName);
        vo.setUrl(url);
        return ResultData.success(vo);
    }
}
