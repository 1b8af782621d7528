/*
 * Rejects multipart uploads whose file-name suffix is not on a lowercase whitelist. The whitelist
 * starts from built-in defaults, and init, run after injection, adds the comma-separated upload
 * property to it. doDefensive resolves the request through the injected MultipartResolver and
 * checks every file part, throwing on the first disallowed suffix.
 */
package cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy;

import cn.com.belrezo.ext.autoconfigure.core.utils.FileUtils;
import cn.com.belrezo.ext.autoconfigure.security.DefensivePolicy;
import cn.com.belrezo.ext.autoconfigure.security.SecurityPolicyProperties;
import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;

public class FileUploudDefensivePolicy implements DefensivePolicy {

    @Autowired
    private SecurityPolicyProperties policyProperties;
    /**
     * 默认上传文件类型白名单
     */
    private Set<String> whiteSuffix = Sets.newHashSet("jpg", "jpeg", "png", "gif", "xls",
            "xlsx", "csv", "pdf", "apk", "doc", "docx","txt");


    @Autowired
    private MultipartResolver resolver;


    @PostConstruct
    public void init() {
        String whiteSuffixStr = policyProperties.getUpload().getWhiteSuffixs();
        // A blank or missing property leaves only the defaults in force.
        if (StringUtils.isBlank(whiteSuffixStr)) {
            return;
        }
        Splitter splitter = Splitter.on(",").omitEmptyStrings().trimResults();
        // Configured values are trimmed, empty items are dropped and the rest are lowercased and
        // added, so defaults are never removed; for example " HTML, txt," adds html and txt.
        whiteSuffix.addAll(splitter.splitToList(whiteSuffixStr).stream().map(StringUtils::lowerCase).collect(Collectors.toSet()));
    }

    @Override
    public Set<MediaType> getMediaTypes() {
        return Sets.newHashSet(MediaType.MULTIPART_FORM_DATA);
    }

    @Override
    public void doDefensive(HttpServletRequest request, HttpServletResponse response) throws TalrevexSecurityException {
        // Requests that are not multipart have no file parts and pass unchecked.
        if(!resolver.isMultipart(request)){
            return;
        }
        MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(request);
        Iterator<String> iterator = multipartRequest.getFileNames();
        while (iterator.hasNext()) {
            for (MultipartFile multipartFile : multipartRequest.getFiles(iterator.next())) {
            String originalFilename = multipartFile.getOriginalFilename();
            // Parts without a client file name have no suffix to test and are allowed.
            if(StringUtils.isBlank(originalFilename)){
                continue;
            }
            String suffix = FileUtils.getFileSuffix(originalFilename, false);
            // A blank suffix is allowed; otherwise it is lowercased before the lookup, so a suffix
            // "PDF" matches the default "pdf".
            if (StringUtils.isNotBlank(suffix) && !whiteSuffix.contains(StringUtils.lowerCase(suffix))) {
                throw new TalrevexSecurityException("不允许上传"+ suffix + "类型的文件，"
                        +" 如果确实需要上传，请添加duiba.security.upload.whiteSuffixs配置，比如你希望上传html和txt文件，可以写duiba.security.upload.whiteSuffixs=html,txt");
            }
            }
        }
    }

    public Set<String> getWhiteSuffix() {
        return whiteSuffix;
    }

    public void setWhiteSuffix(Set<String> whiteSuffix) {
        this.whiteSuffix = whiteSuffix;
    }
}
