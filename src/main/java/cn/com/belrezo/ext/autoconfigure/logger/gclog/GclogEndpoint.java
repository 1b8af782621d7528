/*
 * Actuator read operation that lists the regular files in the GC log directory, keyed by the time
 * span each covers. For each file, the first line beginning with a parsable timestamp gives the
 * start and the last such line gives the end. Both are formatted through parseTime and joined as
 * start-end. A file whose times cannot be read is logged and skipped, and a directory that cannot
 * be listed yields an empty map.
 */
package cn.com.belrezo.ext.autoconfigure.logger.gclog;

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

/**
 * Gclog 文件列出 Actuator Endpoint starter
 */
@Endpoint(id = "gclog")
public class GclogEndpoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(GclogEndpoint.class);

    /**
     * Also used by the download endpoint as the required path prefix.
     */
    public static final String GCLOG_PATH = "/dev/shm";

    @ReadOperation
    public Map<String, String> getAllGcLogFiles() {
        File gcLogDir = new File(GCLOG_PATH);
        File[] gcFiles = gcLogDir.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read.
        if (gcFiles == null) {
            return Collections.emptyMap();
        }
        Map<String, String> gcFileMap = new HashMap<>();
        for (File f : gcFiles) {
            if (f.isDirectory()) {
                continue;
            }
            String startTime;
            String endTime;
            try {
                startTime = getStartTime(f);
                endTime = getEndTime(f);
            } catch (Exception e) {
                LOGGER.warn("list gc_log file error, error fileName is {}", f.getName());
                continue;
            }

            String key = String.format("%s-%s", startTime, endTime);
            // Two files with the same start and end share a key, so the one listed later replaces
            // the earlier one.
            gcFileMap.put(key, f.getAbsolutePath());
        }
        return gcFileMap;
    }

    private String getStartTime(File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream)) {
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    try {
                        return parseTime(line);
                    } catch (ParseException pe) {
                        LOGGER.info("非时间行。");// 前面的几行可能是heap或者gc的说明
                    }
                }
                // Reached when no line parses, which includes an empty file.
                throw new RuntimeException("gclog文件格式异常");
            }
        }
    }

    /**
     * 从文件末尾向前逐行查找最后一个以时间开头的行
     */
    private String getEndTime(File file) throws Exception {
        // The scan steps backwards one byte at a time from the last byte, and each newline found
        // makes readLine return the line after it. For "A\nB\n" the newline at index 3 reads null
        // at end of file, then the newline at index 1 reads "B", which is parsed.
        try (RandomAccessFile rf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
            long len = rf.length();
            long start = rf.getFilePointer();
            long nextend = start + len - 1;
            String line = "";
            rf.seek(nextend);
            int c = -1;
            int t = 0;
            while (nextend > start) {
                c = rf.read();
                if (c == '\n' || c == '\r') {
                    line = rf.readLine();
                    t++;
                    if (t >= 1 && line != null) {
                        try {
                            return parseTime(line);
                        } catch (Exception e) {
                            LOGGER.info("非时间开头的行。");
                        }
                    }
                    // Together with the decrement below, this moves two bytes back after a
                    // newline, which skips the \r of a \r\n pair.
                    nextend--;
                }
                nextend--;
                rf.seek(nextend);
                // The first line has no newline before it, so it is read once the scan reaches
                // offset 0; the loop then ends.
                if (nextend == 0) {
                    try {
                        return parseTime(rf.readLine());// 读取第一行数据
                    } catch (Exception e) {
                        LOGGER.info("非时间开头的行。");
                    }
                }
            }
            // Also reached directly for files of zero or one byte, where the loop never runs.
            throw new RuntimeException("gclog文件格式异常");
        }
    }

    private String parseTime(String line) throws ParseException {
        // A line shorter than 19 characters throws StringIndexOutOfBoundsException rather than
        // ParseException; getStartTime does not catch it, so that file is skipped by
        // getAllGcLogFiles.
        String timestamp = line.substring(0, 19);
        // Text after the seconds is ignored, and the time is read in the JVM's default zone. A new
        // formatter per call means no formatter state is shared between concurrent requests.
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
        return DateUtils.getSecondStr(date);
    }

}
