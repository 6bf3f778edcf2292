/*
 * Holds the settings for one remote interface, stored in the router's map under a bean id. The
 * router reads the interface class, registry, load balance name, node filter, optimal path, group,
 * destination and direct addresses to set up node selection for it. The RPC proxy reads the
 * timeouts, pool limits, validator and retry count to build its pool and its retry loop. It is a
 * plain mutable bean and does no checking of its own; for example, a negative retry count is
 * clamped by the proxy, not here.
 */
package com.yy.anka.io.client.route;

import com.yy.anka.io.halb.filter.NodeFilter;
import com.yy.anka.io.registry.Registry;

import java.net.InetSocketAddress;

/**
 * 远程调用接口配置  一个interface一个config
 */
public class ClientClassConfig {


    /**
     * 调用接口类
     */
    private Class rpcClazz;


    /**
     * 目标服务
     */
    private String dst;

    /**
     * 直连的目标地址
     */
    private InetSocketAddress[] directAddress;

    /**
     * Group is used only when no node filter is configured; it is then passed to the default
     * filter built by the router.
     */
    private String group;

    /**
     * 注册中心实例
     */
    private Registry registry;

    /**
     * 注册中心取数据的类型
     */
    private String registryDataType;

    /**
     * 节点负载均衡策略
     */
    private String loadbalance;

    /**
     * 链路调优策略
     */
    private String optimalpath;


    /**
     * 网络连接协议(yyp/HttpChannel)
     */
    private String protocol;

    /**
     * 每个节点最大连接数
     */
    private int maxTotal;

    /**
     * 最小空闲数
     */
    private int minIdle;

    /**
     * 最大空闲数
     */
    private int maxIdle;

    /**
     * socket读取超时时间
     */
    private int sotimeout;
    /**
     * 连接超时时间
     */
    private int ctimeout;
    //写超时时间
    private int writetimeout;
    /**
     * 连接校验器类名，为空或anka_ping时不做借出校验
     */
    private String validator;
    /**
     * 动态服务过滤配置
     */
    private NodeFilter nodeFilter;

    /**
     * 当目标机器的tcp连接被对端关闭时的重试次数
     * 如果当前小于0，则取0作为当前的重试次数
     */
    private int retryOnClose;

    /**
     * The router skips, without logging, any config whose class is null or not an interface.
     */
    public Class getRpcClazz() {
        return rpcClazz;
    }

    public void setRpcClazz(Class rpcClazz) {
        this.rpcClazz = rpcClazz;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public InetSocketAddress[] getDirectAddress() {
        return directAddress;
    }

    public void setDirectAddress(InetSocketAddress[] directAddress) {
        this.directAddress = directAddress;
    }

    public String getOptimalpath() {
        return optimalpath;
    }

    public void setOptimalpath(String optimalpath) {
        this.optimalpath = optimalpath;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * A registry set here overrides the router-wide registry for this interface only.
     */
    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public String getRegistryDataType() {
        return registryDataType;
    }

    public void setRegistryDataType(String registryDataType) {
        this.registryDataType = registryDataType;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getLoadbalance() {
        return loadbalance;
    }

    /**
     * This name picks the node selector class at router init, and a fresh selector instance is
     * created for this interface.
     */
    public void setLoadbalance(String loadbalance) {
        this.loadbalance = loadbalance;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    /**
     * Pool limits and timeouts are read once at proxy init, so later changes to them are not seen
     * by an already-initialised proxy.
     */
    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public void setSotimeout(int sotimeout) {
        this.sotimeout = sotimeout;
    }

    public int getCtimeout() {
        return ctimeout;
    }

    public void setCtimeout(int ctimeout) {
        this.ctimeout = ctimeout;
    }

    public int getWritetimeout() {
        return writetimeout;
    }

    public void setWritetimeout(int writetimeout) {
        this.writetimeout = writetimeout;
    }

    public NodeFilter getNodeFilter() {
        return nodeFilter;
    }

    /**
     * A non-null filter is used as is, so the optimal path and group settings no longer reach node
     * filtering.
     */
    public void setNodeFilter(NodeFilter nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    public int getRetryOnClose() {
        return retryOnClose;
    }

    /**
     * Unlike the pool settings, this value is read on every call, so changing it affects the next
     * invocation.
     */
    public void setRetryOnClose(int retryOnClose) {
        this.retryOnClose = retryOnClose;
    }

    public String getValidator() {
        return validator;
    }

    /**
     * The class name is resolved with Class.forName at proxy init. A class that cannot be loaded
     * or instantiated leaves the pool without borrow checks.
     */
    public void setValidator(String validator) {
        this.validator = validator;
    }
}
