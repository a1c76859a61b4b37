/*
 * Stand-in for the album server, which can't be had here. It serves the files of a folder by their
 * URL path: /BelvaVan/<album>/<file> is <folder>/BelvaVan/<album>/<file>, sent with its
 * Content-Length; a file it lacks gets 404. The app reaches it as the HTTP proxy of its host
 * (http.proxyHost / http.proxyPort), so the URLs in the code stay as they are.
 * Start: java stubs/albumserver/AlbumServer.java <folder> [port]
 */
package albumserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class AlbumServer
{
	public static HttpServer start(File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange ->
		{
			Path file = new File(folder, exchange.getRequestURI().getPath()).toPath();
			if (Files.exists(file) && !Files.isDirectory(file))
			{
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream body = exchange.getResponseBody())
				{
					Files.copy(file, body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Album server on localhost:" + server.getAddress().getPort() + ", serving " + args[0]);
	}
}
