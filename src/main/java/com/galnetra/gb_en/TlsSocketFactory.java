/*
 * Wraps the socket factory of a freshly initialised TLS context, passing cipher-suite queries
 * straight through to it. Each of the five createSocket forms takes the socket from that delegate
 * and runs it through enableTls before returning it, so every socket the factory hands out has its
 * enabled protocols widened in the same way.
 */
package com.galnetra.gb_en;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default SSL socket factory, with every TLS version the platform supports enabled
 * on each socket it makes.
 */
class TlsSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform's
		// default ones, so certificate checking stays as the platform sets it.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * A socket that is not an SSLSocket is returned untouched.
	 */
	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> tls = new ArrayList<String>();
			for (String protocol : sslSocket.getSupportedProtocols()) {
				// Only names starting with TLS are kept, so SSL-era protocols are left off even
				// when supported: a socket supporting SSLv3, TLSv1 and TLSv1.2 ends up with TLSv1
				// and TLSv1.2 enabled.
				if (protocol.startsWith("TLS")) {
					tls.add(protocol);
				}
			}
			// setEnabledProtocols replaces the whole enabled list, so a supported TLS version that
			// the default left disabled is switched on here.
			sslSocket.setEnabledProtocols(tls.toArray(new String[0]));
		}
		return socket;
	}
}
