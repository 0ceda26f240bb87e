/*
 * Fetches catalogue pages, cover images, prelisten fragments and prices over plain HTTP. Every
 * call reads the whole reply into memory through readBody, which returns a body only for 200 OK,
 * so callers tell success from refusal by null. request() is the only call that starts its own
 * thread. It parses the body with Parser and hands the result to the main thread through one
 * shared Handler. The other calls block, so callers must keep them off the main thread.
 */
package ms.app.communication;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ms.app.data.Parser;

/**
 * HTTP access to the catalogue, covers, prelisten fragments and prices. Only request() starts a
 * thread of its own; the other calls block and are made from the screens' worker threads.
 */
public class HttpAccessor
{
	/**
	 * Bound to the main looper, so every Runnable posted here runs on the UI thread, whichever
	 * thread posts it.
	 */
	private static final Handler mainThread = new Handler(Looper.getMainLooper());

	/**
	 * The search text as the catalogue compares it: "кино" gives "КИНО".
	 */
	public static String toUpcase(String text)
	{
		return text.toUpperCase();
	}

	/**
	 * Makes text fit for a URL's query, as UTF-8: "AB C" gives "AB+C".
	 */
	public static String encodeURI(String text) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Fetches request.url on a new thread and parses the body into request.data, a
	 * Vector<MediaData>, for onDataReceive on the main thread. A failed connection calls onRetry,
	 * a reply other than 200 OK calls onConnectionFailed with its message, both on the fetching
	 * thread. Nothing is called once the receiver is not alive.
	 */
	public static void request(final IDataReceiver receiver, final RequestData request)
	{
		new Thread()
		{
			public void run()
			{
				HttpURLConnection conn;
				byte[] body;
				try
				{
					conn = (HttpURLConnection) request.url.openConnection();
					body = readBody(conn);
				}
				catch(IOException ex)
				{
					// An exception while connecting or reading ends the thread after at most one
					// onRetry; any retry loop belongs to the receiver.
					if(receiver.isAlive())
						receiver.onRetry();
					return;
				}
				// Checked again after the network wait, because the screen may have closed while
				// the body was loading.
				if(!receiver.isAlive())
					return;
				if(body == null)
				{
					// Header field 0 of an HttpURLConnection is the status line, e.g. "HTTP/1.1
					// 404 Not Found", which is passed on as the failure message.
					receiver.onConnectionFailed(conn.getHeaderField(0));
					return;
				}
				Parser parser = new Parser();
				// Called on the fetching thread before parsing, so the receiver can reach the
				// parser before parse() returns.
				receiver.onConnected(parser);
				// The result is stored in request.data before the post below, so onDataReceive
				// sees it in the same request object.
				request.data = parser.parse(new BufferedInputStream(new ByteArrayInputStream(body)));
				// Delivered on the main thread, where a list may add the rows to its adapter and
				// tell the list view in one step.
				mainThread.post(new Runnable()
				{
					public void run()
					{
						if(receiver.isAlive())
							receiver.onDataReceive(request);
					}
				});
			}
		}.start();
	}

	public static CoverAccessor getCoverAccessor(RequestData request)
	{
		return new CoverAccessor(request);
	}

	public static class CoverAccessor
	{
		private RequestData request;

		CoverAccessor(RequestData request)
		{
			this.request = request;
		}

		/**
		 * Returns the request with the decoded image in data, or null there when there is none.
		 */
		public RequestData getCover()
		{
			// Cleared first, so a request object that is used again never returns an earlier image
			// when this fetch fails.
			request.data = null;
			try
			{
				byte[] body = readBody((HttpURLConnection) request.url.openConnection());
				if(body != null)
					request.data = BitmapFactory.decodeByteArray(body, 0, body.length);
			}
			catch(IOException ex)
			{
			}
			return request;
		}
	}

	/**
	 * Saves the fragment into the private file "modp_p". Returns "" on success, else the reason.
	 */
	public static String getTrackPrelisten(URL url, Context context)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			byte[] body = readBody(conn);
			if(body == null)
				return conn.getHeaderField(0);
			// MODE_PRIVATE replaces any earlier fragment, so only the last track fetched is kept
			// in "modp_p".
			FileOutputStream fos = context.openFileOutput("modp_p", Context.MODE_PRIVATE);
			fos.write(body);
			fos.close();
			return "";
		}
		catch(IOException ex)
		{
			// The exception text is never empty, so callers can keep testing for "" as success.
			return ex.toString();
		}
	}

	/**
	 * The reply's text, or null on any failure.
	 */
	public static String getPrice(URL url)
	{
		try
		{
			byte[] body = readBody((HttpURLConnection) url.openConnection());
			// The price is the whole reply body decoded as UTF-8, e.g. the bytes of "29.9" give
			// "29.9".
			return body == null ? null : new String(body, "UTF-8");
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	/**
	 * The whole body of a 200 OK reply, or null for any other reply.
	 */
	private static byte[] readBody(HttpURLConnection conn) throws IOException
	{
		// The status is checked before the stream is opened; a refused reply is read no further.
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		InputStream is = conn.getInputStream();
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the stream.
			while((len = is.read(buf, 0, buf.length)) != -1)
				body.write(buf, 0, len);
			return body.toByteArray();
		}
		finally
		{
			// Closed in finally, so a read that fails midway still releases the connection's
			// stream.
			is.close();
		}
	}
}
