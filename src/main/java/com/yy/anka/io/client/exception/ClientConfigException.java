package com.yy.anka.io.client.exception;

/**
 * <pre>
 * 客户端配置异常
 * 因为client要有各种支持, 配置不妥, 可能启动报错
 * </pre>
 * 
 */
public class ClientConfigException extends Exception {

	public ClientConfigException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying cause so a startup failure shows the original error.
	 */
	public ClientConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
