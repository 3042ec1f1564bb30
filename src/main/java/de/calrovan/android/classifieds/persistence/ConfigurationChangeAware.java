package de.calrovan.android.classifieds.persistence;

import de.calrovan.android.classifieds.model.Configuration;

/**
 * Classes implementing this interface can get notified about
 * changes of the configuration.
 */
public interface ConfigurationChangeAware {

    /**
     * Called if the configuration changes.
     * @param configuration The newest available configuration at the time the method gets called.
     */
    void onConfigurationChange(Configuration configuration);
}
