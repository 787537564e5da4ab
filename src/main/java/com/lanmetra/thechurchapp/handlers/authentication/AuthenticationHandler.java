/*
 * Holds the settings of an authentication screen: the auth service URL, the handler to go to after
 * sign-in, and an optional banner image with its own click target. getFragment creates one
 * AuthenticationFragment bound to this handler on first use and returns that same fragment on
 * later calls. The two target getters store nothing; each call passes the stored type or name and
 * URL to the inherited CreateHandler.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AuthenticationHandler extends NavigationHandler{
	private String authServiceURL;
	private String handlerURL;
	private String authHandlerName;
	private String bannerImageURL;
	private String bannerHandlerType;
	private String bannerHandlerURL;
	protected HandlerFragment fragment = null;
	
	public AuthenticationHandler(){
		super();
		type = HandlerType.Authentication;
	}

	@Override
	public Parser getParser() {
		return new AuthenticationParser();
	}
	
	@Override
	public HandlerFragment getFragment() {
		if(fragment == null){
			fragment = new AuthenticationFragment(this);
		}
		return fragment;
	}
	
	public String getHandlerURL(){
		return handlerURL;
	}
	public void setHandlerURL(String handlerURL){
		this.handlerURL = handlerURL;
	}
	
	public String getAuthServiceURL(){
		return authServiceURL;
	}
	public void setAuthServiceURL(String authServiceURL){
		this.authServiceURL = authServiceURL;
	}
	
	public void setAuthHandlerName(String handler){
		this.authHandlerName = handler;
	}
	public String getAuthHandlerName(){
		return this.authHandlerName;
	}
	
	public String getBannerImageURL(){
		return this.bannerImageURL;
	}
	public void setBannerImageURL(String bannerImageURL){
		this.bannerImageURL = bannerImageURL;
	}
	
	public void setBannerHandlerType(String type){
		this.bannerHandlerType = type;
	}
	public NavigationHandler getBannerHandler(){
		return CreateHandler(bannerHandlerType, bannerHandlerURL);
	}
	
	public void setBannerHandlerURL(String handlerURL){
		this.bannerHandlerURL = handlerURL;
	}
	
	/**
	 * A null or empty URL means there is no banner; any other string counts as one, even one made
	 * only of spaces.
	 */
	public boolean hasBannerImage(){
		return bannerImageURL != null && !bannerImageURL.equals("");
	}
	
	public NavigationHandler getAuthenticationSuccessHandler(){
		return CreateHandler(authHandlerName, this.handlerURL);
	}
}
