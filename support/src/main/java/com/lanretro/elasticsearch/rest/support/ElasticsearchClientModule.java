/*
 * Application module that owns one Elasticsearch client factory, built from the module's settings
 * in the constructor and closed on shutdown. Other modules reach it through instance and take
 * clients from factory().
 */
package com.lanretro.elasticsearch.rest.support;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.stats.Statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchClientModule implements Module {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchClientModule.class);

    @SuppressWarnings("unchecked")
    public static ElasticsearchClientModule instance(String dependsOn) {
        return (ElasticsearchClientModule) Application.dependsOn(dependsOn);
    }

    private final String name;
    private final ElasticsearchClientFactory factory;

    /**
     * This hook is called from the constructor, so an override runs before the subclass's own
     * fields are initialized.
     */
    protected ElasticsearchClientFactory newFactory(FlexMap config) {
        return new ElasticsearchClientFactory(config);
    }

    public ElasticsearchClientModule(Settings settings) {
        this.name = (String) settings.mustGet("name");
        // The whole settings map, name included, becomes the factory's config.
        this.factory = newFactory(FlexMap.over(settings.toMap()));
        logger.info("{} created", name);
    }

    public ElasticsearchClientFactory factory() {
        return factory;
    }

    @Override
    public void init() {
        logger.info("{} init", name);
    }

    @Override
    public void shutdown() {
        logger.info("{} shutdown", name);
        factory.close();
    }

    @Override
    public Statistics statistics() {
        return null;
    }
}
