/*
 * Copies a job field by field between the REST body JobPost and the SimpleJobDO record, in both
 * directions; null fields stay null.
 */
package com.quabelor.scheduler.shared.rest.mapper;

import com.quabelor.scheduler.shared.domain.scheduling.SimpleJobDO;
import com.quabelor.scheduler.shared.rest.model.JobPost;

public final class SimpleJobDOMapper {

    public static JobPost toRest(SimpleJobDO job) {
        return new JobPost(job.jobRef(), job.cron(), job.payload());
    }

    public static SimpleJobDO fromRest(JobPost job) {
        return new SimpleJobDO(job.jobRef(), job.cron(), job.payload());
    }

    private SimpleJobDOMapper() {

    }
}
