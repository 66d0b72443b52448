package com.xk72.charles.export;

import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

@MemberAnnotation
@TypeAnnotation
public class SessionSazImporter$FiddlerSessionTimers  {
	private String clientConnected;
	private String clientBeginRequest;
	private String clientDoneRequest;
	private String serverConnected;
	private String fiddlerBeginRequest;
	private String serverGotRequest;
	private String serverBeginResponse;
	private String serverDoneResponse;
	private String clientBeginResponse;
	private String clientDoneResponse;
	private long gatewayTime;
	private long dnsTime;
	private long tcpConnectTime;
	private long httpsHandshakeTime;

	/**
	 * @return the clientConnected
	 */
	public String getClientConnected() {
		return clientConnected;
	}

	/**
	 * @param clientConnected the clientConnected to set
	 */
	public void setClientConnected(String clientConnected) {
		this.clientConnected = clientConnected;
	}

	/**
	 * @return the clientBeginRequest
	 */
	public String getClientBeginRequest() {
		return clientBeginRequest;
	}

	/**
	 * @param clientBeginRequest the clientBeginRequest to set
	 */
	public void setClientBeginRequest(String clientBeginRequest) {
		this.clientBeginRequest = clientBeginRequest;
	}

	/**
	 * @return the clientDoneRequest
	 */
	public String getClientDoneRequest() {
		return clientDoneRequest;
	}

	/**
	 * @param clientDoneRequest the clientDoneRequest to set
	 */
	public void setClientDoneRequest(String clientDoneRequest) {
		this.clientDoneRequest = clientDoneRequest;
	}

	/**
	 * @return the serverConnected
	 */
	public String getServerConnected() {
		return serverConnected;
	}

	/**
	 * @param serverConnected the serverConnected to set
	 */
	public void setServerConnected(String serverConnected) {
		this.serverConnected = serverConnected;
	}

	/**
	 * @return the fiddlerBeginRequest
	 */
	public String getFiddlerBeginRequest() {
		return fiddlerBeginRequest;
	}

	/**
	 * @param fiddlerBeginRequest the fiddlerBeginRequest to set
	 */
	public void setFiddlerBeginRequest(String fiddlerBeginRequest) {
		this.fiddlerBeginRequest = fiddlerBeginRequest;
	}

	/**
	 * @return the serverGotRequest
	 */
	public String getServerGotRequest() {
		return serverGotRequest;
	}

	/**
	 * @param serverGotRequest the serverGotRequest to set
	 */
	public void setServerGotRequest(String serverGotRequest) {
		this.serverGotRequest = serverGotRequest;
	}

	/**
	 * @return the serverBeginResponse
	 */
	public String getServerBeginResponse() {
		return serverBeginResponse;
	}

	/**
	 * @param serverBeginResponse the serverBeginResponse to set
	 */
	public void setServerBeginResponse(String serverBeginResponse) {
		this.serverBeginResponse = serverBeginResponse;
	}

	/**
	 * @return the serverDoneResponse
	 */
	public String getServerDoneResponse() {
		return serverDoneResponse;
	}

	/**
	 * @param serverDoneResponse the serverDoneResponse to set
	 */
	public void setServerDoneResponse(String serverDoneResponse) {
		this.serverDoneResponse = serverDoneResponse;
	}

	/**
	 * @return the clientBeginResponse
	 */
	public String getClientBeginResponse() {
		return clientBeginResponse;
	}

	/**
	 * @param clientBeginResponse the clientBeginResponse to set
	 */
	public void setClientBeginResponse(String clientBeginResponse) {
		this.clientBeginResponse = clientBeginResponse;
	}

	/**
	 * @return the clientDoneResponse
	 */
	public String getClientDoneResponse() {
		return clientDoneResponse;
	}

	/**
	 * @param clientDoneResponse the clientDoneResponse to set
	 */
	public void setClientDoneResponse(String clientDoneResponse) {
		this.clientDoneResponse = clientDoneResponse;
	}

	/**
	 * @return the gatewayTime
	 */
	public long getGatewayTime() {
		return gatewayTime;
	}

	/**
	 * @param gatewayTime the gatewayTime to set
	 */
	public void setGatewayTime(long gatewayTime) {
		this.gatewayTime = gatewayTime;
	}

	/**
	 * @return the dnsTime
	 */
	public long getDnsTime() {
		return dnsTime;
	}

	/**
	 * @param dnsTime the dnsTime to set
	 */
	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	/**
	 * @return the tcpConnectTime
	 */
	public long getTcpConnectTime() {
		return tcpConnectTime;
	}

	/**
	 * @param tcpConnectTime the tcpConnectTime to set
	 */
	public void setTcpConnectTime(long tcpConnectTime) {
		this.tcpConnectTime = tcpConnectTime;
	}

	/**
	 * @return the httpsHandshakeTime
	 */
	public long getHttpsHandshakeTime() {
		return httpsHandshakeTime;
	}

	/**
	 * @param httpsHandshakeTime the httpsHandshakeTime to set
	 */
	public void setHttpsHandshakeTime(long httpsHandshakeTime) {
		this.httpsHandshakeTime = httpsHandshakeTime;
	}
	
    @Override
    public String toString() {
        return "clientConnected = " + clientConnected;
    }

}
