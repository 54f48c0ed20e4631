/*
 * Constants shared by the HTTP loader and its poll workers: the source name, the datasource key
 * pattern, the listen-mode flags, and the poll URL, retry count and timeouts.
 */
package com.dianping.lion.client.http;

/**
 * HTTP协议常量集合
 */
public interface HttpConstants {
	
	String SOURCE = "HTTP";
	
	/** 数据源读写分组key格式 **/
	String DS_GROUP_REGEX = "(^ds\\.(.+))-([0-9a-z]{1,3})[-_](read|write)\\.jdbc\\.(.+)";
	
	/** 项目监听模式 **/
	int MODE_PROJECT = 1;
	/** 组监听模式 **/
	int MODE_GROUP = 1<<1;
	/** 键监听模式 **/
	int MODE_KEY = 1<<2;
	/** 自适应服务组件key监听 **/
	int MODE_AUTO_KEY = 1<<3;
	/** 自适应服务组件project监听 **/
	int MODE_AUTO_PROJECT = 1<<4;

	/** 长轮询请求URL模板 **/
	String URL_TEMPLATE = "http://%s/configuration/poll";
	/** 长轮询最大重试次数 **/
	int MAX_TRIES = 3;
	/** 长轮询连接超时时间，毫秒 **/
	int CONNECT_TIMEOUT = 3000;
	/** 长轮询读取超时时间，毫秒 **/
	int READ_TIMEOUT = 120000;
	/** 长轮询从连接池获取连接超时时间，毫秒 **/
	int CONNECTION_REQUEST_TIMEOUT = 1000;

}
