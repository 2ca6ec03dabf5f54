/*
 * Tests DomainHostnameVerifier, which is given a Host and a VerifyCallback and checks the chain an
 * SSLSession presents. host() launches a release applet's home activity with a default config and
 * returns its Host, whose FinContext holds the DomainCrt list each case sets. serverPresenting()
 * fakes the session with a dynamic proxy that answers getPeerCertificateChain with a one-element
 * chain wrapping the parsed PEM. The callback appends "expired" or "failure" to told, so each test
 * can check which outcomes were reported and in what order.
 */
package com.syvonix.lib.applet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Certificate pinning: a server's certificate chain is checked against the certificate the
 * applet's FinContext pins for the host name; an app domain needs one, and an expired one fails it.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainHostnameVerifierTest {
    /**
     * CERT_A and CERT_B are two distinct certificates; the tests pin one and present one to get
     * either a match or a mismatch.
     */
    private static final String CERT_A = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBlTCCATugAwIBAgIUPSxEULAsPimlUwNLpx1sjjvZv0UwCgYIKoZIzj0EAwIw\n"
            + "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNTIxMzEyN1oYDzIxMjYxMTIx\n"
            + "MjEzMTI3WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjO\n"
            + "PQMBBwNCAAQm4WxtF36seeXSEXrDPXSqSnHcxEztDseNKHNs7uF/d1anbzC58Vnb\n"
            + "EUKKxAILekhEkEc4EiTateMr/cJGk50oo2kwZzAdBgNVHQ4EFgQUqIl50UFag9Pc\n"
            + "LGQFLmKX0Sqk/XwwHwYDVR0jBBgwFoAUqIl50UFag9PcLGQFLmKX0Sqk/XwwDwYD\n"
            + "VR0TAQH/BAUwAwEB/zAUBgNVHREEDTALgglsb2NhbGhvc3QwCgYIKoZIzj0EAwID\n"
            + "SAAwRQIhAJmLZXZ+wy4b1WCTIO8A1hyYkBFgf2S5cFd3MIQmvfHaAiAI1Q/JFwDt\n"
            + "Euez1PLBYnPom4RGZMzDb7eCLDmqyOFBrg==\n"
            + "-----END CERTIFICATE-----\n";
    private static final String CERT_B = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBljCCATugAwIBAgIUPs8Rk5kgS22MHWw+RhalX/NOkcgwCgYIKoZIzj0EAwIw\n"
            + "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNTIxMzEyN1oYDzIxMjYxMTIx\n"
            + "MjEzMTI3WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjO\n"
            + "PQMBBwNCAASbOn7Fm+OeFPBxov6vRVZ+nRKRDbj2TJd8SIbi4Zh8wVoA1sqfRvbW\n"
            + "RUbfuvrYw1OnXYVpr1znIqREW0R/bYbOo2kwZzAdBgNVHQ4EFgQU6P38RsBiE/xZ\n"
            + "6cZGek94XDQQXbAwHwYDVR0jBBgwFoAU6P38RsBiE/xZ6cZGek94XDQQXbAwDwYD\n"
            + "VR0TAQH/BAUwAwEB/zAUBgNVHREEDTALgglsb2NhbGhvc3QwCgYIKoZIzj0EAwID\n"
            + "SQAwRgIhAK7sDw9PaVlHXht7oarqmw0pBQgesXidLUV9nADQovmfAiEA6kyD2XeN\n"
            + "3GXv0YvlTdHpL6ovBvhNbHHjnSKjz02HYqk=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Outcomes reported through the callback, in order, across every verifier created in one test.
     */
    private final List<String> told = new ArrayList<>();

    private Host host() {
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinAppInfo info = new FinAppInfo();
        info.setAppId("app1");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "app1")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        return activity.getHost();
    }

    /** The TLS session as the platform hands it over: the server's chain. */
    private static SSLSession serverPresenting(String pem) throws Exception {
        // PEM text is ASCII, so its US_ASCII bytes go straight to the X.509 factory.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        javax.security.cert.X509Certificate[] chain = {new PeerCertificate(cert)};
        // Every method other than getPeerCertificateChain answers null; the peer chain is the only
        // thing the fake session supplies.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificateChain") ? chain : null);
    }

    /** The platform's peer certificate (the legacy javax type the session hands over), over a parsed one. */
    private static final class PeerCertificate extends javax.security.cert.X509Certificate {
        private final X509Certificate cert;

        PeerCertificate(X509Certificate cert) {
            this.cert = cert;
        }

        @Override public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return cert.getEncoded();
            } catch (CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }
        @Override public PublicKey getPublicKey() { return cert.getPublicKey(); }
        @Override public Principal getSubjectDN() { return cert.getSubjectX500Principal(); }
        @Override public Principal getIssuerDN() { return cert.getIssuerX500Principal(); }
        @Override public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
        @Override public Date getNotBefore() { return cert.getNotBefore(); }
        @Override public Date getNotAfter() { return cert.getNotAfter(); }
        /**
         * java.security certificates number versions from 1, while this legacy type numbers them
         * from 0, hence the minus one.
         */
        @Override public int getVersion() { return cert.getVersion() - 1; }
        @Override public String getSigAlgName() { return cert.getSigAlgName(); }
        @Override public String getSigAlgOID() { return cert.getSigAlgOID(); }
        @Override public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
        /**
         * The validity and signature checks are no-ops here and never throw.
         */
        @Override public void checkValidity() { }
        @Override public void checkValidity(Date date) { }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String provider) { }
        @Override public String toString() { return cert.toString(); }
    }

    /**
     * A new verifier for each check, each reporting into the same told list.
     */
    private DomainHostnameVerifier verifier(Host host) {
        return new DomainHostnameVerifier(host, new DomainHostnameVerifier.VerifyCallback() {
            @Override
            public void onExpired() {
                told.add("expired");
            }

            @Override
            public void onFailure() {
                told.add("failure");
            }
        });
    }

    @Test
    public void theServerMustPresentThePinnedCertificate() throws Exception {
        Host host = host();
        host.getFinContext().setDomainCrts(List.of(new DomainCrt("localhost", CERT_A, false)));
        // Pinned and presented certificates match, and the entry's third argument is false, so
        // verify passes and nothing is reported.
        assertTrue(verifier(host).verify("localhost", serverPresenting(CERT_A)));
        assertEquals(List.of(), told);

        host.getFinContext().setDomainCrts(List.of(new DomainCrt("localhost", CERT_B, false)));
        // Pinning CERT_B while the server presents CERT_A fails the check and reports failure
        // once.
        assertFalse(verifier(host).verify("localhost", serverPresenting(CERT_A)));
        assertEquals(List.of("failure"), told);
    }

    @Test
    public void anAppDomainNeedsAValidPinnedCertificate() throws Exception {
        Host host = host();
        // Listing localhost among the app's domains makes a valid pinned entry required for that
        // host.
        host.getAppConfig().setDomains(List.of("localhost"));
        host.getFinContext().setDomainCrts(List.of(new DomainCrt("localhost", CERT_A, true)));
        // With the third argument true, verify fails even though the certificates match, and
        // onExpired is reported.
        assertFalse(verifier(host).verify("localhost", serverPresenting(CERT_A)));
        host.getFinContext().setDomainCrts(List.of());
        // With no pinned entry at all, the app domain fails and onFailure is reported, which gives
        // told the order expired, then failure.
        assertFalse(verifier(host).verify("localhost", serverPresenting(CERT_A)));
        assertEquals(List.of("expired", "failure"), told);
    }
}
