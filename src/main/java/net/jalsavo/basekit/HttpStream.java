/*
 * Opens a GET request for a Uri and returns the response body as a stream; request headers must be
 * added with setHeaderField before the request is opened. Before openStream stores a connection,
 * header lookups read the locally set request headers; after that they read the response.
 * openStream returns null on an IOException.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class HttpStream extends ReadStream
{
    private Uri url;
    private HashMap<String,String> headers;
    private HttpURLConnection connection;

    public HttpStream(Uri url)
    {
        this.url = url;
        this.headers = new HashMap<>();
    }

    public String getHeaderField(String name)
    {
        URLConnection connection = this.connection;
        // Before a connection exists this returns a request header set here, not a response
        // header.
        if (connection != null) {
            return connection.getHeaderField(name);
        }
        return this.headers.get(name);
    }

    @Override
    public InputStream openStream()
    {
        try {
            HttpURLConnection connection = null;
            String url = this.url.toString();
            String auth = this.url.getUserInfo();

            //  Remove 'auth' from the URL
            if (auth != null) {
                // User info and its '@' are removed from the URL text, so user:pass@ no longer
                // appears before the host; String.replace removes every occurrence.
                url = this.url.toString().replace(auth.concat("@"), "");
            }

            URL urlObject = new URL(url);
            connection = (HttpURLConnection)urlObject.openConnection();
            connection.setRequestMethod("GET");
            // Only the connect timeout is set, at 10 seconds; reads keep the connection's default
            // timeout.
            connection.setConnectTimeout(10 * 1000);
            connection.setDoInput(true);
            // Headers are copied once at this point, so setHeaderField calls made later do not
            // reach this connection.
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                connection.setRequestProperty(name, value);
            }
            // The connection is stored before getInputStream, so its response headers can still be
            // read when that call throws and null is returned.
            this.connection = connection;
            return connection.getInputStream();
        }
        catch (IOException e) {
            return null;
        }
    }

    public void setHeaderField(String name, String value)
    {
        this.headers.put(name, value);
    }
}
