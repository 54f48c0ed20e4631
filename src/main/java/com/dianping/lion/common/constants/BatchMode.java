/*
 * Lists the kinds of batch release: by key, project, group or file config.
 */
package com.dianping.lion.common.constants;

/**
 * 批量发布类型
 */
public enum BatchMode {
    KEY, PROJECT, GROUP, FILECONFIG
}
