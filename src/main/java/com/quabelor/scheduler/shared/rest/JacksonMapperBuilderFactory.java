package com.quabelor.scheduler.shared.rest;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The one Jackson setup for REST bodies and kafka values.
 */
public final class JacksonMapperBuilderFactory {

    public static Jackson2ObjectMapperBuilder getObjectMapperBuilder() {
        return Jackson2ObjectMapperBuilder.json();
    }

    private JacksonMapperBuilderFactory() {

    }
}
