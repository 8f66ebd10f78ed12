package com.quabelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class StandIns {

    /**
     * Sends the status and, when there is one, the JSON body, then closes the exchange.
     */
    static void answer(HttpExchange exchange, int status, byte[] json) throws IOException {
        if (json != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, json == null ? -1 : json.length);
        if (json != null) {
            exchange.getResponseBody().write(json);
        }
        exchange.close();
    }

    private StandIns() {

    }
}
