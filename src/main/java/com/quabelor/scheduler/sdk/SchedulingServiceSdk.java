package com.quabelor.scheduler.sdk;

import static java.lang.String.format;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.scheduler.sdk.util.SchedulerSdkAuditEventLogWriter;
import com.quabelor.scheduler.shared.KafkaBroker;
import com.quabelor.scheduler.shared.Topic;
import com.quabelor.scheduler.shared.config.KafkaConfigFacade;
import com.quabelor.scheduler.shared.domain.scheduling.ScheduledJob;
import com.quabelor.scheduler.shared.exception.SchedulerException;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.springframework.kafka.core.KafkaTemplate;

/**
 * Publishes scheduled jobs to the scheduling topic, keyed by organization id so all jobs of one
 * organization land on the same partition.
 */
public class SchedulingServiceSdk {

    private final KafkaTemplate<UUID, ScheduledJob> kafkaTemplate;
    private final SchedulerSdkAuditEventLogWriter eventWriter;

    /**
     * This kafka-aware constructor will create the kafka template and initialize internal state in order to be ready to send scheduled jobs
     *
     * @deprecated use {@link #SchedulingServiceSdk(ImmutableSet, boolean)}
     *
     * @param kafkaBrokers           kafka brokers
     * @param customerConfigClient   customer config client, not used
     */
    @Deprecated
    public SchedulingServiceSdk(@NotNull ImmutableSet<KafkaBroker> kafkaBrokers,
                                @NotNull CustomerConfigClient customerConfigClient) {
        // customerConfigClient is ignored, and the producer is built with the overload that takes
        // no auth flag.
        this.kafkaTemplate = KafkaConfigFacade.newProducerConfig(kafkaBrokers).forScheduledJob().asKafkaTemplate();
        this.eventWriter = new SchedulerSdkAuditEventLogWriter();
    }

    /**This kafka-aware constructor will create the kafka template and initialize internal state in order to be ready to send scheduled jobs
     * Delegates to {@link #SchedulingServiceSdk(ImmutableSet, boolean)} with auth enabled.
     *
     * @param kafkaBrokers           kafka brokers
     */
    public SchedulingServiceSdk(@NotNull ImmutableSet<KafkaBroker> kafkaBrokers) {
        // Auth defaults to on, so plain broker sets still get an authenticated producer.
        this(kafkaBrokers, true);
    }

    /** This kafka-aware constructor will create the kafka template and initialize internal state in order to be ready to send scheduled jobs
     *
     * @param kafkaBrokers           kafka brokers
     * @param isAuthRequired         if auth is needed
     */
    public SchedulingServiceSdk(@NotNull ImmutableSet<KafkaBroker> kafkaBrokers, boolean isAuthRequired) {
        this.kafkaTemplate = KafkaConfigFacade.newProducerConfig(kafkaBrokers, isAuthRequired).forScheduledJob().asKafkaTemplate();
        this.eventWriter = new SchedulerSdkAuditEventLogWriter();
    }

    /** This constructor will initialize internal state in order to be ready to send scheduled jobs
     * @param kafkaTemplate      The pre-initialized kafka template to publish jobs to the job-service
     */
    @VisibleForTesting
    SchedulingServiceSdk(@NotNull KafkaTemplate<UUID, ScheduledJob> kafkaTemplate, SchedulerSdkAuditEventLogWriter eventWriter) {
        this.kafkaTemplate = kafkaTemplate;
        this.eventWriter = eventWriter;
    }


    /**
     * Always throws; callers rely on that, since nothing is returned.
     */
    private static void handleClientException(ScheduledJob job, Exception exception) throws SchedulerException {
        throw new SchedulerException(format("There was a problem in submitting the job to kafka for job: %s" , job), exception);
    }

    /**
     * @param job Scheduled job to submit
     * @param organizationIdAsPartitionKey organization id to be used as the kafka partition key
     */
    @Deprecated
    public void submit(@NotNull ScheduledJob job, @NotNull UUID organizationIdAsPartitionKey) throws SchedulerException {
        // Blocks the calling thread for up to 60 seconds while waiting for the broker.
        try{
            submitBody(job, organizationIdAsPartitionKey);
        } catch(InterruptedException ie){
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before wrapping so callers higher up can still see
            // it.
            handleClientException(job, ie);
        } catch (RuntimeException | ExecutionException | TimeoutException e) {
            handleClientException(job, e);
        }
    }


    private void submitBody(@NotNull ScheduledJob job, @NotNull UUID organizationIdAsPartitionKey) throws InterruptedException, ExecutionException, TimeoutException {
        try{
            // Waiting on the future makes the send synchronous, so the sent event is written only
            // after the broker acknowledges; after 60 s a TimeoutException is raised.
            kafkaTemplate.send(Topic.SCHEDULING.topicName(), organizationIdAsPartitionKey, job).get(60, TimeUnit.SECONDS);
            eventWriter.schedulingSent(job, organizationIdAsPartitionKey);
        } catch (Exception e){
            // The error is audited, then rethrown unchanged, so the caller still sees the original
            // checked exception type.
            eventWriter.schedulingError(job, organizationIdAsPartitionKey, "There was a problem in submitting scheduled job to kafka", e);
            throw e;
        }
    }
}
