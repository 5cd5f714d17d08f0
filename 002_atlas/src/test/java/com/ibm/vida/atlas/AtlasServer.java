package com.ibm.vida.atlas;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Test helper: the web app as web.xml joins it (Jersey's ServletContainer with AtlasApplication)
 * in an embedded Jetty on a free loopback port. Settings are system properties set before start.
 */
public final class AtlasServer implements AutoCloseable {

    private final Server m_server = new Server();
    private final HttpClient m_client = HttpClient.newHttpClient();
    private final String m_base;

    public AtlasServer(Map<String, String> _settings) throws Exception {
        this(_settings, null);
    }

    /** _resourceBase: a directory the servlet context serves (e.g. holding META-INF/MANIFEST.MF), or null. */
    public AtlasServer(Map<String, String> _settings, String _resourceBase) throws Exception {
        // Clearing both keys first stops a value set for an earlier server from leaking into this
        // one when _settings leaves it out.
        System.clearProperty("offlinePolygons");
        System.clearProperty("wa-atlas-service.rateLimit");
        _settings.forEach(System::setProperty);
        // No port is set, so Jetty binds a free one when the server starts.
        ServerConnector connector = new ServerConnector(m_server);
        connector.setHost("127.0.0.1");
        m_server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        if (_resourceBase != null) {
            context.setResourceBase(_resourceBase);
        }
        ServletHolder holder = context.addServlet(ServletContainer.class, "/*");
        holder.setInitParameter("javax.ws.rs.Application", AtlasApplication.class.getName());
        // An init order makes Jetty create the Jersey servlet during start instead of on the first
        // request, so the app is loaded before the constructor returns.
        holder.setInitOrder(1);
        m_server.setHandler(context);
        m_server.start();
        // The local port is only known after start, so m_base is set last.
        m_base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    public HttpResponse<String> get(String _path) throws Exception {
        return m_client.send(HttpRequest.newBuilder(URI.create(m_base + _path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(String _path, String _json) throws Exception {
        return m_client.send(HttpRequest.newBuilder(URI.create(m_base + _path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(_json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public URI uri(String _path) {
        return URI.create(m_base + _path);
    }

    @Override
    public void close() throws Exception {
        // Stopping Jetty releases the port; the HttpClient is left to the garbage collector.
        m_server.stop();
    }
}
