package com.quabelor.scheduler.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.scheduler.shared.domain.scheduling.SimpleJobDO;
import com.quabelor.scheduler.shared.exception.SchedulerException;
import com.quabelor.stubs.SchedulingServiceStandIn;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST jobs against the scheduling-service stand-in.
 */
class SchedulingServiceRestSdkTest {

    private static final int PORT = 18080;
    private static final UUID ORGANIZATION_ID = UUID.randomUUID();
    private static final SimpleJobDO JOB = new SimpleJobDO(null, "0 0 12 * * ?", "hello");

    private static SchedulingServiceStandIn schedulingService;

    private final SchedulingServiceRestSdk sdk = new SchedulingServiceRestSdk(new CustomerConfigClient(Map.of(
            ORGANIZATION_ID.toString(), Map.of(SchedulingServiceRestSdk.WEBSERVERURL_CONST, "http://localhost:" + PORT))));

    @BeforeAll
    static void start() throws Exception {
        schedulingService = new SchedulingServiceStandIn(PORT);
    }

    @AfterAll
    static void stop() {
        schedulingService.stop();
    }

    @Test
    void submitThenDeleteJobOnce() {
        SimpleJobDO submitted = sdk.submit(JOB, ORGANIZATION_ID, "token", "trace");
        assertNotNull(submitted.jobRef());
        assertEquals(JOB.payload(), submitted.payload());

        sdk.deleteJob(ORGANIZATION_ID, submitted.jobRef(), "token", "trace");
        SchedulerException gone = assertThrows(SchedulerException.class,
                () -> sdk.deleteJob(ORGANIZATION_ID, submitted.jobRef(), "token", "trace"));
        assertTrue(gone.getMessage().contains("code=404"), gone.getMessage());
    }

    @Test
    void deleteRemovesAllJobs() {
        SimpleJobDO submitted = sdk.submit(JOB, ORGANIZATION_ID, "token", "trace");
        sdk.submit(JOB, ORGANIZATION_ID, "token", "trace");

        sdk.delete(ORGANIZATION_ID, "token", "trace");
        // After the bulk delete clears the store, the first job's ref no longer exists, so
        // deleting it fails.
        assertThrows(SchedulerException.class, () -> sdk.deleteJob(ORGANIZATION_ID, submitted.jobRef(), "token", "trace"));
    }

    @Test
    void organizationWithoutWebServerUrlIsSchedulerException() {
        // A fresh random id has no entry in the config map, so there is no URL for it and submit
        // must throw.
        assertThrows(SchedulerException.class, () -> sdk.submit(JOB, UUID.randomUUID(), "token", "trace"));
    }
}
