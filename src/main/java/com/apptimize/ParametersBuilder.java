package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Builds the {@link SdkConfig} of a session: starts from a config, takes over another config whole
 * ({@link #set(SdkConfig)}) or the parameters it sets ({@link #add(SdkConfig)}).
 */
class ParametersBuilder {
    private static final String TAG = ParametersBuilder.class.getSimpleName();

    private Long foregroundTimeout;
    private Long refreshInterval;
    private Long uploadInterval;
    private Long maxAge;
    private List<String> includedNames;
    private List<String> excludedNames;
    private List<String> featureKeys;
    private List<String> variantKeys;
    private Map<String, String> customValues;
    private List<String> eventNames;
    private String sessionName;

    ParametersBuilder(SdkConfig config) {
        set(config);
    }

    /** @return a builder that starts from the default parameters */
    static ParametersBuilder create() {
        return new ParametersBuilder(SdkConfig.DEFAULT);
    }

    /** Names the session the parameters are built for. */
    ParametersBuilder set(String name) {
        this.sessionName = name;
        return this;
    }

    /** Takes over every parameter of the config. */
    ParametersBuilder set(SdkConfig config) {
        foregroundTimeout = config.getForegroundTimeout();
        refreshInterval = config.getRefreshInterval();
        uploadInterval = config.getUploadInterval();
        maxAge = config.getMaxAge();
        includedNames = config.getIncludedNames();
        excludedNames = config.getExcludedNames();
        featureKeys = config.getFeatureKeys();
        variantKeys = config.getVariantKeys();
        customValues = config.getCustomValues();
        eventNames = config.eventNames;
        return this;
    }

    /** Takes over the parameters that the config sets (a rule's parameters); null means not set. */
    ParametersBuilder add(SdkConfig config) {
        if (config == null) {
            return this;
        }
        if (config.getForegroundTimeout() != null) {
            foregroundTimeout = config.getForegroundTimeout();
        }
        if (config.getRefreshInterval() != null) {
            refreshInterval = config.getRefreshInterval();
        }
        if (config.getUploadInterval() != null) {
            uploadInterval = config.getUploadInterval();
        }
        if (config.getMaxAge() != null) {
            maxAge = config.getMaxAge();
        }
        if (config.getIncludedNames() != null) {
            includedNames = config.getIncludedNames();
        }
        if (config.getExcludedNames() != null) {
            excludedNames = config.getExcludedNames();
        }
        if (config.getFeatureKeys() != null) {
            featureKeys = config.getFeatureKeys();
        }
        if (config.getVariantKeys() != null) {
            variantKeys = config.getVariantKeys();
        }
        if (config.getCustomValues() != null) {
            customValues = config.getCustomValues();
        }
        if (config.eventNames != null) {
            eventNames = config.eventNames;
        }
        return this;
    }

    SdkConfig build() {
        SdkConfig config = new SdkConfig(foregroundTimeout, refreshInterval, uploadInterval, maxAge, includedNames, excludedNames, featureKeys, variantKeys, customValues, eventNames);
        if (sessionName != null) {
            Logger.verbose(TAG, sessionName + config);
        }
        return config;
    }
}
