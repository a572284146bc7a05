package msg.client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the message server. It connects over TCP to the host and port given by the system
 * properties se.evsavia.cs.msg.host (default localhost) and se.evsavia.cs.msg.port (default 4747),
 * and talks in lines of UTF-8 text.
 * <p>
 * Client to server:
 * <pre>
 * LOGIN username
 * TOPIC title                     creates a topic
 * SELECT topicId                  replays the topic's messages, then sends its new ones as TEXT
 * POST text                       posts into the selected topic
 * </pre>
 * Server to client:
 * <pre>
 * TOPIC topicId username title    a topic started by username; topics come in ID order from 0
 * TEXT topicId index username text
 * COUNT topicId count             the message count of a topic that is not selected
 * </pre>
 * The on... methods are called from the client's reader thread.
 */
public abstract class AbstractClient {
	
	/** Default server port. */
	private static final int DEFAULT_PORT = 4747;
	
	/** The username of this client. */
	public final String username;
	
	/** Connection to the server, set in start() and used from the caller's and reader threads. */
	private volatile Socket socket;
	/**
	 * Set only after the socket connects, so the send methods need a successful start() first.
	 */
	private volatile PrintWriter out;
	
	/**
	 * Constructor.
	 * 
	 * @param username the username of this client (without spaces)
	 */
	public AbstractClient(String username) {
		this.username = username;
	}
	
	/**
	 * Connects to the server, logs in and starts the reader thread. If the connection fails,
	 * onDisconnected is called.
	 */
	public void start() {
		String host = System.getProperty("se.evsavia.cs.msg.host", "localhost");
		int port = Integer.getInteger("se.evsavia.cs.msg.port", DEFAULT_PORT);
		BufferedReader in;
		try {
			socket = new Socket(host, port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush sends each line as soon as println returns; without it, commands would
			// wait in the writer's buffer.
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}
		catch (IOException e) {
			onDisconnected(e);
			return;
		}
		// The login goes out before the reader thread starts.
		send("LOGIN " + username);
		Thread reader = new Thread(() -> read(in), "message client reader");
		// As a daemon, the reader does not keep the program running on its own.
		reader.setDaemon(true);
		reader.start();
	}
	
	/**
	 * Creates a new topic.
	 * 
	 * @param title the title of the topic
	 */
	public void createTopic(String title) {
		send("TOPIC " + title);
	}
	
	/**
	 * Selects a topic: the server replays its messages and then sends its new ones.
	 * 
	 * @param topicId the ID of the topic
	 */
	public void selectTopic(int topicId) {
		send("SELECT " + topicId);
	}
	
	/**
	 * Posts a message into the selected topic.
	 * 
	 * @param text the message text
	 */
	public void postMessage(String text) {
		send("POST " + text);
	}
	
	/**
	 * Called when a topic has been created.
	 * 
	 * @param topicId	the ID of the topic
	 * @param title		the title of the topic
	 * @param summary	the summary of the topic
	 */
	protected abstract void onNewTopic(int topicId, String title, String summary);
	
	/**
	 * Called for each message of the selected topic.
	 * 
	 * @param topicId		the ID of the topic
	 * @param messageIndex	the index of the message in the topic, from 0
	 * @param username		the author of the message
	 * @param text			the message text
	 */
	protected abstract void onNewMessageText(int topicId, int messageIndex, String username, String text);
	
	/**
	 * Called when a topic that is not selected has a new message count.
	 * 
	 * @param topicId	the ID of the topic
	 * @param count		the number of messages in the topic
	 */
	protected abstract void onNewMessageCount(int topicId, int count);
	
	/**
	 * Called when the connection to the server is lost. Closes the connection and ends the program.
	 * 
	 * @param e the cause
	 */
	protected void onDisconnected(Throwable e) {
		try {
			// The socket is still null when connecting failed in start().
			if (socket != null)
				socket.close();
		}
		catch (IOException e1) {}
		// The program always ends here with status 1, whatever the cause, unless a subclass
		// overrides this method.
		System.exit(1);
	}
	
	/**
	 * Sends a line to the server.
	 */
	private void send(String line) {
		out.println(line);
	}
	
	/**
	 * Reads the server's lines and calls the on... methods, until the connection ends.
	 */
	private void read(BufferedReader in) {
		Throwable cause;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// A limit of 5 keeps the spaces in a TEXT message's text, which is part[4].
				String[] part = line.split(" ", 5);
				switch (part[0]) {
					// The title is split again with limit 4 because it may contain spaces. For
					// "TOPIC 2 ann Big news today" the title is "Big news today". The summary is
					// built here from the username.
					case "TOPIC" -> onNewTopic(Integer.parseInt(part[1]), line.split(" ", 4)[3], "Started by " + part[2]);
					case "TEXT" -> onNewMessageText(Integer.parseInt(part[1]), Integer.parseInt(part[2]), part[3], part[4]);
					case "COUNT" -> onNewMessageCount(Integer.parseInt(part[1]), Integer.parseInt(part[2]));
					// The catch below turns an unknown line into a disconnect.
					default -> throw new IOException("Unknown line from server: " + line);
				}
			}
			cause = new EOFException("Connection closed by the server");
		}
		catch (Exception e) {
			cause = e;
		}
		onDisconnected(cause);
	}
}
