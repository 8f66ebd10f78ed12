package com.quabelor.scheduler.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.google.common.collect.ImmutableSet;
import com.quabelor.scheduler.sdk.consumer.ReminderConsumerService;
import com.quabelor.scheduler.sdk.util.SchedulerSdkAuditEventLogWriter;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.config.KafkaBrokerResolver;
import com.quabelor.scheduler.shared.config.KafkaConfigFacade;
import com.quabelor.scheduler.shared.domain.reminders.Reminder;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.exception.SchedulerException;
import com.quabelor.stubs.ConsulStandIn;

import fj.data.Either;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.serialization.UUIDDeserializer;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The kafka jobs against the embedded broker, registered in the Consul stand-in as a deployment would.
 */
@EmbeddedKafka(kraft = true, partitions = 1, topics = {"scheduling", "reminders"})
class KafkaJobsTest {

    private static final String TAG = "test-cluster";
    // Serialized, this record gives JSON with its fields in declaration order, which the first
    // test checks character for character.
    private static final ScheduledJob JOB = new ScheduledJob("job-1", "0 0 12 * * ?", "hello");

    // Static because @BeforeAll and @AfterAll run once per class.
    private static ConsulStandIn consul;
    private static EmbeddedKafkaBroker kafka;

    @BeforeAll
    static void start(EmbeddedKafkaBroker broker) throws Exception {
        kafka = broker;
        // ConsulClient(host) talks to port 8500.
        consul = new ConsulStandIn(8500);
        // Reuses the example's registration so the resolver finds the embedded broker under TAG.
        Example.registerInConsul(kafka, TAG);
    }

    @AfterAll
    static void stop() {
        consul.stop();
    }

    @Test
    void submitPublishesTheJobKeyedByOrganization() {
        UUID organizationId = UUID.randomUUID();
        ImmutableSet<KafkaBroker> brokers = new KafkaBrokerResolver(new ConsulClient("localhost")).getKafkaBrokers(TAG);
        new SchedulingServiceSdk(brokers, false).submit(JOB, organizationId);

        // Uses group submit-test with auto commit off. KafkaTestUtils.consumerProps also sets the
        // offset reset to earliest, so the record that was already sent gets read.
        Map<String, Object> props = KafkaTestUtils.consumerProps("submit-test", "false", kafka);
        // The value is read as a plain String to see the exact JSON the SDK wrote.
        try (Consumer<UUID, String> consumer = new KafkaConsumer<>(props, new UUIDDeserializer(), new StringDeserializer())) {
            kafka.consumeFromAnEmbeddedTopic(consumer, "scheduling");
            // getSingleRecord fails unless exactly one record arrives; no other test here sends to
            // a broker that has the scheduling topic.
            ConsumerRecord<UUID, String> record = KafkaTestUtils.getSingleRecord(consumer, "scheduling");
            assertEquals(organizationId, record.key());
            assertEquals("{\"jobRef\":\"job-1\",\"cron\":\"0 0 12 * * ?\",\"payload\":\"hello\"}", record.value());
        }
    }

    @Test
    void submitThatReachesNoBrokerIsSchedulerException() {
        // Copied because asMap returns the facade's own map, which the put below would otherwise
        // change.
        Map<String, Object> config = new HashMap<>(KafkaConfigFacade
                .newProducerConfig(ImmutableSet.of(new KafkaBroker("localhost", 1)), false).forScheduledJob().asMap());
        // Nothing listens on port 1. A max.block.ms of 500 caps how long the send waits for
        // metadata, instead of kafka's 60 second default, so the failure comes quickly.
        config.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 500);
        // Builds the SDK straight from a template, with no Consul lookup, and with the real audit
        // log writer.
        SchedulingServiceSdk sdk = new SchedulingServiceSdk(new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(config)),
                new SchedulerSdkAuditEventLogWriter());

        assertThrows(SchedulerException.class, () -> sdk.submit(JOB, UUID.randomUUID()));
    }

    @Test
    void producerConfigCarriesSaslOnlyWhenAuthIsRequired() {
        ImmutableSet<KafkaBroker> brokers = ImmutableSet.of(new KafkaBroker("localhost", 9092));
        // The literal keys below are kafka's names for SECURITY_PROTOCOL_CONFIG and
        // SASL_MECHANISM.
        Map<String, Object> withAuth = KafkaConfigFacade.newProducerConfig(brokers, true).asMap();

        assertEquals("SASL_PLAINTEXT", withAuth.get("security.protocol"));
        assertEquals("PLAIN", withAuth.get("sasl.mechanism"));
        // The one-argument factory means no auth, so the security key is absent altogether.
        assertFalse(KafkaConfigFacade.newProducerConfig(brokers).asMap().containsKey("security.protocol"));
    }

    @Test
    void remindersReachTheListenerReadOrNot() throws Exception {
        // Collects every record the listener sees, in arrival order; with one partition that is
        // the order they were sent.
        BlockingQueue<ConsumerRecord<UUID, Either<Reminder, SchedulerException>>> received = new LinkedBlockingQueue<>();
        ReminderConsumerService service = new ReminderConsumerService(received::add, "reminder-test", "localhost", TAG);
        try (Producer<UUID, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(kafka), new UUIDSerializer(), new StringSerializer())) {
            // A readable reminder with both fields, expected as the left side.
            producer.send(new ProducerRecord<>("reminders", UUID.randomUUID(), "{\"jobRef\":\"job-1\",\"payload\":\"hello\"}"));
            // Not JSON, so the deserializer gives the right side instead of failing the consumer.
            producer.send(new ProducerRecord<>("reminders", UUID.randomUUID(), "no reminder"));

            // poll gives null after 30 seconds without a record, and the chained calls then fail
            // the test with a NullPointerException.
            assertEquals(new Reminder("job-1", "hello"), received.poll(30, SECONDS).value().left().value());
            assertInstanceOf(SchedulerException.class, received.poll(30, SECONDS).value().right().value());

            // Once stopped, the service must not pass on the third record, which the null poll
            // after 3 seconds checks.
            service.stop();
            producer.send(new ProducerRecord<>("reminders", UUID.randomUUID(), "after stop"));
        }
        assertNull(received.poll(3, SECONDS));
    }

    @Test
    void brokerRegisteredWithoutAddressIsReachedAtItsNode() {
        NewService service = new NewService();
        service.setName(KafkaBrokerResolver.KAFKA_SERVICE);
        service.setTags(List.of("no-address"));
        service.setPort(9092);
        new ConsulClient("localhost").agentServiceRegister(service);

        assertEquals(ImmutableSet.of(new KafkaBroker(InetAddress.getLoopbackAddress().getHostAddress(), 9092)),
                new KafkaBrokerResolver(new ConsulClient("localhost")).getKafkaBrokers("no-address"));
    }

    @Test
    void tagThatNoBrokerCarriesIsSchedulerException() {
        // Building the consumer already resolves the tag, so the exception comes from the
        // constructor; nothing is registered under no-such-tag.
        assertThrows(SchedulerException.class, () -> new ReminderConsumerService(record -> { }, "tag-test", "localhost", "no-such-tag"));
    }
}
