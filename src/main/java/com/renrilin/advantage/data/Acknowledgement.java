/*
 * Carries a reply to a named request, whether it succeeded and why, as Gson-mapped JSON fields.
 */
package com.renrilin.advantage.data;

public class Acknowledgement {
	
	@com.google.gson.annotations.SerializedName("ack")
    public boolean ack;
	@com.google.gson.annotations.SerializedName("reason")
    public String reason;
	@com.google.gson.annotations.SerializedName("request")
    public String request;
	/**
	 * Parameter order differs from field order.
	 */
	public Acknowledgement(String request, String reason, boolean ack){
		this.ack = ack;
		this.reason = reason;
		this.request = request;
		
	}
}
