/*
 * Checks CronUtils against a fixed UTC base time at 10:00, for both directions and for an
 * expression that can't be parsed.
 */
package com.quabelor.scheduler.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabelor.scheduler.shared.exception.SchedulerException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class CronUtilsTest {

    private static final ZonedDateTime BASE = ZonedDateTime.of(2026, 12, 17, 10, 0, 0, 0, ZoneOffset.UTC);

    @Test
    void givesNextAndPreviousFireTimeOfAQuartzExpression() {
        // Daily noon seen from 10:00 fires next at 12:00 the same day; the previous firing was
        // 12:00 the day before.
        assertEquals(BASE.withHour(12), CronUtils.getNextFireTime("0 0 12 * * ?", BASE).orElseThrow());
        assertEquals(BASE.minusDays(1).withHour(12), CronUtils.getPreviousFireTime("0 0 12 * * ?", BASE).orElseThrow());
    }

    @Test
    void unparseableExpressionIsSchedulerException() {
        // Text that isn't a Quartz expression comes out as a SchedulerException rather than the
        // parser's own exception.
        assertThrows(SchedulerException.class, () -> CronUtils.getNextFireTime("not a cron", BASE));
    }
}
