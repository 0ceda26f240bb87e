/*
 * Holds a request's URL and a result object, which is null until assigned.
 */
package ms.app.communication;

import java.net.URL;

public class RequestData {
	public URL url = null;
	public Object data = null;
	
	public RequestData(URL url) {
		this.url = url;
	}
}
