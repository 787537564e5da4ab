/*
 * Plain holder for one parsed authentication reply; status stays null until the parser sets it,
 * and a link name passed in is discarded.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

public class AuthenticationResult {
	
	private AuthenticationStatus status;
	private String link;
	private String message;
	
	public AuthenticationResult() {
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public void setStatus(AuthenticationStatus status) {
		this.status = status;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public void setLinkName(String linkName) {
		//not handling this for the moment
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
