package com.mivorio.dev691213.app840548;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stands in for the internet hosts of the shipped remote tracks: serves the files under the test resources'
 * www/ folder on http://localhost:8765/ (feeds, audio files, streams and the stream status page 7.html).
 */
public final class LocalWebServer
{
	public static final String BASE = "http://localhost:8765/";

	private static HttpServer server;

	private LocalWebServer()
	{
	}

	public static synchronized void start() throws IOException
	{
		// A second start keeps the running server: port 8765 can be bound only once, and every
		// test and host calls start.
		if (server != null)
			return;
		// No executor is set, so requests are handled one at a time; the cancel test in
		// PlaylistManagerTest relies on that.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			// The request path maps onto the classpath under /www, so /Audio556352/episode_1.wav
			// is read from www/Audio556352/episode_1.wav.
			try (InputStream in = LocalWebServer.class.getResourceAsStream("/www" + exchange.getRequestURI().getPath()))
			{
				if (in == null)
				{
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = in.readAllBytes();
				String path = exchange.getRequestURI().getPath();
				// The type is chosen by extension only; anything not .xml or .html is sent as WAV
				// audio.
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
						: path.endsWith(".html") ? "text/html" : "audio/x-wav");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		// Cleared so a later start binds the port anew.
		server = null;
	}
}
