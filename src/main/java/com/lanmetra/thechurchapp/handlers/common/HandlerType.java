/*
 * Enumerates handler kinds, from in-app screens such as Table and Reader to outside actions such
 * as Email, Phone and ExternalBrowser.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum HandlerType {
	//@formatter:off
	Undefined, AuthBrowser, AuthLogin, Structure, SubTabs, Table, Grid, Reader, CarouselTable,
	MediaDetail, EventDetail, PlayAudio, PlayVideo, StreamVideo, 
	MoreInfo, InternalBrowser, ExternalBrowser, RSSList, PDF, Share,
	Bible, AppDetail, Locations, Authentication, sPub, Email, Phone, Home, Inbox, InboxDetail, Settings, NoHandler;
	//@formatter:on
}
