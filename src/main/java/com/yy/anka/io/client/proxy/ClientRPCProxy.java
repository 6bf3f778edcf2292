/*
 * Contract for sending one proxied method call to a chosen node using the method's route config
 * and returning the decoded reply.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.client.route.ClientMethodConfig;
import com.yy.anka.io.halb.node.AddressAvailable;

import java.lang.reflect.Method;

public interface ClientRPCProxy {
    Object invoke(Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig) throws Exception;
}
