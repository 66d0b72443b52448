package com.xk72.amf;

/**
 * A body of an AMF message: the target it is sent to, the response URI and the data.
 */
public class AMFBodyPart {
	private String target;
	private String response;
	private Object data;

	/**
	 * Null target or response strings are written as empty strings by AMFSerializer. The data may
	 * be null, the AMF null value.
	 */
	public AMFBodyPart(String target, String response, Object data) {
		this.target = target;
		this.response = response;
		this.data = data;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
