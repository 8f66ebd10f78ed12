/*
 * Sends job create and delete requests over HTTP to a scheduling endpoint chosen per organization.
 * Each public call looks up that organization's WEBSERVERURL value through the customer config
 * client, replaces its path with the jobs path, and adds bearer-auth and trace headers before
 * calling the shared RestTemplate. That RestTemplate is built once in the constructor over a
 * pooled Apache HttpClient that follows the JVM's system proxy and credential settings, and
 * Jackson with the shared ObjectMapper is its only message converter. Failures are rethrown as
 * SchedulerException; for 4xx client errors the message also carries the response status and body.
 */
package com.quabelor.scheduler.sdk;

import static java.lang.String.format;

import com.quabelor.customerconfig.client.CustomerConfigClient;
import com.quabelor.customerconfig.client.exceptions.CustomerConfigException;
import com.quabelor.scheduler.shared.domain.scheduling.SimpleJobDO;
import com.quabelor.scheduler.shared.exception.SchedulerException;
import com.quabelor.scheduler.shared.rest.JacksonMapperBuilderFactory;
import com.quabelor.scheduler.shared.rest.mapper.SimpleJobDOMapper;
import com.quabelor.scheduler.shared.rest.model.JobPost;

import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import net.jcip.annotations.ThreadSafe;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * This SDK is used to schedule Jobs remotely. It uses REST api to send the job
 * having the same security context of submitter
 */

@ThreadSafe
public class SchedulingServiceRestSdk {

    /**
     * Used both as the total pool size and as the per-route cap, so by default one customer host
     * can take all 10 connections.
     */
    public static final int DEFAULT_MAX_CONNECTION = 10;
    /**
     * Milliseconds; the constructor applies it only as the connect timeout.
     */
    public static final int DEFAULT_TIMEOUT = 30000;
    public static final String JOBS_PATH =  "/api/scheduler/1/jobs";
    /**
     * Customer config key whose value is the organization's base URL.
     */
    public static final String WEBSERVERURL_CONST = "WEBSERVERURL";

    private final RestTemplate restTemplate;
    private final CustomerConfigClient customerConfigClient;

    public SchedulingServiceRestSdk(@NotNull CustomerConfigClient customerConfigClient) {
        this(customerConfigClient, DEFAULT_MAX_CONNECTION, DEFAULT_TIMEOUT);
    }

