/*
 * Writes a string straight to a servlet response as a UTF-8 JSON body with status 200, logging a
 * write failure rather than throwing it.
 */
package cn.draravik.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletUtils {

    private static final Logger log = LoggerFactory.getLogger(ServletUtils.class);

    /**
     * Write the string as a UTF-8 JSON body with HTTP status 200.
     */
    public static void renderString(HttpServletResponse response, String string) {
        try {
            response.setStatus(200);
            response.setContentType("application/json");
            // The encoding has to be set before getWriter is first called, or the writer keeps the
            // container's default charset.
            response.setCharacterEncoding("utf-8");
            response.getWriter().print(string);
        } catch (IOException e) {
            log.error("write response failed", e);
        }
    }
}
