/*
 * A small working replacement for the Zalreto app's server, written from the client's calls only
 * (net/ZalretoClient.java and net/Models.java, as described in shared/protocol.md), for tests and
 * local runs. This file is the transport: TLS on 127.0.0.1 with a self-signed certificate made in
 * code at start, one length-prefixed JSON request and one reply per connection, the start options
 * and main. The data and the work of each message type are in StubData.java.
 */
package zalretostub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server. Use in tests:
 * <pre>
 *   StubServer server = new StubServer(new StubServer.Options().admin("admin_demo", "pw123456"));
 *   server.start();                 // port 0 = a free port
 *   System.setProperty("zalreto.host", StubServer.HOST);
 *   System.setProperty("zalreto.port", String.valueOf(server.getPort()));
 *   System.setProperty("zalreto.fingerprint", server.getFingerprint());
 *   ...
 *   server.stop();
 * </pre>
 */
public final class StubServer {
    /** The only address the server listens on. */
    public static final String HOST = "127.0.0.1";
    /** Same limit as the client's for a reply frame. */
    private static final int MAX_FRAME = 16 * 1024 * 1024;
    private static final int READ_TIMEOUT_MS = 15000;

    /** Start options. Setters return this, so they chain. */
    public static final class Options {
        int port = 0;
        /** The version the app compares with, so by default no update is offered. */
        String latestVersion = "2.2.87";
        String updateUrl = "";
        String updateSha256 = "";
        final Map<String, String> admins = new LinkedHashMap<>();

        /** 0 (the default) picks a free port. */
        public Options port(int port) {
            this.port = port;
            return this;
        }

        /** Seeds an admin account (role admin, status 0); repeatable. */
        public Options admin(String username, String password) {
            admins.put(username, password);
            return this;
        }

        /** version_check's latest_version. */
        public Options latestVersion(String version) {
            this.latestVersion = version;
            return this;
        }

        /** version_check's update_url (default ""). */
        public Options updateUrl(String url) {
            this.updateUrl = url != null ? url : "";
            return this;
        }

        /** version_check's sha256 of the update file (default ""). */
        public Options updateSha256(String sha256) {
            this.updateSha256 = sha256 != null ? sha256 : "";
            return this;
        }
    }

    private final Options options;
    private final StubData data;
    private SSLServerSocket serverSocket;
    private ExecutorService pool;
    private String fingerprint;
    private volatile boolean running;

    public StubServer(Options options) {
        this.options = options != null ? options : new Options();
        this.data = new StubData(this.options.latestVersion, this.options.updateUrl, this.options.updateSha256);
        for (Map.Entry<String, String> e : this.options.admins.entrySet()) {
            data.addAdmin(e.getKey(), e.getValue());
        }
    }

