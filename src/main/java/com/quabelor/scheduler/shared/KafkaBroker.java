package com.quabelor.scheduler.shared;

/**
 * One kafka broker's host and port.
 */
public record KafkaBroker(String host, int port) {
}
