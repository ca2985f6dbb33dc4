/*
 * Unchecked exception carrying an integer code beside its message; the one-argument constructor
 * defaults the code to 500.
 */
package cn.draravik.exception;

public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String message) {
        this(500, message);
    }

    public ServiceException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
