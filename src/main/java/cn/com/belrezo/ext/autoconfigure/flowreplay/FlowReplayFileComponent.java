/*
 * Moves replay files between local disk and a remote file service through a load-balanced
 * RestTemplate. upload zips a local file or directory into /data/flowreplay/, posts it as
 * multipart and returns the response body as the object name. download fetches an object by name
 * and unpacks its first zip entry into a new timestamp-named file. clearFile truncates a file, and
 * initDir and removeDir reset or delete the working directory. upload writes its zip into
 * /data/flowreplay/, so initDir must have created that directory first.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 上传引流回归文件并获取objectName
 */
public class FlowReplayFileComponent {

    private static final Logger log = LoggerFactory.getLogger(FlowReplayFileComponent.class);

    private final RestTemplate loadBalancedRestTemplate;

    public FlowReplayFileComponent(RestTemplate loadBalancedRestTemplate) {
        this.loadBalancedRestTemplate = loadBalancedRestTemplate;
    }

    public String upload(String localPath) throws IOException {
        // The zip name is the current epoch milliseconds; if the directory is missing,
        // FileOutputStream throws FileNotFoundException.
        String localZipFileName = "/data/flowreplay/" + System.currentTimeMillis() + ".zip";
        File localFile = new File(localPath);
        File localZipFile = new File(localZipFileName);
        // Closing the ZipOutputStream writes the zip's central directory, which is why the post
        // happens only after this block ends; posting earlier would send an incomplete archive.
        try (OutputStream os = new FileOutputStream(localZipFile); ZipOutputStream zipos = new ZipOutputStream(os);) {
            // The root entry takes the source's own name, so a directory "logs" holding a.txt
            // yields the entry "logs/a.txt".
            compressFileToZip(localFile, zipos, localFile.getName());
        }
        Resource resource = new FileSystemResource(localZipFile);
        MultiValueMap<String, Object> multiValueMap = new LinkedMultiValueMap<>();
        multiValueMap.add("file", resource);

        // Because the map holds a Resource, RestTemplate sends a multipart form with a part named
        // "file". The local zip is not deleted here and stays until initDir or removeDir runs.
        String ossObjectName = loadBalancedRestTemplate.postForObject("http://athena-web/athena/file/upload", multiValueMap, String.class);

        return ossObjectName;
    }

    /**
     * compress 压缩 file
     *
     * @param sourceFile 源文件
     * @param zipos      压缩包输出流
     * @param fileName   压缩包内文件名字
     */
    private void compressFileToZip(File sourceFile, ZipOutputStream zipos, String fileName) throws IOException {
        byte[] buffer = new byte[1024];
        if (sourceFile.isFile()) {// 文件直接写入压缩包
            zipos.putNextEntry(new ZipEntry(fileName));// 压缩包内文件名定义
            try (InputStream is = new FileInputStream(sourceFile); BufferedInputStream bis = new BufferedInputStream(is)) { // 读取原文件
                int len = bis.read(buffer);
                while (len != -1) {
                    zipos.write(buffer, 0, len); // 写入压缩包
                    len = bis.read(buffer);
                }
            }
            zipos.closeEntry();
        } else {
            // listFiles returns null when the path is not a directory or cannot be read, so such a
            // path is stored like an empty folder, as one "name/" entry.
            File[] listFiles = sourceFile.listFiles();
            if (listFiles == null || listFiles.length == 0) { // 需要处理空文件夹
                zipos.putNextEntry(new ZipEntry(fileName + "/"));
                zipos.closeEntry();
            } else {
                for (File file : listFiles) {
                    // 递归压缩子文件
                    compressFileToZip(file, zipos, fileName + "/" + file.getName());
                }
            }
        }
    }

    /**
     * 从远程下载引流回归文件到指定文件夹
     *
     * @param ossPath 远程文件
     * @param localDir 如/data/flowreplay/
     * @return 下载后的文件
     * @throws IOException
     */
    public String download(String ossPath, String localDir) throws IOException {
        // Blank arguments are rejected before any network call.
        if(StringUtils.isBlank(ossPath) || StringUtils.isBlank(localDir)){
            throw new FlowReplayException("文件下载参数不全");
        }
        ResponseEntity<Resource> response = loadBalancedRestTemplate.getForEntity("http://athena-web/athena/file/download?objectName=" + ossPath, Resource.class);
        InputStream input = response.getBody().getInputStream();
        // A trailing slash is added when it is missing: "/data/flowreplay" becomes
        // "/data/flowreplay/<millis>", a file without an extension.
        String newFilePath = (localDir.endsWith("/")?localDir:(localDir + "/")) + System.currentTimeMillis();
        try (ZipInputStream zipInputStream = new ZipInputStream(input);
             FileOutputStream fileOutputStream = new FileOutputStream(newFilePath);) {
            // Only the first entry is copied, and any later entries are ignored. This round-trips
            // an upload of a single file, but an uploaded directory loses everything past its
            // first entry.
            zipInputStream.getNextEntry();
            byte[] buf = new byte[1024];
            int len;
            while ((len = zipInputStream.read(buf, 0, 1024)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
        }

        return newFilePath;
    }

    /**
     *
     * 清空文件内容
     * @param filePath
     */
    public void clearFile(String filePath) {
        File file = new File(filePath);
        // A missing path or a directory is a silent no-op.
        if (!file.exists() || file.isDirectory()) {
            return;
        }
        // Opening a FileWriter without append mode truncates the file to zero length, which clears
        // it; the empty write adds nothing. Any IOException is logged rather than thrown.
        try(FileWriter fw = new FileWriter(file);){
            fw.write("");
            fw.flush();
        } catch (IOException ex) {
            log.error("文件清空异常,filePath={}", filePath, ex);
        }
    }

    public static void initDir() {
        File dir = new File("/data/flowreplay/");
        try {
            // Deleting and then recreating the directory removes every earlier zip and download.
            // Failures are only logged, so a caller cannot tell whether the directory exists
            // afterward.
            FileUtils.deleteDirectory(dir);
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            log.error("初始化/data/flowreplay目录异常", e);
        }
    }

    public static void removeDir(){
        File dir = new File("/data/flowreplay/");
        try {
            // Commons IO deleteDirectory returns quietly when the directory does not exist.
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            log.error("初始化/data/flowreplay目录异常", e);
        }
    }
}
