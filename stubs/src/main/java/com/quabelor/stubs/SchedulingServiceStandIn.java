/*
 * Serves the jobs REST calls from an in-memory map on loopback: POST stores a job, adding a random
 * jobRef when it has none, and DELETE clears all jobs or removes one.
 */
package com.quabelor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the scheduling service, which can't be had here: its jobs REST api on
 * /api/scheduler/1/jobs, with the jobs held in memory and nothing ever run.
 */
public final class SchedulingServiceStandIn {

    private static final String JOBS_PATH = "/api/scheduler/1/jobs";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SchedulingServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(JOBS_PATH, this::jobs);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void jobs(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals(JOBS_PATH)) {
            ObjectNode job = mapper.readValue(exchange.getRequestBody(), ObjectNode.class);
            if (!job.hasNonNull("jobRef")) {
                job.put("jobRef", UUID.randomUUID().toString());
            }
            jobs.put(job.get("jobRef").asText(), job);
            StandIns.answer(exchange, 201, mapper.writeValueAsBytes(job));
        } else if (method.equals("DELETE") && path.equals(JOBS_PATH)) {
            jobs.clear();
            StandIns.answer(exchange, 204, null);
        } else if (method.equals("DELETE")) {
            ObjectNode removed = jobs.remove(path.substring(JOBS_PATH.length() + 1));
            StandIns.answer(exchange, removed == null ? 404 : 204, null);
        } else {
            StandIns.answer(exchange, 405, null);
        }
    }
}
