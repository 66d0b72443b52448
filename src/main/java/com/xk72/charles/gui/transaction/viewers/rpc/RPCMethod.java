/*
 * Mutable holder for an RPC method's name and its untyped request, response and metadata. toString
 * returns only the name, which is null until setName is called.
 */
package com.xk72.charles.gui.transaction.viewers.rpc;

public class RPCMethod {

	private String name;
	private Object request;
	private Object response;
	private Object metadata;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getRequest() {
		return request;
	}
	public void setRequest(Object request) {
		this.request = request;
	}
	public Object getResponse() {
		return response;
	}
	public void setResponse(Object response) {
		this.response = response;
	}
	public Object getMetadata() {
		return metadata;
	}
	public void setMetadata(Object metadata) {
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		return getName();
	}
	
}
