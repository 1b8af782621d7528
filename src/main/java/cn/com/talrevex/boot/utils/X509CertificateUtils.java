/*
 * Parses an X.509 certificate from raw bytes to read either the names it covers or its expiry
 * date. Each method builds its own CertificateFactory and parses the bytes independently, so the
 * two calls share no state. Parsing or name errors come back as unchecked exceptions through
 * Throwables.propagate, so callers see no checked exceptions.
 */
package cn.com.talrevex.boot.utils;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.collections.CollectionUtils;

public class X509CertificateUtils {

    private X509CertificateUtils() {
    }

    /**
     * Collects the subject CN together with every DNS-name and email-address entry from the
     * subject alternative names, with duplicates removed.
     */
    public static List<String> getHostnames(byte[] bs) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bs));
            String dn = x509certificate.getSubjectX500Principal().getName();
            LdapName ldapDN = new LdapName(dn);
            String hostnameFromCN = null;
            // LdapName.getRdns lists RDNs starting from the rightmost one in the DN string, so
            // when a subject has several CN entries the loop takes the one written last.
            for (Rdn rdn : ldapDN.getRdns()) {
                if ("CN".equals(rdn.getType())) {
                    hostnameFromCN = (String) rdn.getValue();
                    break;
                }
            }
            // A HashSet removes a CN that also appears as a SAN, but it also means the returned
            // list has no defined order.
            Set<String> hostnames = new HashSet<>();
            if (hostnameFromCN != null) {
                hostnames.add(hostnameFromCN);
            }
            // getSubjectAlternativeNames returns null when the extension is absent;
            // CollectionUtils.isEmpty covers both null and empty, so such a certificate yields
            // only its CN.
            Collection<List<?>> sanList = x509certificate.getSubjectAlternativeNames();
            if (!CollectionUtils.isEmpty(sanList)) {
                for (List<?> list : sanList) {
                    // Each SAN entry is a two-element list of the GeneralName tag and its value;
                    // tags 1 and 2 carry String values, which makes the cast on the next step
                    // hold.
                    int type = (Integer) list.get(0);
                    //dNSName (2) rfc822Name (1)
                    if (type == 2 || type == 1) {
                        hostnames.add((String) list.get(1));
                    }
                }
            }
            return new ArrayList<>(hostnames);
        } catch (CertificateException | InvalidNameException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the notAfter date, the last instant the certificate is valid.
     */
    public static Date getEndDate(byte[] bs) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bs));
            return x509certificate.getNotAfter();
        } catch (CertificateException e) {
            throw Throwables.propagate(e);
        }
    }
}
