package cn.draravik.enums;

// MinIO bucket of an upload, chosen by its content type
public enum FileType {
    IMAGE("image"),
    FILE("file");

    private final String bucketName;

    FileType(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public static FileType getMinioBucketName(String contentType) {
        if (contentType != null && contentType.startsWith("image/")) {
            return IMAGE;
        }
        return FILE;
    }
}
