package com.quabelor.scheduler.sdk;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.google.common.collect.ImmutableSet;
import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.scheduler.sdk.consumer.ReminderConsumerService;
import com.quabelor.scheduler.sdk.util.CronUtils;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.Topic;
import com.quabelor.scheduler.shared.config.KafkaBrokerResolver;
import com.quabelor.scheduler.shared.domain.reminders.Reminder;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.domain.scheduling.SimpleJobDO;
import com.quabelor.stubs.ConsulStandIn;
import com.quabelor.stubs.SchedulingServiceStandIn;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.springframework.kafka.support.serializer.JsonSerializer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Uses each job of the SDK once, against an embedded kafka broker and the stand-ins from stubs/.
 */
public final class Example {

    /**
     * The Consul tag the broker is registered under; both the consumer and the resolver look it
     * up.
     */
    private static final String TAG = "example";
    /**
     * A Quartz expression that fires daily at 12:00:00. Its fields are seconds, minutes, hours,
     * day of month, month and day of week, and ? means no particular day of week.
     */
    private static final String CRON = "0 0 12 * * ?";

    public static void main(String[] args) throws Exception {
        // One broker with one partition per topic; the topic names come from Topic, so they match
        // the names the SDK uses.
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaKraftBroker(1, 1, Topic.SCHEDULING.topicName(), Topic.REMINDERS.topicName());
        // afterPropertiesSet starts the broker; outside a Spring context it has to be called by
        // hand.
        kafka.afterPropertiesSet();
        new ConsulStandIn(8500);
        // This port must match the web server url given to the REST SDK below.
        new SchedulingServiceStandIn(18080);
        registerInConsul(kafka, TAG);

        // Counts down once per received record, and two reminders are sent below.
        CountDownLatch reminders = new CountDownLatch(2);
        ReminderConsumerService consumer = new ReminderConsumerService(record -> {
            System.out.println("reminder received: " + record.value());
            reminders.countDown();
        }, "example", "localhost", TAG);

        ImmutableSet<KafkaBroker> brokers = new KafkaBrokerResolver(new ConsulClient("localhost")).getKafkaBrokers(TAG);
        // Auth is off, as in KafkaJobsTest, because the embedded broker takes plaintext
        // connections.
        SchedulingServiceSdk kafkaSdk = new SchedulingServiceSdk(brokers, false);
        UUID organizationId = UUID.randomUUID();
        // Both jobs are keyed by the same organization; KafkaJobsTest shows that the record key is
        // this id.
        kafkaSdk.submit(new ScheduledJob("job-1", CRON, "first"), organizationId);
        kafkaSdk.submit(new ScheduledJob("job-2", "0 30 8 ? * MON-FRI", "second"), organizationId);

        // The scheduling service writes a reminder when a job fires.
        try (Producer<UUID, Reminder> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(kafka), new UUIDSerializer(), new JsonSerializer<>())) {
            producer.send(new ProducerRecord<>(Topic.REMINDERS.topicName(), organizationId, new Reminder("job-1", "first")));
            producer.send(new ProducerRecord<>(Topic.REMINDERS.topicName(), organizationId, new Reminder("job-2", "second")));
        }
        // The result of await is ignored, so after 30 seconds the example goes on even if fewer
        // than two reminders arrived.
        reminders.await(30, TimeUnit.SECONDS);

        SchedulingServiceRestSdk restSdk = new SchedulingServiceRestSdk(new CustomerConfigClient(Map.of(organizationId.toString(),
                Map.of(SchedulingServiceRestSdk.WEBSERVERURL_CONST, "http://localhost:18080"))));
        SimpleJobDO submitted = restSdk.submit(new SimpleJobDO(null, CRON, "over REST"), organizationId, "token", "trace");
        System.out.println("submitted over REST: " + submitted);
        restSdk.deleteJob(organizationId, submitted.jobRef(), "token", "trace");
        System.out.println("deleted job " + submitted.jobRef());
        // Deletes all jobs of the organization; by this point deleteJob has already removed the
        // only one.
        restSdk.delete(organizationId, "token", "trace");
        System.out.println("deleted all jobs of organization " + organizationId);

        ZonedDateTime now = ZonedDateTime.now();
        // orElseThrow only fails when the expression gives no fire time, and a daily expression
        // always has both a next and a previous one.
        System.out.println("next fire time of " + CRON + ": " + CronUtils.getNextFireTime(CRON, now).orElseThrow());
        System.out.println("previous fire time of " + CRON + ": " + CronUtils.getPreviousFireTime(CRON, now).orElseThrow());
        consumer.stop();
        // The producer of the kafka template and the embedded broker keep threads running.
        System.exit(0);
    }

    /**
     * Registers the broker as the service "kafka" in the Consul agent on localhost, as a deployment would.
     */
    static void registerInConsul(EmbeddedKafkaBroker kafka, String tag) {
        String[] hostAndPort = kafka.getBrokersAsString().split(":");
        NewService service = new NewService();
        service.setName(KafkaBrokerResolver.KAFKA_SERVICE);
        service.setTags(List.of(tag));
        service.setAddress(hostAndPort[0]);
        service.setPort(Integer.parseInt(hostAndPort[1]));
        // The address is set, so the resolver uses it as is and doesn't fall back to the node
        // address.
        new ConsulClient("localhost").agentServiceRegister(service);
    }
}
