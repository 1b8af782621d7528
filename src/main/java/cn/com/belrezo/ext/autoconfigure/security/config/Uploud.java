package cn.com.belrezo.ext.autoconfigure.security.config;

import lombok.Data;

/**
 * 上传策略
 *
 */
@Data
public class Uploud {
    /**
     * 例如txt,jpg,png
     */
    private String whiteSuffixs;
}
