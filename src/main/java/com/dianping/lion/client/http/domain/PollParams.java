/*
 * Request body for a poll. It holds three maps from project, group or key name to a modify time, a
 * map from key to conflict id, and the swimlane and set tags read when the instance is created.
 * The add methods create each map lazily, so a map stays null until its first entry. isEmpty
 * treats null and empty maps alike and is kept out of the JSON. The two-argument constructor seeds
 * a single entry with time 0 in the map chosen by the mode.
 */
package com.dianping.lion.client.http.domain;

import com.dianping.lion.client.http.HttpConstants;
import com.dianping.lion.client.util.StringUtils;
import com.dianping.lion.client.util.TagUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class PollParams extends AbstractPollParams {

	/**
	 * Read from TagUtils for each new instance, unlike env and ip in the base class, which are
	 * static.
	 */
	private String swimlane = TagUtils.getSwimlaneValue();
	private String set = TagUtils.getSetValue();

	/**
	 * Name mapped to the last known modify time; the single-argument add methods store 0.
	 */
	private Map<String, Long> projects;
	private Map<String, Long> groups;
	private Map<String, Long> keys;
	private Map<String, String> keyToConflictId; // 待合并冲突的key对应的冲突id

	public PollParams() {
	}

	/**
	 * @param poolName
	 *            project name, group name or key
	 * @param poolType
	 *            1 -- project; 2 -- group; 4 -- key
	 */
	public PollParams(String poolName, int poolType) {
		// A poolType that matches no case leaves every map null, so isEmpty() returns true.
		switch (poolType) {
		case HttpConstants.MODE_PROJECT:
			this.addProject(poolName, 0L);
			break;
		case HttpConstants.MODE_GROUP:
			this.addGroup(poolName, 0L);
			break;
		case HttpConstants.MODE_KEY:
			this.addKey(poolName, 0L);
			break;
		default:
			break;
		}
	}

	public String getSwimlane() {
		return swimlane;
	}

	public String getSet() {
		return set;
	}

	public Map<String, Long> getProjects() {
		return projects;
	}

	public void setProjects(Map<String, Long> projects) {
		this.projects = projects;
	}

	public Map<String, Long> getGroups() {
		return groups;
	}

	public void setGroups(Map<String, Long> groups) {
		this.groups = groups;
	}

	public Map<String, Long> getKeys() {
		return keys;
	}

	public void setKeys(Map<String, Long> keys) {
		this.keys = keys;
	}

	public Map<String, String> getKeyToConflictId() {
		return keyToConflictId;
	}

	public void setKeyToConflictId(Map<String, String> keyToConflictId) {
		this.keyToConflictId = keyToConflictId;
	}

	public void addProject(String project, Long modifyTime) {
		if (projects == null)
			projects = new HashMap<String, Long>();
		// put replaces an earlier time for the same name, so a duplicate keeps the value from the
		// latest call.
		projects.put(project, modifyTime);
	}

	public void addProject(String project) {
		addProject(project, 0L);
	}

	public void addGroup(String group, Long modifyTime) {
		if (groups == null)
			groups = new HashMap<String, Long>();
		groups.put(group, modifyTime);
	}

	public void addGroup(String group) {
		addGroup(group, 0L);
	}

	public void addKey(String key, Long modifyTime) {
		if (keys == null)
			keys = new HashMap<String, Long>();
		keys.put(key, modifyTime);
	}

	public void addKey(String key) {
		addKey(key, 0L);
	}

	public void addKeyToConflictId(String key, String conflictId) {
		// A conflict id failing isNotEmpty is skipped, and the map is not created for it.
		if (StringUtils.isNotEmpty(conflictId)) {
			if (keyToConflictId == null) {
				keyToConflictId = Maps.newHashMap();
			}
			keyToConflictId.put(key, conflictId);
		}
	}

	@JsonIgnore
	public boolean isEmpty() {
		// keyToConflictId is not consulted, so parameters holding only conflict ids count as
		// empty.
		return isEmpty(projects) && isEmpty(groups) && isEmpty(keys);
	}

	private static <K, V> boolean isEmpty(Map<K, V> c) {
		return c == null || c.isEmpty();
	}

}
