/*
 * Reads an entire file at a path into memory and decodes it as UTF-8, passing any IOException on
 * to the caller.
 */
package cn.draravik.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOFileUtil {

    public static String readFileToString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
