package com.xk72.charles.export;

import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

import java.util.HashMap;
import java.util.Map;

@MemberAnnotation
@TypeAnnotation
public class SessionSazImporter$FiddlerSession {
	private SessionSazImporter$FiddlerSessionTimers sessionTimers;
	private final Map<String, String> flags = new HashMap<String, String>();
		
	private boolean pipeReused;

	/**
	 * @return the sessionTimers
	 */
	public SessionSazImporter$FiddlerSessionTimers getSessionTimers() {
		return sessionTimers;
	}

	/**
	 * @param sessionTimers the sessionTimers to set
	 */
	public void setSessionTimers(SessionSazImporter$FiddlerSessionTimers sessionTimers) {
		this.sessionTimers = sessionTimers;
	}
	
	/**
	 * @return the flag
	 */
	public String getFlag(String name) {
		return flags.get(name);
	}
	
	public void setFlag(String name, String value) {
		flags.put(name, value);
	}

	/**
	 * @return the reused
	 */
	public boolean isPipeReused() {
		return pipeReused;
	}

	/**
	 * @param reused the reused to set
	 */
	public void setPipeReused(String reused) {
		pipeReused = Boolean.valueOf(reused);        
	}
	
    @Override
    public String toString() {
        return "sessionTimers: " + sessionTimers + " flags: " + flags;
    }

}
