/*
 * Kinds of configuration events: CONFIG_CHANGE and CONFIG_FALL_BACK.
 */
package com.dianping.lion.client;

public enum ConfigEventType {
    CONFIG_CHANGE, //key的value发生变化时
    CONFIG_FALL_BACK;
}
