/*
 * Turns any ServiceException escaping a controller into a ResultData failure body instead of an
 * error response.
 */
package cn.draravik.config;

import cn.draravik.entity.vo.ResultData;
import cn.draravik.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(ServiceException.class)
    public ResultData<Object> handleServiceException(ServiceException e) {
        // Logs only the message at warn level, without the stack trace.
        log.warn("ServiceException: {}", e.getMessage());
        Integer code = e.getCode();
        // A ServiceException without a code is reported as 500. No @ResponseStatus is set, so the
        // HTTP status stays 200 and the code travels in the body.
        return ResultData.failure(code == null ? 500 : code, e.getMessage());
    }
}