    public SchedulingServiceRestSdk(@NotNull CustomerConfigClient customerConfigClient, int maxConnection, int timeout) {
        this.customerConfigClient = customerConfigClient;

        // Initilize httpclient
        PoolingHttpClientConnectionManager cm =
                new PoolingHttpClientConnectionManager();
        // Total and per-route limits get the same value, so requests to one organization's host
        // may use the whole pool, which all organizations share.
        cm.setMaxTotal(maxConnection);
        cm.setDefaultMaxPerRoute(maxConnection);


        // Only the connect timeout is set here; the connection request and response timeouts stay
        // at the HttpClient defaults.
        RequestConfig requestConfig = RequestConfig.custom()
           .setConnectTimeout(Timeout.ofMilliseconds(timeout)).build();
        // Route requests through the system default proxy settings
        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(cm)
                .setDefaultCredentialsProvider(new SystemDefaultCredentialsProvider())
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                .setDefaultRequestConfig(requestConfig)
                .build();

        // Pooled connections are reused across all calls, which lets a single instance serve
        // concurrent callers.
        this.restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));

        MappingJackson2HttpMessageConverter messageConverter = new MappingJackson2HttpMessageConverter();
        messageConverter.setObjectMapper(JacksonMapperBuilderFactory.getObjectMapperBuilder()
                .build());
        // Replaces the default converter list, so Jackson handles every request and response body.
        restTemplate.setMessageConverters(Collections.singletonList(messageConverter));

    }


    /**
     * Maps the domain job to its REST form, posts it to the organization's jobs URL and maps the
     * returned body back, so the result reflects what the service stored rather than the input
     * job.
     */
    public SimpleJobDO submit(@NotNull SimpleJobDO job, @NotNull UUID organizationIdAsPartitionKey, @NotNull String authToken, @NotNull String traceId) throws SchedulerException {

        try {
            JobPost postData = SimpleJobDOMapper.toRest(job);
            String postUrl = resolveJobsUrl(organizationIdAsPartitionKey);

            HttpHeaders headers = constructHeader(authToken, traceId);

            // Post the new job to job-service
            ResponseEntity<JobPost> result = restTemplate.postForEntity(postUrl, new HttpEntity<>(postData, headers), JobPost.class);

            return SimpleJobDOMapper.fromRest(result.getBody());
        } catch (HttpClientErrorException ce) {
            // This catch must stay before the generic one so that 4xx responses keep their status
            // and body in the message.
            throw new SchedulerException(format("There was a problem in submitting the job to scheduling service for job: %s response: code=%s body=%s", job, ce.getRawStatusCode(), ce.getResponseBodyAsString()), ce);

        } catch (Exception e) {
            // Also catches the SchedulerException raised when no base URL is configured, wrapping
            // it in a second SchedulerException.
            throw new SchedulerException(format("There was a problem in submitting the job to scheduling service for job: %s" , job), e);
        }

    }


    /**
     * Sends DELETE to the jobs collection URL itself, removing every job of the organization
     * rather than a single one.
     */
    public void delete(@NotNull UUID organizationIdAsPartitionKey, @NotNull String authToken, @NotNull String traceId) {

        try {

            String deleteUrl = resolveJobsUrl(organizationIdAsPartitionKey);
            HttpHeaders headers = constructHeader(authToken, traceId);

            // Delete all jobs of the customer on job-service
            restTemplate.exchange(deleteUrl, HttpMethod.DELETE,  new HttpEntity<>(headers),  String.class);

        } catch (HttpClientErrorException ce) {
            throw new SchedulerException(format("There was a problem in submitting the delete all jobs to scheduling service for customer ID: %s response: code=%s body=%s", organizationIdAsPartitionKey, ce.getRawStatusCode(), ce.getResponseBodyAsString()), ce);

        } catch (Exception e) {
            throw new SchedulerException(format("There was a problem in submitting the delete all jobs to scheduling service for customer ID: %s", organizationIdAsPartitionKey), e);
        }

    }

    /**
     * Throws CustomerConfigException on lookup failure and URISyntaxException when the configured
     * value is not a valid URI; callers wrap both.
     */
    private String resolveJobsUrl(@NotNull UUID organizationIdAsPartitionKey) throws URISyntaxException, CustomerConfigException {
        String customerUrl = resolveCustomerBaseUrl(organizationIdAsPartitionKey);
        return new URIBuilder(customerUrl).setPath(JOBS_PATH).build().toASCIIString();
    }

    /**
     * Addresses one job by appending jobRef as a path segment, e.g. jobRef abc gives
     * .../api/scheduler/1/jobs/abc; jobRef is inserted as given, without encoding.
     */
    public void deleteJob(@NotNull UUID organizationIdAsPartitionKey, @NotNull String jobRef,
                  @NotNull String authToken, @NotNull String traceId) {

        try {

            String deleteUrl = resolveJobsUrl(organizationIdAsPartitionKey);
            HttpHeaders headers = constructHeader(authToken, traceId);

            // Delete the referenced job on job-service
            restTemplate.exchange(format("%s/%s", deleteUrl, jobRef), HttpMethod.DELETE,  new HttpEntity<>(headers),  String.class);

        } catch (HttpClientErrorException ce) {
            throw new SchedulerException(format("There was a problem in submitting the delete job to scheduling service for customer ID: %s response: code=%s body=%s", organizationIdAsPartitionKey, ce.getRawStatusCode(), ce.getResponseBodyAsString()), ce);

        } catch (Exception e) {
            throw new SchedulerException(format("There was a problem in submitting the delete job to scheduling service for customer ID: %s", organizationIdAsPartitionKey), e);
        }

    }

    /**
     * Builds fresh headers per call so concurrent requests never share a mutable header object.
     */
    private HttpHeaders constructHeader(String authToken, String traceId) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " +authToken);
        headers.add("x-Trace", traceId);
        return headers;
    }


    private String resolveCustomerBaseUrl(@NotNull UUID organizationIdAsPartitionKey) throws CustomerConfigException {
        // The organization UUID's string form is the customer key; an empty Optional becomes a
        // SchedulerException, which public callers then wrap.
        Optional<String> customerUrlOptional = customerConfigClient.getEffectiveCustomerConfigValue(organizationIdAsPartitionKey.toString(), WEBSERVERURL_CONST);
        return customerUrlOptional.orElseThrow(() -> new SchedulerException("Couldn't resolve WEBSERVERURL"));
    }
}
