/*
 * Gives a proxy one callback that hands it its per-client class configuration.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.client.route.ClientClassConfig;

public interface ClientClassConfigurable {

    void initWithClientClassConfig(ClientClassConfig clientClassConfig);
}
