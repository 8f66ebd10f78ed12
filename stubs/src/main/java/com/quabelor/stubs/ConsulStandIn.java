package com.quabelor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Consul agent, which can't be had here: it keeps the services registered through
 * PUT /v1/agent/service/register in memory and answers GET /v1/catalog/service/{name}?tag=...
 * with them in the catalog's shape. Nothing else of Consul is there.
 */
public final class ConsulStandIn {

    private static final String CATALOG_PATH = "/v1/catalog/service/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> services = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ConsulStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/agent/service/register", this::register);
        server.createContext(CATALOG_PATH, this::catalog);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        // Every registration is appended, even one with the same name. A real Consul agent sets
        // the service id to the name when none is given and replaces the earlier service with that
        // id.
        services.add(mapper.readValue(exchange.getRequestBody(), Map.class));
        StandIns.answer(exchange, 200, null);
    }

    private void catalog(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CATALOG_PATH.length());
        String tag = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("tag=")) {
                tag = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> service : services) {
            List<?> tags = (List<?>) service.getOrDefault("Tags", List.of());
            // Only the tag filter is applied; any other catalog query parameter is ignored, unlike
            // Consul, which honours them.
            if (name.equals(service.get("Name")) && (tag == null || tags.contains(tag))) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("ServiceName", name);
                entry.put("ServiceTags", tags);
                entry.put("ServiceAddress", service.getOrDefault("Address", ""));
                entry.put("ServicePort", service.get("Port"));
                // The node is this agent itself.
                entry.put("Address", server.getAddress().getAddress().getHostAddress());
                found.add(entry);
            }
        }
        StandIns.answer(exchange, 200, mapper.writeValueAsBytes(found));
    }
}
