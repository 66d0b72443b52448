package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.MimeTypeMapHolder;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server which serves the specified file
 */
class MapLocalServer implements Runnable {

	private final static Logger logger = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalServerSocket");

	protected File file;
	protected ServerSocket serverSocket;

	/**
	 * Initialises the map local server to serve the specified {@link File}.
	 * 
	 * @param file file
	 * @throws IOException
	 */
	public MapLocalServer(File file) throws IOException {
		this.file = file;

		// Port 0 lets the system pick a free port, read back through getPort(); backlog is 10 and
		// the socket binds to the loopback address only.
		serverSocket = new ServerSocket(0, 10, InetAddress.getByName(null));
	}

	@Override
	public void run() {
		try {
			// Blocks until a single client connects; run() serves exactly one request and then
			// closes the listener.
			serveFile(serverSocket.accept());
		} catch (IOException ioe) {
			logger.log(Level.WARNING, ioe.toString(), ioe);
		} finally {
			// Only one connection is served, so close the server socket
			try {
				serverSocket.close();
			} catch (IOException ioe) {
				logger.log(Level.WARNING, ioe.toString(), ioe);
			}
		}
	}

	/**
	 * Serves the content of the file in a synchronous blocking manner.
	 */
	protected void serveFile(Socket socket) throws IOException {
		try (HttpInputStream httpInputStream = new HttpInputStream(socket.getInputStream())) {
			// The request headers are read and discarded so the client's request is consumed
			// before the reply; the same file is sent whatever was asked.
			httpInputStream.readHeaders(true);

			long length = this.file.length();
			String contentType = MimeTypeMapHolder.getFileTypeMap().getContentType(this.file);
			// Files whose type is unknown are served as text so a client displays them rather than
			// offering a download.
			if (contentType.equals("application/octet-stream")) {
				contentType = "text/plain";
			}

			HttpFields fields = new HttpFields();
			fields.setResponseStatus(200, "OK");
			// Content-Length is taken before the copy starts; if the file changes size meanwhile
			// the header and body will not agree.
			fields.addField("Content-Length", "" + length);
			fields.addField("Content-Type", contentType);
			fields.addField("X-Charles-Map-Local", this.file.toString());
			try (HttpOutputStream outputStream = new HttpOutputStream(socket.getOutputStream())) {
				outputStream.writeFields(fields, true);

				try (FileInputStream reader = new FileInputStream(this.file)) {
					byte[] buf = new byte[8192];
					// Copies in 8 KB blocks until read returns -1; an empty file sends headers
					// with Content-Length 0 and no body.
					int r = reader.read(buf);
					while (r != -1) {
						outputStream.write(buf, 0, r);
						r = reader.read(buf);
					}
					outputStream.flush();
				}
			}
		} finally {
			// Always close the socket to ensure no resource leaks
			socket.close();
		}
	}

	/**
	 * Valid once the constructor returns; after the single connection is served the socket is
	 * closed and this still reports the port it was bound to.
	 */
	public int getPort() {
		return this.serverSocket.getLocalPort();
	}
}
