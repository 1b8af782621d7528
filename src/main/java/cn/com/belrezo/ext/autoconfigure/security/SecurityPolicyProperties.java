package cn.com.belrezo.ext.autoconfigure.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under talrevex.security; nested objects have defaults so the getters never
 * return null unless set to null.
 */
@ConfigurationProperties(prefix = "talrevex.security")
public class SecurityPolicyProperties {

    private Uploud upload = new Uploud();
    private Csrf csrf = new Csrf();

    public Uploud getUpload() {
        return upload;
    }

    public void setUpload(Uploud upload) {
        this.upload = upload;
    }

    public Csrf getCsrf() {
        return csrf;
    }

    public void setCsrf(Csrf csrf) {
        this.csrf = csrf;
    }

    public class Csrf{
        /**
         * CSRF protection is off unless talrevex.security.csrf.enable is set to true.
         */
        private Boolean enable = false;

        public Boolean getEnable() {
            return enable;
        }

        public void setEnable(Boolean enable) {
            this.enable = enable;
        }
    }

    public class Uploud {
        /**
         * Raw property text; its format is decided by the code that reads it.
         */
        private String whiteSuffixs;

        public String getWhiteSuffixs() {
            return whiteSuffixs;
        }

        public void setWhiteSuffixs(String whiteSuffixs) {
            this.whiteSuffixs = whiteSuffixs;
        }
    }
}
