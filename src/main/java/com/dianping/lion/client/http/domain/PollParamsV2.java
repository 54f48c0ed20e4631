/*
 * Namespace-based poll parameters: a set of PollNamespace entries, each stamped with a release id
 * when added, plus the swimlane and set tags read at construction. The set is created on the first
 * add, and isEmpty treats null and empty alike.
 */
package com.dianping.lion.client.http.domain;

import com.dianping.lion.client.util.TagUtils;
import com.dianping.lion.common.dto.PollNamespace;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

public class PollParamsV2 extends AbstractPollParams {

	private String swimlane = TagUtils.getSwimlaneValue();
	private String set = TagUtils.getSetValue();

	private Set<PollNamespace> namespaces;

	public PollParamsV2() {
	}

	public PollParamsV2(PollNamespace pollNamespace) {
		this.addPollNamespace(pollNamespace, 0L);
	}

	public String getSwimlane() {
		return swimlane;
	}

	public String getSet() {
		return set;
	}

	public Set<PollNamespace> getNamespaces() {
		return namespaces;
	}

	public void addPollNamespace(PollNamespace pollNamespace, Long releaseId) {
		if (namespaces == null)
			namespaces = new HashSet<PollNamespace>();
		// This changes the caller's PollNamespace object itself; the one-argument constructor
		// stamps 0.
		pollNamespace.setReleaseId(releaseId);
		namespaces.add(pollNamespace);
	}

	@JsonIgnore
	public boolean isEmpty() {
		return namespaces == null || namespaces.isEmpty();
	}

}
