/*
 * Actuator read operation that returns a file from the GC log directory as a resource, but only
 * when the requested path starts with that directory and has no further separator after it.
 */
package cn.com.belrezo.ext.autoconfigure.logger.gclog;

import java.io.File;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Gclog 下载 Actuator Endpoint Mvc starter
 */
@Endpoint(id = "gclog-download")
public class GclogDownloadMvcEndpoint {

    @ReadOperation
    public Resource gclogDownload(@RequestParam String path) {
        if (!path.startsWith(GclogEndpoint.GCLOG_PATH)) {
            throw new UnsupportedOperationException("不支持的操作");
        }
        // The +1 skips the separator after the directory; for /dev/shm/gc.log the remaining name
        // is gc.log.
        String pathFileName = path.substring(GclogEndpoint.GCLOG_PATH.length() + 1);
        // A slash or backslash in the remainder is rejected, so only a single name directly after
        // the directory passes.
        if (pathFileName.contains("/") || pathFileName.contains("\\")) {
            throw new UnsupportedOperationException("不支持的操作");
        }
        File file = new File(path);
        return new FileSystemResource(file);
    }

}
