/*
 * A Google API JSON client fixed to the drive/v2/ service path. Its Builder reads the root URL
 * from a system property when the Builder is made, then hands itself to the client's constructor
 * in build.
 */
package com.valdevel.collaboration.server;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
 * Client of Drive's realtime API (drive/v2/), the base of DriveRealtimeRequest. Its root URL is
 * Google's unless the system property drive.rootUrl names another.
 */
public class DriveRealtime extends AbstractGoogleJsonClient {

	public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";
	public static final String DEFAULT_SERVICE_PATH = "drive/v2/";

	/**
	 * This constructor is package-private, so code outside the package gets clients only through
	 * Builder.build.
	 */
	DriveRealtime(Builder builder) {
		super(builder);
	}

	public static final class Builder extends AbstractGoogleJsonClient.Builder {

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
			// The property is read each time a Builder is made, so a change to it affects only
			// clients built afterwards.
			super(transport, jsonFactory, System.getProperty("drive.rootUrl", DEFAULT_ROOT_URL), DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
		}

		@Override
		public Builder setApplicationName(String applicationName) {
			// This override exists only to narrow the return type, so chained calls keep this
			// Builder and can end in build.
			return (Builder) super.setApplicationName(applicationName);
		}

		@Override
		public DriveRealtime build() {
			return new DriveRealtime(this);
		}
	}
}
