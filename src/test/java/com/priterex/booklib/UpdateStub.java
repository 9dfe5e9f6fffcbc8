package com.priterex.booklib;

import java.io.IOException;

/** Starts the update server stand-in (stubs/) and points the app's HTTP requests at it. */
class UpdateStub {
	static stubs.UpdateServer start() throws IOException {
		stubs.UpdateServer server = new stubs.UpdateServer(0);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}
}
