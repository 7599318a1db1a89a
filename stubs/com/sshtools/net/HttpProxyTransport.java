// Replacement of the Maverick SSH library's HttpProxyTransport: an HTTP CONNECT tunnel over which Apache MINA SSHD's client talks SSH.
package com.sshtools.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;

/** A connection to the SSH server tunnelled through an HTTP proxy with the CONNECT method. */
public class HttpProxyTransport extends Socket implements SshTransport {
    private static final int MAX_LINE = 8192;

    private final String host;

    private HttpProxyTransport(String proxyHost, int proxyPort, String host) throws IOException {
        super(proxyHost, proxyPort);
        this.host = host;
    }

    /**
     * Opens a tunnel to host:port through the proxy.
     *
     * @param user proxy user for Basic authentication; null or empty sends no credentials
     * @param headers further request headers (may be null)
     * @throws SshException with reason {@link SshException#PROXY_REFUSED} if the proxy answers other than 2xx
     */
    public static HttpProxyTransport connectViaProxy(String host, int port, String proxyHost, int proxyPort,
            String user, String password, String userAgent, Hashtable<String, String> headers)
            throws IOException, SshException {
        HttpProxyTransport transport = new HttpProxyTransport(proxyHost, proxyPort, host);
        try {
            StringBuilder request = new StringBuilder();
            request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
            if (userAgent != null && !userAgent.isEmpty()) {
                request.append("User-Agent: ").append(userAgent).append("\r\n");
            }
            if (user != null && !user.isEmpty()) {
                String credentials = user + ":" + (password == null ? "" : password);
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                        .append("\r\n");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            request.append("\r\n");
            OutputStream out = transport.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = transport.getInputStream();
            String status = readLine(in);
            if (status == null) {
                throw new IOException("The proxy " + proxyHost + ":" + proxyPort + " closed the connection");
            }
            String line;
            do {
                line = readLine(in);
            } while (line != null && !line.isEmpty());
            String[] parts = status.split(" ", 3);
            int code = -1;
            if (parts.length >= 2 && parts[0].startsWith("HTTP/")) {
                try {
                    code = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    code = -1;
                }
            }
            if (code < 200 || code > 299) {
                throw new SshException("The proxy refused the tunnel to " + host + ":" + port + ": " + status,
                        SshException.PROXY_REFUSED);
            }
            return transport;
        } catch (IOException | SshException | RuntimeException e) {
            transport.close();
            throw e;
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    /** Reads one header line byte by byte (so that no tunnelled data is consumed); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (line.size() >= MAX_LINE) {
                throw new IOException("Proxy answer line too long");
            }
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
