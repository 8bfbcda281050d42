/*
 * Extends Mule's TLS server socket factory so that every server socket it creates also accepts a
 * client hello in the SSLv2 format. Both creation overloads pass their socket through one helper,
 * which adds that protocol to the ones already enabled.
 */
package com.melnelix.mule.modules.as2.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLServerSocket;

import org.mule.api.security.tls.TlsConfiguration;
import org.mule.transport.ssl.SslServerSocketFactory;

/**
 * Server sockets that also accept a client hello in the SSLv2 format.
 */
public class SslV2HelloEnabledSslServerSocketFactory extends SslServerSocketFactory {

    public SslV2HelloEnabledSslServerSocketFactory(TlsConfiguration tls) {
        super(tls);
    }

    @Override
    public ServerSocket createServerSocket(InetAddress address, int port, int backlog, Boolean reuse) throws IOException {
        return enableSslV2Hello(super.createServerSocket(address, port, backlog, reuse));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, Boolean reuse) throws IOException {
        return enableSslV2Hello(super.createServerSocket(port, backlog, reuse));
    }

    private ServerSocket enableSslV2Hello(ServerSocket serverSocket) {
        // Assumes the parent factory returns an SSLServerSocket; any other socket type fails here
        // with a ClassCastException.
        SSLServerSocket sslServerSocket = (SSLServerSocket) serverSocket;
        // A LinkedHashSet keeps the enabled protocols in their original order, and adding
        // SSLv2Hello does nothing when it is already enabled.
        Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(sslServerSocket.getEnabledProtocols()));
        protocols.add("SSLv2Hello");
        sslServerSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        return sslServerSocket;
    }
}
