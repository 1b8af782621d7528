package cn.com.talrevex;

import cn.com.talrevex.boot.utils.X509CertificateUtils;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class X509CertificateUtilsTest {

    /** CN=host.example with the SANs dns:www.example, email:ops@example.org and ip:127.0.0.1 (made by keytool). */
    private static final String CERTIFICATE = "MIIBdjCCARygAwIBAgIIYDdUK32VDf0wCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMMaG9zdC5leGFtcGxlMCAXDTI2MTIxMjE5MzI0MVoYDzIxMjYxMTE4MTkzMjQxWjAXMRUwEwYDVQQDEwxob3N0LmV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQ2lRTNl0hGUDIYpFKwsQMAy4iX0yeZGq4lP3QTrD5wpHln67+3BHKOH47SMKP3k23wPTFxfqS+94+A09IGsxKro1AwTjAdBgNVHQ4EFgQU6GXjsJiD0wHCRirdjP7sujTsqu8wLQYDVR0RBCYwJIILd3d3LmV4YW1wbGWBD29wc0BleGFtcGxlLm9yZ4cEfwAAATAKBggqhkjOPQQDAgNIADBFAiAoRDjU71GBQeNCOLk6+nnBAwPvb3jKd0dhcAfsz3Lc4AIhAJjJRdS4UDvv4zayFf8bWZ7BmlnDDVVh8MfAFqvBXR4i";

    @Test
    void hostNamesAreTheCommonNameAndTheDnsAndMailAlternativeNames() {
        assertThat(X509CertificateUtils.getHostnames(Base64.getDecoder().decode(CERTIFICATE)))
                .containsExactlyInAnyOrder("host.example", "www.example", "ops@example.org");
    }
}
