package com.elrador.sync;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * Connection to the server's push mechanism which will send us messages to come
 * grab information. Runs on its own and retries on failures.
 */
public class PushHandler implements Runnable
{
	/**
	 * Messages in both directions end with a zero character, not a carriage return. writeData
	 * appends it and readFromSocketChannel splits on it.
	 */
	private static final char CR = 0;
	public static final String TAG = PushHandler.class.getSimpleName();

	// 1 min
	private static final int HEARTBEAT_FREQUENCY = 1 * 60 * 1000;

	// (r^2)*(2sec + 5sec)
	private static final long MIN_TIME_TO_SLEEP = 2 * 1000L;
	private static final long MIN_BACKOFF = 5 * 1000L;

	// 5 min
	private static final long MAX_BACKOFF = 5 * 60 * 1000L;

	// 5s
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	
	private static PushHandler handler;
	private volatile boolean isRunning = false;
	private SocketChannel socketChannel = null;
	private Selector selector;
	private String secretKey = "";
	private String host = "";
	private int port = 0;
	private volatile Thread pushThread;
	private boolean connected = false;
	// set to now on connect so we don't send a heart beat
	// immediately after sending a subscribe
	private long lastHeartBeat;

	private Queue<ByteBuffer> writeQueue = new LinkedList<ByteBuffer>();
	private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

	/**
	 * Singleton constructor.
	 */
	private PushHandler() {
	}
	
	public static PushHandler getHandler() {
		if( handler == null ) {
			handler = new PushHandler();
		}
		return handler;
	}
	
	/**
	 * Stops this listener thread.
	 * 
	 * NOTE: this call will exit without necessarily blocking until the thread has 
	 * terminated.
	 */
	public synchronized void shutdown() {
		try {
			// Clearing the flag ends both loops in run. The join waits at most 500 ms, so the
			// thread may still be closing its socket when this returns.
			isRunning = false;
			if( pushThread != null ) {
				pushThread.interrupt();
				//	Waits briefly for the thread to terminate
				pushThread.join(500L);
			}
			pushThread = null;
		} catch (Exception ex) {
			Log.e(TAG, "Cannot join push thread.", ex);
		}
	}

	/**
	 * Starts the PushHandler thread and initializes it. If the thread was already
	 * started, does nothing.
	 */
	public synchronized void startup() {
		// The flag is set before the thread starts, so a repeated call made before the thread runs
		// starts nothing.
		if( !isRunning ) {
			isRunning = true;
			pushThread = new Thread(this, TAG);
			pushThread.setDaemon(true);
			pushThread.start();
		}
	}
	
