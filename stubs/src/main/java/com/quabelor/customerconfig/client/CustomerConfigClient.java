package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.exceptions.CustomerConfigException;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the customer configuration client, which can't be had here: it holds the values
 * given at construction, per customer id, instead of asking the configuration service.
 */
public class CustomerConfigClient {

    private final Map<String, Map<String, String>> valuesByCustomerId;

    public CustomerConfigClient(Map<String, Map<String, String>> valuesByCustomerId) {
        this.valuesByCustomerId = valuesByCustomerId;
    }

    public Optional<String> getEffectiveCustomerConfigValue(String customerId, String key) throws CustomerConfigException {
        return Optional.ofNullable(valuesByCustomerId.getOrDefault(customerId, Map.of()).get(key));
    }
}
