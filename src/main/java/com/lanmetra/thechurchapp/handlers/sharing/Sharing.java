package com.lanmetra.thechurchapp.handlers.sharing;

import com.google.gson.annotations.Expose;

import java.net.URL;

/**
 * What a SharingView offers: a tweet (text and url), an email and a buy page. Each button shows
 * only when its value is set.
 */
public class Sharing {
	@Expose public String tweetText;
	@Expose public URL tweetUrl;
	@Expose public String emailAddress;
	@Expose public String emailSubject;
	@Expose public String emailBody;
	@Expose public String buyUrl;
}
