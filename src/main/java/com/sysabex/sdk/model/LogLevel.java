/*
 * Three severities in ordinal order: INFO, WARN, ERROR.
 */
package com.sysabex.sdk.model;

public enum LogLevel {
    INFO,
    WARN,
    ERROR;
}