	public void startupAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				startup();
			}
		}).start();
	}

	/**
	 * Listens on the network for our pushes.
	 */
	@Override
	public void run() {
		int numFailures = 0;
		while( isRunning && pushThread == Thread.currentThread() ) {
			try {
				/* 
				 * Attempt to connect -- if the connect fails, it then uses 
				 * a backoff scheme to sleep for random times 
				 * before trying the connect again
				 */
				connected = false;
				// Each pass opens a new channel and selector and subscribes again. Any exception,
				// including a failed connect, falls through to closeSocket and the backoff sleep.
				connectToPushSocket();
				performHandShake();
				// since we just count consecutive failures, reset on success
				numFailures = 0;

				while( isRunning && pushThread == Thread.currentThread() ) {
					final SelectionKey key = socketChannel.keyFor(selector);
					// Interest is write-only while anything is queued, so incoming data is not
					// read until the queue drains.
					if( writeQueue.size() > 0 ) {
						if( key.interestOps() != SelectionKey.OP_WRITE ) {
							key.interestOps(SelectionKey.OP_WRITE);
						}
					} else if( key.interestOps() != SelectionKey.OP_READ ) {
						key.interestOps(SelectionKey.OP_READ);
					}

					//	Wait for an event
					selector.select(CONNECT_TIMEOUT);

					//	Work on selected keys
					for( SelectionKey selectedKey : selector.selectedKeys() ) {
						if( !selectedKey.isValid() ) {
							continue;
						}

						if( selectedKey.isReadable() ) {
							readFromSocketChannel();
						}

						if( selectedKey.isWritable() ) {
							writeToSocketChannel();
						}
					}
					
					/*
					 * setting connected needs to be performed after the 
					 * readFromSocketChannel so the disconnection message is
					 * processed
					 */
					connected = socketChannel.isConnected();
					if(!connected) {
						break;
					}
					
					// Send a heart beat if needed
					sendHeartBeat();
					
					// Limits the loop to about five passes a second. When nothing is ready, select
					// returns after at most CONNECT_TIMEOUT.
					Thread.sleep(200);
				}
			} catch (Exception e) {
				// Counts consecutive failed passes, including an interrupt during the 200 ms
				// sleep. The count is reset only after a handshake is queued.
				numFailures++;
			}
            // this only gets logged if the push connection was established
			if (connected) {
				Log.i(TAG, "Disconnected from push server.");
			}
			closeSocket();
			// isConnected reports false for the whole backoff period.
			connected = false;

			// Wait a certain amount of time before trying to reconnect
			long timeToSleep = (long) (numFailures * numFailures) * (long) (Math.random() * 5000 + MIN_TIME_TO_SLEEP);
			// The sleep is n squared times a random 2000 to 7000 ms. n=0 gives 0, raised to 2 s;
			// n=1 gives 2 to 7 s; n=3 gives 18 to 63 s; n=9 gives 162 to 567 s, capped at 300 s.
			if (timeToSleep > MAX_BACKOFF) {
				timeToSleep = MAX_BACKOFF;
			} else if (timeToSleep < MIN_TIME_TO_SLEEP) {
				timeToSleep = MIN_TIME_TO_SLEEP;
			}
			//	Sleep until the next connection is tried
			try {
				Thread.sleep(timeToSleep);
			} catch (InterruptedException ex) {
				Log.e(TAG, "Sleeping thread was interrupted.", ex);
			}
		} // while isRunning
	}
	
	/**
	 * Returns if the push server is currently connected.
	 */
	public boolean isConnected() {
		return connected;
	}

	private void connectToPushSocket() throws IOException {
		// Host, port and key are read again on every attempt, so a reconnect uses the current
		// values.
		ServerSettings.syncFromServer();
		host = ServerSettings.getPushServerHost();
		port = ServerSettings.getPushServerPort();
		secretKey = ServerSettings.getPushServerSecretKey();

		if( host == null || host.length() == 0 ) {
			throw new RemoteServerException("Improper host information");
		}

		// Port 0 passes this check. InetSocketAddress throws for ports above 65535, and run counts
		// that as a failure.
		if( port < 0 ) {
			throw new RemoteServerException("Improper port information");
		}

		InetSocketAddress inetAdr = new InetSocketAddress(host, port);
		socketChannel = SocketChannel.open();
		// The connect blocks for up to 5 s. The channel is then switched to non-blocking, because
		// register rejects a channel in blocking mode.
		socketChannel.socket().connect(inetAdr, CONNECT_TIMEOUT);
		socketChannel.configureBlocking(false);
		selector = SelectorProvider.provider().openSelector();
		socketChannel.register(selector, SelectionKey.OP_READ);
		Log.i(TAG, "Connected to push server: " + host);
		// Drops partial input and unsent messages from the previous connection so they don't mix
		// with this one.
		readBuffer.reset();
		writeQueue.clear();
		lastHeartBeat = System.currentTimeMillis();
	}

	/**
	 * Only queues the subscribe message. It is sent once run sees the non-empty queue and switches
	 * to write interest.
	 */
	private void performHandShake() {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName()); 
		requestMap.put(Keys.CLIENT_ID.getName(),
			AuthenticationManager.getInstance().getCredentials().getToken());
		requestMap.put(Keys.SECRET_KEY.getName(), secretKey);
		writeData(requestMap);
	}
	
	private void sendHeartBeat() {
		// Sends at most one heartbeat per 60 s, counted from the last heartbeat or the connect.
		if ((System.currentTimeMillis() - lastHeartBeat) >= HEARTBEAT_FREQUENCY) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
			writeData(req);
			lastHeartBeat = System.currentTimeMillis();
		}
	}

	/**
	 * The queue lock lets other threads call this. Each message is the JSON text plus the zero
	 * delimiter, encoded in the platform default charset.
	 */
	public void writeData(Map<String, Object> dataMap) {
		JSONWriter json = new JSONWriter();
		String data = json.write(dataMap);

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(byteOut);
		try {
			writer.write(data);
			writer.write(CR);
			writer.flush();
		} catch (IOException ioe) {
			// Can't write to ByteArrayOutputStream, do nothing
		}
		synchronized (writeQueue) {
			writeQueue.add(ByteBuffer
					.wrap(byteOut.toByteArray()));
		}
	}

	/**
	 * Writes whatever the channel accepts. A partly written buffer stays at the head, so message
	 * bytes keep their order. For example, 100 bytes queued and 60 accepted returns 60.
	 */
	private long writeToSocketChannel() throws IOException {
		long bytesWritten = 0;
		synchronized( writeQueue ) {
			while( !writeQueue.isEmpty() ) {
				ByteBuffer buffer = writeQueue.peek();
				bytesWritten += buffer.remaining();
				socketChannel.write(buffer);
				bytesWritten -= buffer.remaining();
				// Only move onto the next buffer once all of this one is written
				if (buffer.remaining() > 0) {
					break;
				}
				writeQueue.poll();
			}
		}
		return bytesWritten;
	}

	private void readFromSocketChannel() throws IOException {
		// Reads until the channel returns 0; -1 (end of stream) throws so run reconnects. Bytes before a delimiter build
		// up in readBuffer across calls, so a message split over reads is joined.
		final ByteBuffer buffer = ByteBuffer.allocate(4096);
		int bytesRead = 0;

		// The messages are delimited by \0
		while ((bytesRead = socketChannel.read(buffer)) > 0) {
			// Each read starts into a cleared buffer, so rewinding to position 0 and taking
			// bytesRead bytes yields exactly what was just read.
			buffer.rewind();
			for( int i = 0; i < bytesRead; i++ ) {
				final byte b = buffer.get();
				if( b == CR ) {
					readBuffer.flush();
					final Reader reader;
					// Decodes with the platform default charset, the same one writeData encodes
					// with.
					reader = new InputStreamReader(
						new ByteArrayInputStream(readBuffer.toByteArray()));
					final StringBuffer stringBuf = new StringBuffer();
					final char[] cbuf = new char[1024];
					int charsRead;
					while( (charsRead = reader.read(cbuf)) > 0 ) {
						stringBuf.append(cbuf, 0, charsRead);
					}
					final String msg = stringBuf.toString();
					processMessage(msg);
					// processMessage catches everything, so the buffer is always reset after a
					// delimiter.
					readBuffer.reset();
				} else {
					readBuffer.write(b);
				}
			}
			// Make room for the next read from the start of the buffer
			buffer.clear();
		}
		if (bytesRead < 0) {
			throw new IOException("Push server closed the connection.");
		}
	}

	private void closeSocket() {
		try {
			if (socketChannel != null) {
				try {
					if (socketChannel.isConnectionPending()) {
						socketChannel.finishConnect();
					}
				} catch (IOException ioex) {
					// Ignore the finished connection or not
				}
				Log.d(TAG, "Closing push server connection.");
				if (socketChannel.socket() != null) {
					// Closing the channel's socket also closes the channel.
					socketChannel.socket().close();
				}
			}
		} catch (IOException ioex) {
			Log.e(TAG, "Error closing socket.", ioex);
		}
		try {
			if (selector != null) {
				selector.close();
			}
		} catch (IOException ioex) {
			Log.e(TAG, "Error closing selector.", ioex);
		}
	}
	
    private void broadcastMetadataUpdates(String serverId, List<String> categories) {
        final Intent broadcastIntent = new Intent("com.elrador.droid.status.METADATA_CHANGED");
        broadcastIntent.putExtra("com.elrador.local.server.serverId", serverId);
        final ArrayList<String> categoryArrays = new ArrayList<String>();
        categoryArrays.addAll(categories);
        broadcastIntent.putStringArrayListExtra("com.elrador.local.server.serverMetadata",
                categoryArrays);
        ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);
    }

	/**
	 * The body may arrive as a nested JSON string or already as a map. A missing or unknown
	 * command makes valueOf throw. Every failure is logged and only this message is dropped; the
	 * connection stays up.
	 */
	@SuppressWarnings("unchecked")
	private void processMessage(final String msg) {
		try {
			final Map<String, Object> json = APIHelper.getResponseMap(msg);
			Object bodyObject = json.get(Keys.BODY.getName());
			final Map<String, Object> body;
			if (bodyObject instanceof String) {
				body = APIHelper.getResponseMap((String) bodyObject);
			} else {
				body = (Map<String, Object>) bodyObject;
			}
			final String command = APIHelper.getValue(body, Keys.COMMAND.getName(), null);
			final String serverId = APIHelper.getValue(body, Keys.SERVER_ID.getName(), null);

			Log.d(TAG, "Processing Push Command: " + command + ", server_id="
					+ serverId);

			// Check the command against our defined commands
			switch (ServerCommands.valueOf(command.toUpperCase(Locale.ENGLISH))) {
			case PULL:
				// PULL does nothing unless the drive is included.
				if( ServerSettings.includeZumoDrive() ) {
					final Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
					broadcastIntent.putExtra("com.elrador.droid.sync.PushHandler.serverPush", true);
					ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);
					SyncManager.getInstance().syncMetadata(
						ZumoManager.getInstance().getZumoDrive(), FileCategory.values());
				}
				break;
			case LOCAL_SERVER_REFRESH: {
				new LocalServerInfoSyncTask().enqueue();
				break;
			}
			case METADATA_UPDATES: {
				// syncMetadata maps each entry with FileCategory.valueOf, so the names must match
				// the enum constants exactly, including case.
				final List<String> categories = 
					(List<String>) body.get(Keys.CATEGORIES.getName());
                final ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
                SyncManager.getInstance().syncMetadata(server, categories);
                broadcastMetadataUpdates(serverId, categories);
				break;
			}
			case INVALIDATE_PATHS:
				// no action taken
				break;
			default:
				throw (new UnsupportedOperationException("Unknown Push Command: "
					+ command));
			}

			Log.d(TAG, "Finished Processing Push Command: " + command + ", server_id="
					+ serverId);
		} catch (Exception e) {
			Log.e(TAG, "Exception processing a PushHandler message: " + msg, e);
		}
	}

	/**
	 * getName gives the lowercase form sent on the wire. Incoming commands are uppercased with
	 * Locale.ENGLISH, which avoids locale-specific case rules.
	 */
	private enum ServerCommands {
		PULL, LOCAL_SERVER_REFRESH, METADATA_UPDATES, INVALIDATE_PATHS;

		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private enum ClientCommands {
		SUBSCRIBE, HEARTBEAT;

		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private enum Keys {
		COMMAND, CATEGORIES, SERVER_ID, CLIENT_ID, BODY, SECRET_KEY;

		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
}
