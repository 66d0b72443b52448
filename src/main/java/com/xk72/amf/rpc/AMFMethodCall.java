package com.xk72.amf.rpc;

/**
 * One remote call in an AMF request, with the result from the response.
 */
public class AMFMethodCall {
	private final String methodName;
	/**
	 * For a remoting call this is the message body, not the whole request data.
	 */
	private final Object parameters;
	/**
	 * Null when no response body answered the call.
	 */
	private final Object result;

	public AMFMethodCall(String methodName, Object parameters, Object result) {
		this.methodName = methodName;
		this.parameters = parameters;
		this.result = result;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object getParameters() {
		return parameters;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * The label of the call in the viewer's tree.
	 */
	@Override
	public String toString() {
		return methodName;
	}
}
