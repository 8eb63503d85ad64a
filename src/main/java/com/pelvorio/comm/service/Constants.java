package com.pelvorio.comm.service;

/**
 * Action name strings shared by callers; note that ACTION_SHOW_MESSAGES holds "show_status", so
 * its value does not match its name.
 */
public class Constants {
	public static final String ACTION_START = "start";
	public static final String ACTION_RECONNECT = "reconnect";
	public static final String ACTION_SHOW_MESSAGES = "show_status";
	public static final String ACTION_APP_UPGRADE = "app_upgrade";
	public static final String ACTION_NEW_MESSAGE = "new_message";
	public static final String ACTION_REFRESH_MESSAGE = "refresh_message";
}
