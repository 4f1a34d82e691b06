/*
 * Shared constants for the network layer: the timeout that LocationMonitorService sets on its HTTP
 * client, server addresses, HTTP status codes and two string keys.
 */
package com.calbeto.qahwa.api;

import java.util.concurrent.TimeUnit;

public final class ApiHelper {

	/**
	 * Together with TIME_OUT_UNIT this gives thirty seconds, used for the connect, read and write
	 * timeouts alike.
	 */
	public static final long   TIME_OUT      = 30;
	public static final TimeUnit TIME_OUT_UNIT = TimeUnit.SECONDS;

	// PRODUCTION SERVER
	public static final String API_SERVER_NAME = "https://api.sample-roastery.example/";
	public static final String SERVER_IMG_URL = "http://sample-roastery.example/";


	public static class StatusCodes {
		public static final int SUCCESS_OK = 200;
		public static final int SUCCESS_NO_CONTENT = 204;
		public static final int ERROR_NOT_ACCEPTABLE = 406;
		public static final int ERROR_BAD_REQUEST = 400;
	}

	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	/**
	 * Retrofit base URL: a JVM system property named qahwa.server overrides it, otherwise
	 * API_SERVER_NAME is used.
	 */
	public static final String SERVER_URL = System.getProperty("qahwa.server", API_SERVER_NAME);
}
