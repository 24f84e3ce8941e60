/*
 * Host side: stand-in for the FIDO relying-party server (a sign-in server, not rebuilt), on
 * loopback over HTTPS (a plain HTTP/1.1 exchange on a TLS socket) with the certificate in target/rp-server.p12 (made by the build). Its
 * request address answers a GetUafRequest with a ReturnUafRequest carrying a fresh challenge;
 * its response address answers a SendUafResponse with status 1200 when the response carries a
 * challenge it issued, 1401 otherwise. A run trusts it with trustRunsToIt().
 */
package com.samsung.knox.kss.host;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class RelyingPartyServer implements AutoCloseable {
    private static final char[] PASSWORD = "relying-party".toCharArray();
    private final SSLServerSocket mServer;
    private final Set<String> mChallenges = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom mRandom = new SecureRandom();

    public RelyingPartyServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/rp-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "relying-party");
        accept.setDaemon(true);
        accept.start();
    }

    /** Makes this process trust the server's certificate (target/rp-trust.p12). */
    public static void trustRunsToIt() {
        System.setProperty("javax.net.ssl.trustStore", "target/rp-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public String address(String path) {
        return "https://127.0.0.1:" + mServer.getLocalPort() + path;
    }

    /** One HTTP/1.1 POST a connection: the path picks the answer. */
    private void serve() {
        while (!mServer.isClosed()) {
            // Each connection carries one exchange and is closed after the answer, which announces
            // Connection: close.
            try (Socket connection = mServer.accept()) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String path = line(in).split(" ")[1];
                int length = 0;
                // Only a Content-Length body is read; a chunked request body leaves length at 0,
                // so parsing the empty body fails and the connection closes with no answer.
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                // Any path not ending in /request is treated as a SendUafResponse.
                JsonObject answer = path.endsWith("/request") ? request(body) : response(body);
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = connection.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/fido+uaf; charset=utf-8\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a failed exchange ends that connection only
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private JsonObject request(String body) {
        String op = JsonParser.parseString(body).getAsJsonObject().get("op").getAsString();
        byte[] random = new byte[32];
        mRandom.nextBytes(random);
        String challenge = BaseEncoding.base64Url().omitPadding().encode(random);
        mChallenges.add(challenge);
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op
                + "\",\"appID\":\"" + address("/uaf/facets") + "\"},\"challenge\":\"" + challenge
                + "\",\"username\":\"user\",\"policy\":{\"accepted\":[[{\"userVerification\":2}]]}}]";
        JsonObject message = new JsonObject();
        message.addProperty("uafProtocolMessage", request);
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", 1200);
        answer.addProperty("uafRequest", message.toString());
        answer.addProperty("op", op);
        answer.addProperty("lifetimeMillis", 60000);
        return answer;
    }

    private JsonObject response(String body) {
        String uafResponse = JsonParser.parseString(body).getAsJsonObject().get("uafResponse").getAsString();
        boolean known = false;
        synchronized (mChallenges) {
            for (String challenge : mChallenges) {
                // Unlike a FIDO UAF server, which verifies the signed assertion, this only looks
                // for an issued challenge anywhere in the response text and removes it, so each
                // challenge passes once.
                if (uafResponse.contains(challenge)) {
                    mChallenges.remove(challenge);
                    known = true;
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", known ? 1200 : 1401);
        return answer;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
