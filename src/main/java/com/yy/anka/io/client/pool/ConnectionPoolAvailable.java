/*
 * Gives access to a DefaultConnectionPool held by the implementer.
 */
package com.yy.anka.io.client.pool;

/**
 * 提供一个方法 获取ConnectionPool
 * 
 */
public interface ConnectionPoolAvailable {

    DefaultConnectionPool getConnectionPool();

}
