/*
 * Rejects multipart uploads whose file suffix is outside a whitelist of lowercase suffixes, by
 * throwing TalrevexSecurityException from doDefensive. The whitelist starts with fixed defaults.
 * After injection, init adds any comma-separated suffixes from the upload properties, so checks
 * run against the merged set. getMediaTypes declares multipart/form-data as the media type the
 * policy is tied to.
 */
package cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy;

import cn.com.belrezo.ext.autoconfigure.core.utils.FileUtils;
import cn.com.belrezo.ext.autoconfigure.security.DefensivePolicy;
import cn.com.belrezo.ext.autoconfigure.security.config.SecurityPolicyProperties;
import cn.com.belrezo.ext.autoconfigure.security.exception.TalrevexSecurityException;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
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
 * 文件上传的防护策略
 * 默认策略：
 * 安全后缀为："jpg", "jpeg", "png", "gif", "xls", "xlsx", "csv"
 * "pdf" ,"apk" ,"doc", "docx", "txt"
 *
 * @see SecurityPolicyProperties
 */
public class FileUploudDefensivePolicy implements DefensivePolicy {
    @Autowired
    private SecurityPolicyProperties policyProperties;
    /**
     * Mutable set of lowercase suffixes without dots. init adds to it, while setWhiteSuffix
     * replaces it entirely and drops the defaults unless the new set holds them.
     */
    private Set<String> whiteSuffix = Sets.newHashSet("jpg", "jpeg", "png", "gif", "xls", "xlsx", "csv",
        "pdf", "apk", "doc", "docx", "txt");

    @Autowired
    private MultipartResolver resolver;

    @PostConstruct
    /** 添加属性里面额外的文件后缀 */
    public void init() {
        String whiteSuffixStr = policyProperties.getUpload().getWhiteSuffixs();
        if (StringUtils.isBlank(whiteSuffixStr)) {
            return;
        }
        // Entries are trimmed, emptied entries dropped and the rest lowercased, so " HTML, Txt,,"
        // adds html and txt.
        Splitter splitter = Splitter.on(",").omitEmptyStrings().trimResults();
        List<String> itemList = splitter.splitToList(whiteSuffixStr);
        whiteSuffix.addAll(itemList.stream().map(StringUtils::lowerCase).collect(Collectors.toSet()));
    }

    @Override
    public Set<MediaType> getMediaTypes() {
        return Sets.newHashSet(MediaType.MULTIPART_FORM_DATA);
    }

    @Override
    public void doDefensive(HttpServletRequest request, HttpServletResponse response) throws TalrevexSecurityException {

        // Requests the resolver does not see as multipart pass without inspection.
        if (!resolver.isMultipart(request)) {
            return;
        }
        MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(request);
        Iterator<String> iterator = multipartRequest.getFileNames();
        while (iterator.hasNext()) {
            String fieldName = iterator.next();
            for (MultipartFile multipartFile : multipartRequest.getFiles(fieldName)) {

            String originalFilename = multipartFile.getOriginalFilename();
            // File parts with a blank original name carry no suffix to check and are skipped.
            if (StringUtils.isBlank(originalFilename)) {
                continue;
            }
            String suffix = FileUtils.getFileSuffix(originalFilename, false);

            // The suffix is lowercased before lookup, so one returned as PDF matches pdf, and a
            // blank suffix is accepted. The first disallowed file aborts the whole request with an
            // exception whose message names the suffix and the property that extends the list.
            if (StringUtils.isNotBlank(suffix) && !whiteSuffix.contains(StringUtils.lowerCase(suffix))) {
                throw new TalrevexSecurityException("不允许上传" + suffix + "类型的文件，" +
                    " 如果确实需要上传，请添加duiba.security.upload.whiteSuffixs配置，比如你希望上传html和txt文件，可以写duiba.security.upload.whiteSuffixs=html,txt");
            }
            }
        }
    }

    public Set<String> getWhiteSuffix() {
        return whiteSuffix;
    }

    /**
     * Replaces the whole set and uses its entries as given, so an uppercase entry never matches
     * the lowercased suffix.
     */
    public void setWhiteSuffix(Set<String> whiteSuffix) {
        this.whiteSuffix = whiteSuffix;
    }
}
