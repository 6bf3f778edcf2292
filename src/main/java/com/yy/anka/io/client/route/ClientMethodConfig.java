/*
 * Pairs the request and response RPC info parsed from one interface method. The router keeps one
 * per protocol and method, and the proxy encodes the call argument with the request info.
 */
package com.yy.anka.io.client.route;

import com.yy.anka.io.rpc.parse.RPCInfo;

/**
 * 每个远程接口方法对应的Config 类
 */
public class ClientMethodConfig {

    /**
     * 方法调用URI信息
     */
    private RPCInfo reqRPCInfo;

    /**
     * 方法响应URI信息
     */
    private RPCInfo resRPCInfo;

    public RPCInfo getReqRPCInfo() {
        return reqRPCInfo;
    }

    public void setReqRPCInfo(RPCInfo reqRPCInfo) {
        this.reqRPCInfo = reqRPCInfo;
    }

    public RPCInfo getResRPCInfo() {
        return resRPCInfo;
    }

    public void setResRPCInfo(RPCInfo resRPCInfo) {
        this.resRPCInfo = resRPCInfo;
    }
}
