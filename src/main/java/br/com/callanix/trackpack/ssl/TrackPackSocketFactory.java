/*
 * Hands out TLS sockets from the platform's default SSLSocketFactory for each socket form the HTTP
 * client may ask for. Only the form that takes params adds a connect timeout.
 */
package br.com.callanix.trackpack.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The https socket factory the tracking providers' HTTP client uses: TLS sockets from the
 * platform's default SSL context, opened with the connection timeout of the request.
 */
public class TrackPackSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory getSSLSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return getSSLSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// No params, or a zero timeout, means no limit, so the plain factory call is used instead.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// An unconnected socket lets the connect carry the timeout. It binds to the requested
		// local side first and then connects to the remote one.
		Socket socket = getSSLSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getSSLSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		// Layers TLS over a socket that is already connected.
		return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
