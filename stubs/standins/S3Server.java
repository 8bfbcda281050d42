// Stand-in for Amazon S3, which cannot be reached here. S3FileStorageService PUTs to the fixed
// address https://s3.amazonaws.com/{bucket}/{key}; a run points that name at this machine with
// settings only (a JVM hosts file and a trust store holding this server's certificate). It serves
// HTTPS, keeps what is put by path, and refuses (403) a body whose SHA-256 is not the
// x-amz-content-sha256 header or an Authorization credential for another access key.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;

public class S3Server
{

    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final String accessKey;
    private final HttpsServer server;

    /**
     * keyStore: a class-path JKS whose key is the server's, for s3.amazonaws.com.
     */
    public S3Server(int port, String accessKey, String keyStore, String password) throws Exception
    {
        this.accessKey = accessKey;
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = S3Server.class.getClassLoader().getResourceAsStream(keyStore))
        {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.sendResponseHeaders(put(exchange), -1);
                exchange.close();
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * The bytes stored under a path such as /bucket/key.dat, or null.
     */
    public byte[] get(String path)
    {
        return objects.get(path);
    }

    private int put(HttpExchange exchange) throws IOException
    {
        if (!exchange.getRequestMethod().equals("PUT"))
        {
            return 405;
        }
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String contentHash = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (authorization == null || !authorization.contains("Credential=" + accessKey + "/")
                || !sha256Hex(body).equals(contentHash))
        {
            return 403;
        }
        objects.put(exchange.getRequestURI().getPath(), body);
        return 200;
    }

    private static String sha256Hex(byte[] body) throws IOException
    {
        try
        {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(body));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }
}
