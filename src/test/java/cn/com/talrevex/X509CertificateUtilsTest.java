package cn.com.talrevex;

import cn.com.talrevex.boot.utils.X509CertificateUtils;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class X509CertificateUtilsTest {

    /** CN=host.example with the SANs dns:www.example, email:ops@example.org, ip:127.0.0.1 and an otherName (made by openssl). */
    private static final String CERTIFICATE = "MIIB2DCCAX6gAwIBAgIULkrPOLw1UQjVkYRvTzKeYW0NtmAwCgYIKoZIzj0EAwIwFzEVMBMGA1UEAwwMaG9zdC5leGFtcGxlMCAXDTI2MTIxMjIyMTExMloYDzIxMjYxMTE4MjIxMTEyWjAXMRUwEwYDVQQDDAxob3N0LmV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARwPAAO+2Ttc8R2lSckUP6j3TD5E0MKgBKQX8iPLOTJAdq9NWmgqPRJArgKZlAWR+8OpWrbvk4Bcwn0jLQDJWqlo4GlMIGiMB0GA1UdDgQWBBR4eY1NGHpDpCFEQrcg5lPcGETQRjAfBgNVHSMEGDAWgBR4eY1NGHpDpCFEQrcg5lPcGETQRjAPBgNVHRMBAf8EBTADAQH/ME8GA1UdEQRIMEaCC3d3dy5leGFtcGxlgQ9vcHNAZXhhbXBsZS5vcmeHBH8AAAGgIAYKKwYBBAGCNxQCA6ASDBB1c2VyQGV4YW1wbGUub3JnMAoGCCqGSM49BAMCA0gAMEUCIQDgbHjzXgREDiSguXK7r+EHUiigqeS1lGoklKJgA+nvEAIgGBnDtpV+PFX0gZALtX7KVi/f+iKIOLNjADu1E8NbQ/I=";

    @Test
    void hostNamesAreTheCommonNameAndTheDnsAndMailAlternativeNames() {
        assertThat(X509CertificateUtils.getHostnames(Base64.getDecoder().decode(CERTIFICATE)))
                .containsExactlyInAnyOrder("host.example", "www.example", "ops@example.org");
    }
}
