/*
 * Rejects multipart uploads whose file name suffix is outside an allow-list. The list starts with
 * a built-in set of common image, office, text and package suffixes, and init adds any extra ones
 * from the upload settings once the bean is built. For each multipart request, doDefensive walks
 * every file of every form field and throws on the first suffix that is not listed, so the
 * remaining files are not checked.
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

/**
 * 限制上传的文件类型
 */
public class FileUploudDefensivePolicy implements DefensivePolicy {

    @Autowired
    private SecurityPolicyProperties policyProperties;
    /**
     * Default allowed suffixes, all lower case; init only adds to this set, while setWhiteSuffix
     * replaces it whole.
     */
    private Set<String> whiteSuffix = Sets.newHashSet("jpg", "jpeg", "png",
            "gif", "xls", "xlsx", "csv", "pdf", "apk", "doc", "docx", "txt");

    @Autowired
    private MultipartResolver resolver;//依赖spring注册的实现

    @PostConstruct
    public void init() {
        String whiteSuffixStr = policyProperties.getUpload().getWhiteSuffixs();
        if (StringUtils.isBlank(whiteSuffixStr)) {
            return;
        }
        // The configured text is comma separated; empty entries are dropped and each entry is
        // trimmed and lower-cased, so "ZIP, ,Rar" adds zip and rar.
        Splitter splitter = Splitter.on(",").omitEmptyStrings().trimResults();
        whiteSuffix.addAll(splitter.splitToList(whiteSuffixStr).stream().map(StringUtils::lowerCase).collect(Collectors.toSet()));
    }

    @Override
    public Set<MediaType> getMediaTypes() {
        return Sets.newHashSet(MediaType.MULTIPART_FORM_DATA);
    }

    @Override
    public void doDefensive(HttpServletRequest request, HttpServletResponse response) throws TalrevexSecurityException {
        // Non-multipart requests carry no files and pass unchecked.
        if (!resolver.isMultipart(request)) {
            return;
        }
        MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(request);
        Iterator<String> iterator = multipartRequest.getFileNames();
        while (iterator.hasNext()) {
            for (MultipartFile multipartFile : multipartRequest.getFiles(iterator.next())) {
                String originalFilename = multipartFile.getOriginalFilename();
                // Parts sent with no file name are skipped rather than rejected.
                if (StringUtils.isBlank(originalFilename)) {
                    continue;
                }
                String suffix = FileUtils.getFileSuffix(originalFilename, false);
                // A name with no suffix passes; a present suffix is lower-cased before lookup, so
                // PNG matches png, while the error message keeps its original case.
                if (StringUtils.isNotBlank(suffix)) {
                    if (!whiteSuffix.contains(StringUtils.lowerCase(suffix))) {
                        throw new TalrevexSecurityException("不允许上传" + suffix + "类型的文件");
                    }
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
