/*
 * Stand-in for the update server that the box downloads its signed manifest and update files
 * from (the profile's emtId, purposes UPDATE and HKS3_UPDATE). Serves the files below --dir over
 * HTTP, or HTTPS with --cert/--key (PEM, key PKCS#8), on 127.0.0.1; "Range: bytes=N-" is answered
 * with 206 and Content-Range, or with 200 and the whole file with --range ignore, as a server
 * without ranges does; --rate limits the bytes sent per second. Needs only the JDK:
 *   java stubs/update/UpdateServerStub.java --port 8081 --dir /tmp/update-files [--cert c.pem --key k.pem] [--rate B] [--range ignore]
 * A file /tmp/update-files/update/1.1/manifest.cms is then http://127.0.0.1:8081/update/1.1/manifest.cms.
 * It prints one line a request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServerStub {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (!options.containsKey("port") || !options.containsKey("dir")) {
            System.err.println("usage: UpdateServerStub --port P --dir D [--cert C.pem --key K.pem] [--rate B] [--range ignore]");
            System.exit(2);
        }
        Path root = Paths.get(options.get("dir")).toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(options.get("port")));
        HttpServer server;
        if (options.containsKey("cert")) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(options.get("cert"), options.get("key"))));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        long rate = Long.parseLong(options.getOrDefault("rate", "0"));
        boolean ranges = !"ignore".equals(options.get("range"));
        server.createContext("/", exchange -> serve(root, exchange, rate, ranges));
        server.start();
        System.out.println("LISTENING " + options.get("port"));
        System.out.flush();
    }

    static void serve(Path root, HttpExchange exchange, long rate, boolean ranges) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status;
        long start = 0;
        long length = 0;
        // Only GET is served here, so a HEAD request also gets 405, whereas a general-purpose HTTP
        // server answers HEAD like GET but without a body.
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            status = 404;
        } else {
            length = Files.size(file);
            Matcher matcher = range == null || !ranges ? null : RANGE.matcher(range);
            // Only the open-ended form "bytes=N-" is honoured here. A closed range such as
            // "bytes=0-99", a suffix range such as "bytes=-500", or several ranges in one header
            // fail the match and get 200 with the whole file. HTTP allows this because a server
            // may ignore Range, but a server that supports ranges would answer those forms with
            // 206.
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                status = start < length ? 206 : 416;
            } else {
                status = 200;
            }
        }
        System.out.println("GET " + exchange.getRequestURI().getPath() + (range == null ? "" : " " + range) + " -> " + status);
        System.out.flush();
        if (status == 206) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        } else if (status == 416) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
        }
        if (status == 200 || status == 206) {
            exchange.sendResponseHeaders(status, length - start);
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(start);
                if (rate <= 0) {
                    in.transferTo(out);
                } else {
                    byte[] chunk = new byte[(int) Math.max(1, rate / 10)];
                    for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                        out.write(chunk, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }
    }

    static SSLContext sslContext(String certFile, String keyFile) throws Exception {
        Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(Paths.get(certFile)))).toArray(new Certificate[0]);
        String keyPem = Files.readString(Paths.get(keyFile)).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyPem)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key, new char[0], chain);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }
}
