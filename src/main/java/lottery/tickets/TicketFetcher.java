/*
 * Makes one blocking GET, reads the whole body into memory and parses it as JSON, turning every
 * failure into null. Because it blocks on the network, Android forbids calling it on the main
 * thread.
 */
package lottery.tickets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches one answer of the results service. The service answers a JSON object behind a short
 * prefix such as "busqueda=", so the object is parsed from the first '{'.
 */
public class TicketFetcher {

    /**
     * Returns the object, or null when the service can't be reached, answers other than 200 or
     * answers something that is not a JSON object.
     */
    public JSONObject fetchJson(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; a 404 from the service ends here with null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever the response headers say.
            String text = body.toString("UTF-8");
            // With no '{' in the body, indexOf gives -1 and substring throws, which the catch
            // turns into null. For "busqueda={...}" parsing starts at the brace.
            return new JSONObject(text.substring(text.indexOf('{')));
        } catch (Exception e) {
            // Network, status-free parse and index errors all end as null, so callers can't tell
            // them apart.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, the early null return included.
                connection.disconnect();
            }
        }
    }
}
