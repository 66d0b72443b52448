/*
 * Groups rules under a name, an active flag and location patterns that decide which proxy events
 * the rules apply to; an empty pattern list matches every event. init prepares the patterns and
 * each rule after loading. deepClone gives a copy that shares no pattern configuration or rule
 * objects with the original.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("rewriteSet")
@TypeAnnotation
@MemberAnnotation
public class RewriteSet implements Cloneable {

	private boolean active;
	private String name;
	private LocationPatternConfiguration hosts;
	private List<RewriteRule> rules;
	
	/**
	 * Starts with no patterns and an empty rule list, so a new set matches every location.
	 */
	public RewriteSet() {
		hosts = new LocationPatternConfiguration();
		rules = new ArrayList<RewriteRule>();
	}
	
	public boolean matchLocation(ProxyEvent e) {
		if (hosts.getLocationPatterns().isEmpty())
			return true;
		return LocationMatcher.matches(e.toLocation(), hosts.getLocationPatterns());
	}
	
	public boolean matchHost(ProxyEvent e) {
		if (hosts.getLocationPatterns().isEmpty())
			return true;
		// Same empty-list rule as matchLocation, but it calls LocationMatcher with two extra true
		// flags.
		return LocationMatcher.matches(e.toLocation(), hosts.getLocationPatterns(), true, true);
	}
	
	public void init() {
		hosts.init();
		for (RewriteRule rule : rules) {
			rule.init();
		}
	}
	
	/**
	 * Object.clone copies only references, so hosts and the rule list are then replaced with
	 * copies. Afterwards, editing the copy leaves this set untouched.
	 */
	public RewriteSet deepClone() {
		try {
			RewriteSet newSet = (RewriteSet) clone();
			newSet.setHosts(newSet.getHosts().deepCopy());
			List<RewriteRule> rules = new ArrayList<RewriteRule>(newSet.getRules().size());
			for (RewriteRule rule : newSet.getRules()) {
				rules.add(rule.clone());
			}
			newSet.setRules(rules);
			return newSet;
		} catch (CloneNotSupportedException e) {
			// Shouldn't get this
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public RewriteSet name(String name) {
		setName(name);
		return this;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public RewriteSet active(boolean active) {
		setActive(active);
		return this;
	}
	public LocationPatternConfiguration getHosts() {
		return hosts;
	}
	public void setHosts(LocationPatternConfiguration hosts) {
		this.hosts = hosts;
	}
	public List<RewriteRule> getRules() {
		return rules;
	}
	public void setRules(List<RewriteRule> rules) {
		this.rules = rules;
	}
	public void addRule(RewriteRule rule) {
		rules.add(rule);
	}
}
