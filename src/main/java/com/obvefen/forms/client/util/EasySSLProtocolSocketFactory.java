/*
 * Supplies TLS sockets to Commons HttpClient from one lazily built SSLContext whose trust manager
 * accepts any certificate chain, including self-signed ones. Every createSocket overload goes
 * through getSSLContext, which builds the context on first use under the object's lock and reuses
 * it afterwards. equals and hashCode make every instance equal to every other, so instances are
 * interchangeable wherever factories are compared.
 */
package com.obvefen.forms.client.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A secure socket factory that accepts self-signed server certificates. Used only when the
 * property {@code obvefen.client.selfsigned-certificates} is {@code true}.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private SSLContext sslContext;

    /**
     * Synchronized so that concurrent first calls build only one context. A failure leaves the
     * field null, so the next call tries again.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those choices to the provider's
                // defaults.
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    // Neither check method throws, so every client or server chain passes;
                    // getAcceptedIssuers names no issuers.
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                // Wrapped so that callers see only the IOException that the socket methods
                // declare.
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Absent params count as a zero timeout, which falls back to the plain connect without a
        // limit.
        int timeout = params != null ? params.getConnectionTimeout() : 0;
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // With a timeout, the socket is created unconnected so that connect can bound the wait.
        // For example, a 5000 ms timeout fails with SocketTimeoutException after five seconds
        // instead of blocking.
        Socket socket = getSSLContext().getSocketFactory().createSocket();
        // Binding first keeps the requested local address and port, as the four-argument overload
        // does.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public boolean equals(Object obj) {
        // Compares the exact class, so an instance of a subclass is not equal to this one.
        return obj != null && obj.getClass().equals(EasySSLProtocolSocketFactory.class);
    }

    public int hashCode() {
        return EasySSLProtocolSocketFactory.class.hashCode();
    }
}
