package com.quabelor.customerconfig.client.exceptions;

/**
 * Stand-in for the customer configuration client's checked exception.
 */
public class CustomerConfigException extends Exception {
}
