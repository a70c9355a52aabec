/*
 * Holds the settings for SyriTra monitoring in one immutable object, made only through the nested
 * Builder, which starts from defaults and fixes the API key when it is created. build() passes the
 * builder to the constructor, which copies each value across. On the way it drops one trailing
 * slash from a given base URL or uses the default URL, and it falls back to an environment
 * variable for context. No value is range-checked, and a key with an unexpected prefix only logs a
 * warning.
 */
package com.syritra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SyriTra configuration.
 * Uses the builder pattern for flexible configuration.
 */
public class SyriTraConfig {
    private static final Logger logger = LoggerFactory.getLogger(SyriTraConfig.class);
    
    // Default configuration values
    private static final String DEFAULT_BASE_URL = "https://events.service.example";
    /**
     * These seed every new Builder, so a config built with no setters has buffer size 100, flush
     * interval 10, timeout 5000 and 3 retries.
     */
    private static final int DEFAULT_BUFFER_SIZE = 100;
    private static final int DEFAULT_FLUSH_INTERVAL = 10;
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int DEFAULT_MAX_RETRIES = 3;
    
    // Configuration fields
    private final String apiKey;
    private final String baseUrl;
    private final String context;
    private final String userIdentifier;
    private final int bufferSize;
    private final int flushInterval;
    private final boolean enabled;
    private final int timeout;
    private final int maxRetries;
    
    private SyriTraConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        // Only a single final slash is removed, so a base URL ending in "/" loses just that one
        // character before the endpoint path is appended.
        this.baseUrl = builder.baseUrl != null ? builder.baseUrl.replaceAll("/$", "") : DEFAULT_BASE_URL;
        // An explicit builder value wins over the SYRITRA_CONTEXT environment variable. If
        // neither is set, context is null.
        this.context = builder.context != null ? builder.context : System.getenv("SYRITRA_CONTEXT");
        this.userIdentifier = builder.userIdentifier;
        this.bufferSize = builder.bufferSize;
        this.flushInterval = builder.flushInterval;
        this.enabled = builder.enabled;
        this.timeout = builder.timeout;
        this.maxRetries = builder.maxRetries;
        
        // Validate API key format (should start with ym_)
        if (this.apiKey != null && !this.apiKey.startsWith("ym_")) {
            // Construction still succeeds after this warning, and a null key skips the prefix
            // check entirely.
            logger.warn("SyriTra API key should start with 'ym_'. Monitoring may not work correctly.");
        }
    }
    
    // Getters
    public String getApiKey() {
        return apiKey;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }
    
    public String getContext() {
        return context;
    }
    
    public String getUserIdentifier() {
        return userIdentifier;
    }
    
    public int getBufferSize() {
        return bufferSize;
    }
    
    public int getFlushInterval() {
        return flushInterval;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public int getMaxRetries() {
        return maxRetries;
    }
    
    public String getEventsEndpoint() {
        // Because the constructor strips one trailing slash from baseUrl, this join normally
        // yields a single slash before "api".
        return baseUrl + "/api/v1/events/batch";
    }
    
    @Override
    public String toString() {
        // The key is always shown as asterisks whatever its value, and user identifier, buffer,
        // flush, timeout and retry settings are left out.
        return "SyriTraConfig{" +
                "apiKey='********'" +
                ", baseUrl='" + baseUrl + '\'' +
                ", context='" + context + '\'' +
                ", enabled=" + enabled +
                '}';
    }
    
    // Builder pattern
    public static Builder builder(String apiKey) {
        return new Builder(apiKey);
    }
    
    public static class Builder {
        private final String apiKey;
        private String baseUrl;
        /**
         * Leaving this null, or setting it back to null, makes the constructor read
         * SYRITRA_CONTEXT when build() runs.
         */
        private String context;
        private String userIdentifier;
        private int bufferSize = DEFAULT_BUFFER_SIZE;
        private int flushInterval = DEFAULT_FLUSH_INTERVAL;
        private boolean enabled = true;
        private int timeout = DEFAULT_TIMEOUT;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        
        /**
         * Private, so builders come only from SyriTraConfig.builder. The key, which may be null,
         * cannot change after this point.
         */
        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }
        
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
        
        public Builder context(String context) {
            this.context = context;
            return this;
        }
        
        public Builder userIdentifier(String userIdentifier) {
            this.userIdentifier = userIdentifier;
            return this;
        }
        
        public Builder bufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }
        
        public Builder flushInterval(int flushInterval) {
            this.flushInterval = flushInterval;
            return this;
        }
        
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        
        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }
        
        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs as setters change.
         */
        public SyriTraConfig build() {
            return new SyriTraConfig(this);
        }
    }
}
