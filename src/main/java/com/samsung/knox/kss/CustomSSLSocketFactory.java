/*
 * Wraps another SSLSocketFactory, lets it create every socket, then limits each new SSLSocket to
 * TLSv1.2 and a cipher list chosen by Build.VERSION.SDK_INT. On API 20 to 22 that list has 28
 * suites, on API 23 and above 16; below API 20 the wrapped factory's default suites are used. The
 * two cipher-suite getters report the same list that initSslSocket enables, so callers see what
 * sockets will actually offer.
 */
package com.samsung.knox.kss;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
    // Cipher suites used on API 20 to 22
    static String[] sCiphersU22 = { "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"
    };

    // Cipher suites used on API 23 and above
    static String[] sCiphersH23 = { "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"
    };

    /**
     * Performs all socket creation, and below API 20 supplies the cipher list.
     */
    private final SSLSocketFactory delegate;

    public CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the preferred list rather than the wrapped factory's defaults.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return setupPreferredDefaultCipherSuites(this.delegate);
    }

    /**
     * Reports the same list as getDefaultCipherSuites at every API level.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return setupPreferredSupportedCipherSuites(this.delegate);
    }

    /**
     * Each createSocket overload follows one pattern: create through the delegate, then configure.
     * The cast assumes the delegate returns SSLSocket instances and throws ClassCastException
     * otherwise.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port);
        initSslSocket((SSLSocket)socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = delegate.createSocket(address, port);
        initSslSocket((SSLSocket)socket);
        return socket;
    }

    /**
     * Layers TLS over an existing connected socket; with autoClose true, closing the returned
     * socket also closes baseSocket.
     */
    @Override
    public Socket createSocket(Socket baseSocket, String host, int port, boolean autoClose) throws IOException {
        Socket socket = delegate.createSocket(baseSocket, host, port, autoClose);
        initSslSocket((SSLSocket)socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localAddress, localPort);
        initSslSocket((SSLSocket)socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        initSslSocket((SSLSocket)socket);
        return socket;
    }


    private static String[] setupPreferredDefaultCipherSuites(SSLSocketFactory sslSocketFactory) {
        // KITKAT_WATCH is API 20 and LOLLIPOP_MR1 is 22. Levels 20 to 22 get sCiphersU22, which
        // adds the DHE_DSS and static ECDH suites; newer levels get sCiphersH23. Older levels lack
        // the GCM and SHA-2 suites of both lists and keep the wrapped factory's defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return sslSocketFactory.getDefaultCipherSuites();
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&  Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            return sCiphersU22;
        } else {
            return sCiphersH23;
        }
    }

    /**
     * Uses the same three branches as the default-suite selection, so both getters agree.
     */
    private static String[] setupPreferredSupportedCipherSuites(SSLSocketFactory sslSocketFactory) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return sslSocketFactory.getDefaultCipherSuites();
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&  Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            return sCiphersU22;
        } else {
            return sCiphersH23;
        }
    }

    /**
     * Replaces whatever suites and protocols the delegate enabled. setEnabledCipherSuites throws
     * IllegalArgumentException if the socket does not support a listed suite, so every entry must
     * exist at its API level.
     */
    protected SSLSocket initSslSocket(SSLSocket socket) {
        socket.setEnabledCipherSuites(setupPreferredDefaultCipherSuites(this.delegate));
        // Limits every socket to TLSv1.2, whatever protocol the SSLContext was created for.
        socket.setEnabledProtocols(new String[] { "TLSv1.2" });
        return socket;
    }

}
