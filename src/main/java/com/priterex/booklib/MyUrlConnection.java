/*
 * Opens a URL through its own protocol handler and returns the response stream, optionally
 * bounding both connecting and reading to ten seconds each.
 */
package com.priterex.booklib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MyUrlConnection extends URLConnection {
    public MyUrlConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
    }

    public static InputStream getStream(URL Url, boolean SetTimeOut)  throws Exception
    {
        URLConnection con = Url.openConnection();

        if ( SetTimeOut )
        {
            con.setConnectTimeout( 10000);
            con.setReadTimeout( 10000 );
        }

        return con.getInputStream();
    }
}
