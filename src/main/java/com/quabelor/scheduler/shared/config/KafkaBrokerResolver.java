/*
 * Looks up kafka brokers in the Consul catalog. getKafkaBrokers asks the given ConsulClient for
 * the catalog entries of the service "kafka" that carry one tag, and turns each entry into a
 * KafkaBroker of host and port. An empty answer becomes a SchedulerException that names the tag,
 * so a caller never gets an empty set back.
 */
package com.quabelor.scheduler.shared.config;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static java.lang.String.format;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.catalog.CatalogServiceRequest;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.google.common.collect.ImmutableSet;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.exception.SchedulerException;

import java.util.List;

/**
 * Finds the kafka brokers registered in Consul under the service "kafka".
 */
public class KafkaBrokerResolver {

    public static final String KAFKA_SERVICE = "kafka";

    private final ConsulClient consulClient;

    public KafkaBrokerResolver(ConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    /**
     * Entries with the same host and port collapse into one broker, because KafkaBroker is a
     * record with value equality and the result is a set.
     */
    public ImmutableSet<KafkaBroker> getKafkaBrokers(String kafkaTag) throws SchedulerException {
        List<CatalogService> services = consulClient.getCatalogService(KAFKA_SERVICE,
                CatalogServiceRequest.newBuilder().setTag(kafkaTag).build()).getValue();
        // Failing here, before mapping, puts the tag in the message; KafkaJobsTest expects this
        // exception when a consumer is built for a tag that no broker carries.
        if (services.isEmpty()) {
            throw new SchedulerException(format("No kafka broker found in consul for tag: %s", kafkaTag));
        }
        // A service registered without an address is reached at its node's address.
        return services.stream()
                .map(s -> new KafkaBroker(isNullOrEmpty(s.getServiceAddress()) ? s.getAddress() : s.getServiceAddress(), s.getServicePort()))
                .collect(toImmutableSet());
    }
}