    /** Makes the certificate, binds 127.0.0.1 and starts accepting. Returns this. */
    public synchronized StubServer start() throws IOException {
        if (running) return this;
        try {
            char[] pass = "zalreto-stub".toCharArray();
            KeyStore keyStore = selfSignedKeyStore(pass);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate("stub");
            fingerprint = StubData.hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext context = tlsContext();
            context.init(kmf.getKeyManagers(), null, new SecureRandom());
            serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
        List<String> protocols = new ArrayList<>();
        for (String p : serverSocket.getSupportedProtocols()) {
            if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) protocols.add(p);
        }
        serverSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), options.port), 50);

        AtomicInteger count = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zalreto-stub-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "zalreto-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The bound port (after start). */
    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : options.port;
    }

    /** SHA-256 of the DER of the leaf certificate, 64 uppercase hex characters (after start). */
    public String getFingerprint() {
        return fingerprint;
    }

    /** Closes the listening socket and ends the connection threads. The data is kept. */
    public synchronized void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        if (pool != null) pool.shutdownNow();
    }

    /** The code last "mailed" (printed) for this email by auth_reset_req and not yet used, or null. */
    public String lastResetCode(String email) {
        return data.lastResetCode(email);
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!running) return;
            } catch (RuntimeException e) { // pool shut down during stop
                if (!running) return;
            }
        }
    }

    /** One request frame in, one reply frame out, then close. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int length = in.readInt();
            if (length <= 0 || length > MAX_FRAME) return;
            byte[] body = new byte[length];
            in.readFully(body);
            byte[] reply = dispatch(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (IOException ignored) {
            // The client went away, timed out or failed the handshake: nothing to answer.
        }
    }

    /** Unwraps {t, token, d}, runs the type and wraps the result in {ok, d} or {ok, msg, code}. */
    String dispatch(String requestJson) {
        JSONObject request;
        try {
            request = new JSONObject(requestJson);
        } catch (JSONException e) {
            return failure(StubData.BAD_REQUEST, "请求格式错误");
        }
        String type = request.isNull("t") ? "" : request.optString("t", "");
        String token = request.isNull("token") ? "" : request.optString("token", "");
        JSONObject d = request.optJSONObject("d");
        try {
            JSONObject result = data.handle(type, token, d != null ? d : new JSONObject());
            JSONObject reply = new JSONObject();
            reply.put("ok", true);
            reply.put("d", result != null ? result : new JSONObject());
            return reply.toString();
        } catch (StubData.Fail f) {
            return failure(f.code, f.getMessage());
        } catch (JSONException | RuntimeException e) {
            System.err.println("zalreto stub: " + type + " failed: " + e);
            return failure(StubData.SERVER_ERROR, "服务器内部错误");
        }
    }

    private static String failure(int code, String msg) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("ok", false);
            reply.put("msg", msg);
            reply.put("code", code);
            return reply.toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"msg\":\"服务器内部错误\",\"code\":500}";
        }
    }

    // ------------------------------------------------------------------ TLS and the certificate

    /** The JDK's own TLS when present (a test host may put another provider first). */
    private static SSLContext tlsContext() throws GeneralSecurityException {
        try {
            return SSLContext.getInstance("TLS", "SunJSSE");
        } catch (GeneralSecurityException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    /**
     * Makes a fresh P-256 key and a self-signed X.509 v3 certificate (CN=zalreto-stub, valid from
     * yesterday for ten years, signed with ECDSA-SHA256) by writing its DER by hand, as JDK 17 has
     * no public certificate-building API, and puts both in an in-memory key store.
     */
    private static KeyStore selfSignedKeyStore(char[] pass) throws GeneralSecurityException, IOException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = kpg.generateKeyPair();

        byte[] ecdsaWithSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)));
        byte[] commonName = der(0x06, bytes(0x55, 0x04, 0x03));
        byte[] name = der(0x30, der(0x31, der(0x30, commonName,
                der(0x0C, "zalreto-stub".getBytes(StandardCharsets.UTF_8)))));
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        byte[] validity = der(0x30, utcTime(now.minusDays(1)), utcTime(now.plusYears(10)));
        byte[] serial = der(0x02, new BigInteger(63, new SecureRandom()).setBit(62).toByteArray());
        byte[] version3 = der(0xA0, der(0x02, bytes(0x02)));
        byte[] tbs = der(0x30, version3, serial, ecdsaWithSha256, name, validity, name,
                keyPair.getPublic().getEncoded());

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1]; // leading 0: no unused bits
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] certDer = der(0x30, tbs, ecdsaWithSha256, der(0x03, bitString));

        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certDer));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("stub", keyPair.getPrivate(), pass, new Certificate[]{cert});
        return keyStore;
    }

    private static byte[] utcTime(ZonedDateTime time) {
        String text = time.format(DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'"));
        return der(0x17, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, then the parts' bytes in order. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p, 0, p.length);
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        }
        out.write(body.toByteArray(), 0, len);
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    // ------------------------------------------------------------------ command line

    /**
     * Options: --port N (default 0 = free), --admin name:password (repeatable),
     * --latest-version V, --update-url U, --update-sha256 H. Prints port=... and fingerprint=...,
     * then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-h") || arg.equals("--help")) {
                usage(null);
            }
            if (i + 1 >= args.length) usage("missing value for " + arg);
            String value = args[++i];
            switch (arg) {
                case "--port":
                    try {
                        options.port(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        usage("bad port: " + value);
                    }
                    break;
                case "--admin": {
                    int colon = value.indexOf(':');
                    if (colon <= 0) usage("--admin wants name:password, got " + value);
                    options.admin(value.substring(0, colon), value.substring(colon + 1));
                    break;
                }
                case "--latest-version":
                    options.latestVersion(value);
                    break;
                case "--update-url":
                    options.updateUrl(value);
                    break;
                case "--update-sha256":
                    options.updateSha256(value);
                    break;
                default:
                    usage("unknown option " + arg);
            }
        }
        StubServer server = new StubServer(options).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("port=" + server.getPort());
        System.out.println("fingerprint=" + server.getFingerprint());
        System.out.flush();
        new CountDownLatch(1).await(); // until killed
    }

    private static void usage(String problem) {
        if (problem != null) System.err.println(problem);
        System.err.println("usage: StubServer [--port N] [--admin name:password]... [--latest-version V]"
                + " [--update-url U] [--update-sha256 H]");
        System.exit(problem == null ? 0 : 2);
    }
}
