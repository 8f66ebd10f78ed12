/*
 * Builds the property maps for kafka clients. The private constructor fills in bootstrap.servers
 * from the brokers, and a static factory adds producer or consumer settings. forScheduledJob or
 * forReminder then adds the key and value serializer classes, and each returns the same instance
 * so the calls can be chained. The result is handed out raw by asMap, or wrapped by
 * asKafkaTemplate into a producer. Each facade keeps one mutable map that asMap returns as it is,
 * so later calls on the facade also change the map a caller already holds.
 */
package com.quabelor.scheduler.shared.config;

import static java.util.stream.Collectors.joining;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.domain.reminders.Reminder;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.exception.SchedulerException;
import com.quabelor.scheduler.shared.rest.JacksonMapperBuilderFactory;

import fj.data.Either;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.UUIDDeserializer;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.JsonSerializer;

/**
 * Builds the kafka client configurations: keys are UUIDs, values JSON through the shared mapper.
 */
public final class KafkaConfigFacade {

    /**
     * Built once and shared by the serializer and the deserializer below. Kafka creates those
     * classes by name through their no-arg constructors, so they can't be handed a mapper.
     */
    private static final ObjectMapper MAPPER = JacksonMapperBuilderFactory.getObjectMapperBuilder().build();

    /**
     * Keyed by kafka config names; the values are strings for settings and Class objects for
     * serializers, and kafka accepts both.
     */
    private final Map<String, Object> config = new HashMap<>();

    private KafkaConfigFacade(ImmutableSet<KafkaBroker> kafkaBrokers) {
        // Joins the brokers as host:port with commas, so {a:9092, b:9093} gives "a:9092,b:9093" in
        // the set's iteration order.
        config.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
                kafkaBrokers.stream().map(b -> b.host() + ":" + b.port()).collect(joining(",")));
    }

    public static KafkaConfigFacade newProducerConfig(ImmutableSet<KafkaBroker> kafkaBrokers) {
        return newProducerConfig(kafkaBrokers, false);
    }

    /**
     * With auth required the credentials come from the JVM's JAAS login configuration
     * (java.security.auth.login.config, section KafkaClient).
     */
    public static KafkaConfigFacade newProducerConfig(ImmutableSet<KafkaBroker> kafkaBrokers, boolean isAuthRequired) {
        KafkaConfigFacade facade = new KafkaConfigFacade(kafkaBrokers);
        // Without auth no security keys are put at all, so kafka's default plaintext protocol
        // applies.
        if (isAuthRequired) {
            facade.config.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
            facade.config.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
        }
        return facade;
    }

    public static KafkaConfigFacade newConsumerConfig(ImmutableSet<KafkaBroker> kafkaBrokers, String consumerGroupId) {
        KafkaConfigFacade facade = new KafkaConfigFacade(kafkaBrokers);
        facade.config.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
        // With earliest, a group that has no committed offset reads the topic from its start, not
        // only records written after it joins.
        facade.config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        return facade;
    }

    /**
     * Sets the producer serializer keys and is meant to follow newProducerConfig: the record key
     * is a UUID (the organization id in KafkaJobsTest) and the value is a ScheduledJob written as
     * JSON.
     */
    public KafkaConfigFacade forScheduledJob() {
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, UUIDSerializer.class);
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ScheduledJobSerializer.class);
        return this;
    }

    /**
     * Sets the consumer deserializer keys and is meant to follow newConsumerConfig; each record
     * value becomes an Either of Reminder or SchedulerException.
     */
    public KafkaConfigFacade forReminder() {
        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, UUIDDeserializer.class);
        config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ReminderDeserializer.class);
        return this;
    }

    /**
     * The template's UUID and ScheduledJob types only match the record data if forScheduledJob has
     * put its serializers into the map first.
     */
    public KafkaTemplate<UUID, ScheduledJob> asKafkaTemplate() {
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(config));
    }

    public Map<String, Object> asMap() {
        return config;
    }

    /**
     * Kafka creates this class through the no-arg constructor, which passes the shared MAPPER to
     * spring's JsonSerializer.
     */
    public static final class ScheduledJobSerializer extends JsonSerializer<ScheduledJob> {

        public ScheduledJobSerializer() {
            super(MAPPER);
        }
    }

    /**
     * A record that can't be read as a reminder comes out as the right side, so the listener sees it.
     */
    public static final class ReminderDeserializer implements Deserializer<Either<Reminder, SchedulerException>> {

        @Override
        public Either<Reminder, SchedulerException> deserialize(String topic, byte[] data) {
            try {
                // Any exception from reading, not only a Jackson one, ends on the right side.
                // KafkaJobsTest sends the text "no reminder" and gets back a SchedulerException
                // that has the parse error as its cause.
                return Either.left(MAPPER.readValue(data, Reminder.class));
            } catch (Exception e) {
                return Either.right(new SchedulerException("Unable to read reminder", e));
            }
        }
    }
}
