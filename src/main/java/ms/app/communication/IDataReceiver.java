/*
 * Callbacks for connection, received RequestData, failure messages and retries, plus an isAlive
 * check.
 */
package ms.app.communication;

import ms.app.data.Parser;

public interface IDataReceiver {
	public boolean isAlive();
	public void onConnected(Parser parser);
	public void onDataReceive(RequestData data);
	public void onConnectionFailed(String msg);
	public void onRetry();
}
