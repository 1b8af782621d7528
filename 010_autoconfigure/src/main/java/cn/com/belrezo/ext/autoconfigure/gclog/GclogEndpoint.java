/*
 * Exposes an actuator endpoint with id "gclog" that lists the files under /dev/shm keyed by the
 * time span they cover. For each regular file it reads the first line from the top and the last
 * line from the bottom that begin with a yyyy-MM-dd'T'HH:mm:ss timestamp. It stores the file's
 * absolute path under the key "start-end". A file where either search fails is logged and left
 * out, so the map holds only files with timestamps at both ends.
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
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class GclogEndpoint extends AbstractEndpoint<Map<String, String>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GclogEndpoint.class);
    public static final String GCLOG_PATH = "/dev/shm";

    public GclogEndpoint() {
        super("gclog");
    }

    @Override
    public Map<String, String> invoke() {
        File gcLogDir = new File(GCLOG_PATH);
        File[] gcFiles = gcLogDir.listFiles();
        if (gcFiles == null) {
            // listFiles returns null when the directory is missing or cannot be read, which yields
            // an empty result instead of an error.
            return Collections.emptyMap();
        }

        Map<String, String> gcFileMap = new HashMap<>();
        for (File f : gcFiles) {
            if (f.isDirectory()) continue;
            String startTime;
            String endTime;
            try {
                startTime = getStartTime(f);
                endTime = getEndTime(f);
            } catch (Exception e) {
                // A file that cannot be parsed is skipped.
                LOGGER.info("Skipping file without GC log timestamps: {}", f.getAbsolutePath(), e);
                continue;
            }
            // Two files spanning the same start and end produce the same key, and the later one in
            // listing order replaces the earlier in the HashMap.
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
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    // Returns the first line whose first 19 characters parse; lines that fail the
                    // pattern are skipped.
                    return parseTime(line);
                } catch (ParseException parseError) {
                    //非时间行, 继续循环
                    LOGGER.info("非时间行。");
                }

            }
            // No line in the whole file parsed, so invoke skips this file.
            throw new RuntimeException("gclog文件格式异常");
        }
    }

    private String getEndTime(File file) throws Exception {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file.getAbsolutePath(), "r")) {
            long len = randomAccessFile.length();
            // The pointer of a freshly opened file is 0, so nextEnd starts at the last byte.
            long start = randomAccessFile.getFilePointer();
            long nextEnd = start + len - 1;
            String line = "";
            randomAccessFile.seek(nextEnd);
            int ch = -1;
            int lineCount = 0;
            // Scans backwards one byte at a time; each newline found marks the start of the
            // following line, which is read and tried, so the last timestamped line is the first
            // to be returned.
            while (nextEnd > start) {
                ch = randomAccessFile.read();
                if (ch == '\n' || ch == '\r') {
                    line = randomAccessFile.readLine();
                    lineCount += 1;
                    if (lineCount >= 1 && line != null) {
                        try {
                            // Catching Exception here also absorbs a line shorter than 19
                            // characters, so such lines are skipped during this backward scan.
                            return parseTime(line);
                        } catch (Exception parseError) {
                            //非时间行, 继续循环
                            LOGGER.info("非时间开头的行。");
                        }
                    }
                    nextEnd--;
                }
                nextEnd--;
                randomAccessFile.seek(nextEnd);
                // At offset 0 there is no preceding newline, so the file's first line is tried
                // directly as the final candidate.
                if (nextEnd == 0) {
                    try {
                        return parseTime(randomAccessFile.readLine());
                    } catch (Exception parseError) {
                        //非时间行, 继续循环
                        LOGGER.info("非时间开头的行。");
                    }
                }
            }
            throw new RuntimeException("gclog文件格式异常");
        }
    }

    private String parseTime(String line) throws ParseException {
        // The pattern yyyy-MM-dd'T'HH:mm:ss renders as exactly 19 characters, so only the leading
        // timestamp is parsed and the rest of the line is ignored.
        String timestamp = line.substring(0, 19);
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
        return DateUtils.getSecondStr(date);
    }
}
