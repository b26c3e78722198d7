/*
 * Immutable log entry holding a creation time, a level kept as a plain string, and a message;
 * there are no setters.
 */
package com.sysabex.sdk.model;

public class LogData {
    private long createdAt;
    private String level;
    private String message;

    /**
     * Argument order is time, message, level, which differs from the field order.
     */
    public LogData(long createdAt, String message, String level) {
        this.createdAt = createdAt;
        this.message = message;
        this.level = level;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
