/*
 * Produces a plain low-level RestClient by building the builder unchanged, without using config.
 * Because the product is already the low-level client, getLowLevelClient returns get().
 */
package com.lanretro.elasticsearch.rest.support;

import com.lanretro.lib.flex.FlexMap;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ElasticsearchClientFactory extends BaseElasticsearchClientFactory<RestClient> {

    @Override
    protected RestClient buildClient(FlexMap config, RestClientBuilder restClientBuilder) {
        return restClientBuilder.build();
    }

    @Override
    protected RestClient getLowLevelClient() {
        return get();
    }

    public ElasticsearchClientFactory(FlexMap config) {
        super(config);
    }

}
