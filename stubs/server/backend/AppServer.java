/*
 * A small working replacement of the app's server, for the tests, built on okhttp's MockWebServer:
 * - POST /apis/devices/add-new keeps each device that it is sent, with its Auth-Token, and answers
 *   {"response": "<a new id>"};
 * - POST /apis/checkNotificationExpiry?pid=... answers 200 only for a campaign that it holds with its
 *   expiry still ahead, 410 for an expired one and 404 for an unknown one;
 * - POST .../pushnotifications/add refuses a wrong Authorization, or one sent without TLS (401), and
 *   keeps each record;
 * - any other GET serves a file from the folder that it is given.
 * start() makes this JVM reach it for every host, through the proxy system properties (http.proxyHost,
 * https.proxyHost) and a trust store holding a CA of its own, which signs a certificate for each host
 * that a client tunnels to. The app's URLs stay as they are.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class AppServer {
    /** The devices registered, each with the "Auth-Token" that came with it. */
    public final List<Map<String, String>> devices = new CopyOnWriteArrayList<>();
    /** The notification-data records accepted, in the order they came. */
    public final BlockingQueue<Map<String, String>> records = new LinkedBlockingQueue<>();

    private final Map<String, Long> campaigns;
    private final String authorization;
    private final File files;
    private final MockWebServer plain = new MockWebServer();
    private final MockWebServer tls = new MockWebServer();
    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final Map<String, HeldCertificate> hostCertificates = new ConcurrentHashMap<>();
    // The host named by a tunnel's CONNECT; its TLS handshake follows on the same server thread.
    private final ThreadLocal<String> tunnelHost = new ThreadLocal<>();

    /**
     * @param campaigns     each campaign's pid and its expiry (epoch milliseconds)
     * @param authorization the Authorization that pushnotifications/add expects
     * @param files         the folder that GET requests are served from
     */
    public AppServer(Map<String, Long> campaigns, String authorization, File files) {
        this.campaigns = campaigns;
        this.authorization = authorization;
        this.files = files;
    }

    public void start() throws Exception {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        plain.setDispatcher(dispatcher);
        tls.setDispatcher(dispatcher);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(new KeyManager[] {new HostKeyManager()}, null, null);
        tls.useHttps(sslContext.getSocketFactory(), true);
        plain.start();
        tls.start();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca.certificate());
        File trustStoreFile = File.createTempFile("app-server-ca", ".p12");
        trustStoreFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, "app-server".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "app-server");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("http.proxyHost", plain.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
        System.setProperty("https.proxyHost", tls.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
    }

    public void shutdown() throws Exception {
        for (String property : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(property);
        }
        plain.shutdown();
        tls.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        // "POST /path HTTP/1.1" in a tunnel, "POST http://host/path HTTP/1.1" through the http proxy
        String[] requestLine = request.getRequestLine().split(" ");
        if (requestLine[0].equals("CONNECT")) {
            tunnelHost.set(requestLine[1].split(":")[0]);
            return new MockResponse();
        }
        HttpUrl url = HttpUrl.get(requestLine[1].startsWith("/") ? "https://tunnel" + requestLine[1] : requestLine[1]);
        String path = url.encodedPath();
        if (path.equals("/apis/devices/add-new")) {
            Map<String, String> device = fromJson(request);
            device.put("Auth-Token", request.getHeader("Auth-Token"));
            devices.add(device);
            return new MockResponse().setBody("{\"response\": \"device-" + devices.size() + "\"}");
        }
        if (path.equals("/apis/checkNotificationExpiry")) {
            Long expiry = campaigns.get(url.queryParameter("pid"));
            return new MockResponse().setResponseCode(expiry == null ? 404 : expiry > System.currentTimeMillis() ? 200 : 410);
        }
        if (path.endsWith("/pushnotifications/add")) {
            if (request.getHandshake() == null || !authorization.equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401);
            }
            records.add(fromJson(request));
            return new MockResponse();
        }
        File file = new File(files, path);
        if (request.getMethod().equals("GET") && file.isFile()) {
            try {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private static Map<String, String> fromJson(RecordedRequest request) {
        return new Gson().fromJson(request.getBody().readUtf8(), new TypeToken<Map<String, String>>() {}.getType());
    }

    private HeldCertificate certificateFor(String host) {
        return hostCertificates.computeIfAbsent(host,
                h -> new HeldCertificate.Builder().addSubjectAlternativeName(h).signedBy(ca).build());
    }

    /** Answers each tunnel's handshake with a certificate, signed by the CA, for the host tunnelled to. */
    private class HostKeyManager extends X509ExtendedKeyManager {
        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return "EC".equals(keyType) ? tunnelHost.get() : null;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return chooseServerAlias(keyType, issuers, null);
        }

        @Override
        public X509Certificate[] getCertificateChain(String host) {
            return new X509Certificate[] {certificateFor(host).certificate(), ca.certificate()};
        }

        @Override
        public PrivateKey getPrivateKey(String host) {
            return certificateFor(host).keyPair().getPrivate();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
