package com.quabelor.scheduler.sdk.consumer;

import com.ecwid.consul.v1.ConsulClient;
import com.google.common.collect.ImmutableSet;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.Topic;
import com.quabelor.scheduler.shared.config.KafkaBrokerResolver;
import com.quabelor.scheduler.shared.config.KafkaConfigFacade;
import com.quabelor.scheduler.shared.domain.reminders.Reminder;
import com.quabelor.scheduler.shared.exception.SchedulerException;

import fj.data.Either;

import java.util.UUID;

import javax.validation.constraints.NotNull;

import net.jcip.annotations.Immutable;

import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;

/**
 * This service is used to listen + deserialize reminders coming in on the reminders
 * topic.
 */
@Immutable
public final class ReminderConsumerService {

    private final KafkaMessageListenerContainer<UUID, Reminder> listener;

    /**
     * @param messageListener Listener which will be called when incoming messages are received.
     * @param consumerGroupId The kafka consumer group id
     * @param consulUrl The url of the consul server to fetch connection configs
     * @param kafkaTag The kafka tag as stored by consul, used to fetch connection configs
     */
    public ReminderConsumerService(MessageListener<UUID, Either<Reminder, SchedulerException>> messageListener,
                                   String consumerGroupId,
                                   String consulUrl,
                                   String kafkaTag) throws SchedulerException {
        // Brokers are resolved through Consul once, at construction, so later broker changes are
        // not picked up by this instance.
        ImmutableSet<KafkaBroker> kafkaBrokers = new KafkaBrokerResolver(new ConsulClient(consulUrl)).getKafkaBrokers(kafkaTag);
        listener = createMessageContainer(kafkaBrokers, consumerGroupId);
        // Consumption starts inside the constructor and runs until stop() is called.
        startListening(listener, messageListener);
    }

    /**
     * Stops consuming, and closes the consumer and its broker connection.
     */
    public void stop() {
        listener.stop();
    }

    private static KafkaMessageListenerContainer<UUID, Reminder> createMessageContainer(@NotNull ImmutableSet<KafkaBroker> kafkaBrokers, @NotNull String consumerGroupId) {
        DefaultKafkaConsumerFactory<UUID, Reminder> cf = new DefaultKafkaConsumerFactory<>(
                KafkaConfigFacade.newConsumerConfig(kafkaBrokers, consumerGroupId).forReminder().asMap()
        );

        // Subscribes to the reminders topic only, with the consumer group given by the caller.
        return new KafkaMessageListenerContainer<>(cf, new ContainerProperties(Topic.REMINDERS.topicName()));
    }

    private static void startListening(
            @NotNull KafkaMessageListenerContainer<UUID, Reminder> messageListenerContainer,
            MessageListener<UUID, Either<Reminder, SchedulerException>> messageListener) {

        // Every instance uses the same fixed name.
        messageListenerContainer.setBeanName("kafkaMessageListenerContainer");
        messageListenerContainer.setupMessageListener(messageListener);
        // After start, records are delivered to messageListener on the container's own thread, not
        // the constructing one.
        messageListenerContainer.start();

    }
}
