package it.brasabex.gloryandroidmodule;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's insecure factory needs Android's own conscrypt sockets, which the JVM host
 * lacks: on the host it is a JDK factory that trusts any certificate, as the platform's does.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowInsecureSocketFactory {

    @Implementation
    protected static SocketFactory getInsecure(int handshakeTimeoutMillis, SSLSessionCache cache) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
