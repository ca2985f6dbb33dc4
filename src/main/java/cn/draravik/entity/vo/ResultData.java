/*
 * Generic response envelope. The success factories set code 200 and message "success" with
 * optional data, the no-argument form passing null. failure sets a caller-given code and message
 * and leaves data null.
 */
package cn.draravik.entity.vo;

import lombok.Data;

@Data
public class ResultData<T> {

    private Integer code;

    private String message;

    private T data;

    public static <T> ResultData<T> success() {
        return success(null);
    }

    public static <T> ResultData<T> success(T data) {
        ResultData<T> result = new ResultData<>();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> ResultData<T> failure(int code, String message) {
        ResultData<T> result = new ResultData<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
