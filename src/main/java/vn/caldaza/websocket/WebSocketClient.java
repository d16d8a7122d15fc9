/*
 * The SDK's socket to the platform's notification server, handed on to Java-WebSocket. Callbacks
 * arrive on the socket's own thread. Once disconnect is called the socket is closed, at once or as
 * soon as it opens, and reports neither its opening nor its close.
 */
package vn.caldaza.websocket;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	public interface Listener {
		public void onConnect();

		public void onMessage(String message);

		public void onMessage(byte[] data);

		public void onDisconnect(int code, String reason);

		public void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient socket;
	private volatile boolean disconnected;

	public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		for (BasicNameValuePair header : extraHeaders) {
			// repeated names, such as several Cookie headers, travel as one joined header
			String before = headers.get(header.getName());
			headers.put(header.getName(), before == null ? header.getValue() : before + "; " + header.getValue());
		}
		socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				if (disconnected)
					close();
				else
					listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				if (!disconnected)
					listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception error) {
				listener.onError(error);
			}
		};
	}

	public void connect() {
		socket.connect();
	}

	public void send(String message) {
		socket.send(message);
	}

	public void disconnect() {
		disconnected = true;
		socket.close();
	}
}
