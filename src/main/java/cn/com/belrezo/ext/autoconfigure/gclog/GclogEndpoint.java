/*
 * Exposes an actuator read operation, gclog, that maps the time span of each regular file in
 * /dev/shm to its absolute path. For each file, getStartTime reads forward to the first line whose
 * first 19 characters parse as a timestamp. getEndTime walks backward from the last byte to the
 * last such line. Both format the time through parseTime, and a file with no usable timestamp is
 * logged and left out.
 */
package cn.com.belrezo.ext.autoconfigure.gclog;

import cn.com.talrevex.wolf.utils.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "gclog")
public class GclogEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(GclogEndpoint.class);
    public static final String GCLOG_PATH = "/dev/shm";

    @ReadOperation
    public Map<String, String> getAllGcLogFiles() {
        File gcLogDir = new File(GCLOG_PATH);
        // listFiles returns null when the path is missing or not a directory, which yields an
        // empty map rather than an error.
        File[] gcFiles = gcLogDir.listFiles();
        if (gcFiles == null) {
            return Collections.emptyMap();
        }
        Map<String, String> gcFileMap = new HashMap<>();
        for (File f : gcFiles) {
            if (f.isDirectory()) {
                continue;
            }
            String startTime, endTime;
            // Any exception from either helper, including the RuntimeException for a file without
            // a timestamp line, skips only this file.
            try {
                startTime = getStartTime(f);
                endTime = getEndTime(f);
            } catch (Exception e) {
                LOGGER.warn("list gc_log file error, error fileName is {}", f.getName());
                continue;
            }
            // Two files with the same start and end share a key, so the later one in listing order
            // replaces the earlier path.
            String key = String.format("%s-%s", startTime, endTime);
            gcFileMap.put(key, f.getAbsolutePath());
        }
        return gcFileMap;
    }

    private String getStartTime(File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String line;
            // Lines that fail to parse are skipped, and an empty file falls through to the
            // exception below.
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    return parseTime(line);
                } catch (ParseException parseEx) {
                    LOGGER.info("非时间行。");
                }
            }
            throw new RuntimeException("gclog文件格式异常");
        }
    }


    private String getEndTime(File file) throws Exception {
        try (RandomAccessFile rf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
            long len = rf.length();
            long start = rf.getFilePointer();
            long nextend = start + len - 1;
            String line = "";
            rf.seek(nextend);
            int ch = -1;
            int lineCount = 0;
            // Steps back one byte at a time. After reading a newline or carriage return, the
            // pointer sits just past it, so readLine returns the following line. For "A\nB"
            // (length 3), nextend goes 2 then 1, reads the newline and parses "B". A trailing
            // newline gives a null line and is passed over.
            while (nextend > start) {
                ch = rf.read();
                if (ch == '\n' || ch == '\r') {
                    line = rf.readLine();
                    lineCount++;
                    if (lineCount >= 1) {
                        if (line != null) {
                            try {
                                return parseTime(line);
                            } catch (Exception parseEx) {
                                LOGGER.info("非时间开头的行。");
                            }
                        }
                    }
                    nextend--;
                }
                nextend--;
                rf.seek(nextend);
                // Byte 0 has no preceding newline, so the first line is tried here; if it fails,
                // the loop ends and the exception is thrown.
                if (nextend == 0) {
                    try {
                        return parseTime(rf.readLine());
                    } catch (Exception parseEx) {
                        LOGGER.info("非时间开头的行。");
                    }
                }
            }
            throw new RuntimeException("gclog文件格式异常");
        }
    }

    private String parseTime(String line) throws ParseException {
        // A line shorter than 19 characters throws StringIndexOutOfBoundsException, not
        // ParseException.
        String timestamp = line.substring(0, 19);
        // A fresh SimpleDateFormat per call, because instances keep mutable state and are not
        // thread-safe.
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
        return DateUtils.getSecondStr(date);
    }

}
