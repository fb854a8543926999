// Stand-in for the Google Cloud Storage and OAuth2 servers, not the real ones: it answers Google's
// storage client from the folder storage of the stand-in providers, <storageDir>/<bucket>/<object>.
package com.lanteza.wms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GoogleStorageServer STORAGE_DIR [KEYSTORE]: HTTPS on 127.0.0.1:443 for storage.googleapis.com and
 * oauth2.googleapis.com (the JVM reaches it through jdk.net.hosts.file). POST /token gives a token;
 * object metadata and downloads are answered only for a token that it gave.
 */
public class GoogleStorageServer
{
	public static HttpsServer start(String storageDir, String keystore) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		Set<String> tokens = ConcurrentHashMap.newKeySet();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try
			{
				String path = exchange.getRequestURI().getPath();
				System.out.println("GoogleStorageServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
				if (path.equals("/token"))
				{
					// Unlike Google's OAuth2 token endpoint, any request to /token gets a fresh
					// bearer token, whatever its method and without any credentials or grant being
					// checked.
					String token = UUID.randomUUID().toString();
					// Tokens stay in this set until the server stops, so, unlike Google's tokens,
					// they never expire, even though the reply gives expires_in as 3600 seconds.
					tokens.add(token);
					reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
					return;
				}
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null || !tokens.contains(authorization.replace("Bearer ", "")))
				{
					reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Unauthorized\"}}");
					return;
				}
				boolean download = path.startsWith("/download/");
				// /storage/v1/b/{bucket}/o/{object}: the object's name keeps its slashes
				String[] parts = (download ? path.substring("/download".length()) : path).split("/", 7);
				Path file = parts.length < 7 || !parts[3].equals("b") || !parts[5].equals("o") ? null : Paths.get(storageDir, parts[4], parts[6]);
				if (file == null || !Files.isRegularFile(file))
					reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
				else if (download)
				{
					byte[] data = Files.readAllBytes(file);
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
				}
				else
				{
					reply(exchange, 200, "{\"kind\":\"storage#object\",\"bucket\":\"" + parts[4] + "\",\"name\":\"" + parts[6] + "\",\"size\":\""
						+ Files.size(file) + "\",\"generation\":\"" + Files.getLastModifiedTime(file).toMillis() + "\"}");
				}
			}
			catch (Exception e)
			{
				reply(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	public static void main(String[] args) throws Exception
	{
		start(args[0], args.length > 1 ? args[1] : "target/gcs/server.p12");
	}
}
