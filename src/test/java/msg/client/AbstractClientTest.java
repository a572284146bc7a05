/*
 * Starts the stub message server as a child JVM before each test and stops it after. The server's
 * port, the last word of its first output line, goes into a system property before any client is
 * built. Recorder subclasses AbstractClient, starts it in its constructor, and turns each callback
 * into a short string in a blocking queue. expect takes those strings in order and waits up to 30
 * s for each, so every test asserts an exact sequence of events across one or two clients. The
 * tests cover topic creation, replay on select, message counts for other topics, and disconnection
 * when a connection is lost or refused.
 */
package msg.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Clients against the stub server in stubs/, run as its own process on a free port.
 */
class AbstractClientTest {
	
	private Process server;
	
	@BeforeEach
	void startServer() throws Exception {
		// Runs the stub source file with the same JVM that runs the tests. The argument 0 asks for
		// a free port, and the child's standard error goes to the test's output.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/msg/MessageServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line; the text after the last space is taken as
		// the port.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("se.evsavia.cs.msg.port", line.substring(line.lastIndexOf(' ') + 1));
	}
	
	@AfterEach
	void stopServer() throws Exception {
		// Waiting for the process to exit makes sure one test's server is gone before the next
		// test starts its own.
		server.destroy();
		server.waitFor();
	}
	
	@Test
	void topicsComeInOrderSelectReplaysAndOtherTopicsGetCounts() throws Exception {
		Recorder alice = new Recorder("alice");
		alice.createTopic("First topic");
		alice.createTopic("Second");
		// Topics come back in creation order with ids 0 and 1, each summary naming its starter.
		alice.expect("topic 0 First topic (Started by alice)", "topic 1 Second (Started by alice)");
		alice.selectTopic(0);
		alice.postMessage("hello there");
		// A post is echoed to its own author, with message index 0 in topic 0.
		alice.expect("text 0 0 alice hello there");
		
		Recorder bob = new Recorder("bob");
		// A client that joins later gets each existing topic followed by its message count.
		bob.expect("topic 0 First topic (Started by alice)", "count 0 1", "topic 1 Second (Started by alice)", "count 1 0");
		bob.selectTopic(0);
		bob.expect("text 0 0 alice hello there");
		alice.selectTopic(1);
		alice.postMessage("news");
		alice.expect("text 1 0 alice news");
		// bob has topic 0 selected, so a post in topic 1 reaches him only as a new count, not as
		// text.
		bob.expect("count 1 1");
	}
	
	@Test
	void secondClientsPostReachesFirst() throws Exception {
		Recorder alice = new Recorder("alice");
		alice.createTopic("Chat");
		alice.expect("topic 0 Chat (Started by alice)");
		alice.selectTopic(0);
		alice.postMessage("hello");
		alice.expect("text 0 0 alice hello");
		
		Recorder bob = new Recorder("bob");
		bob.expect("topic 0 Chat (Started by alice)", "count 0 1");
		bob.selectTopic(0);
		bob.postMessage("hi alice");
		// Selecting replays alice's earlier message before bob's own post arrives with index 1.
		bob.expect("text 0 0 alice hello", "text 0 1 bob hi alice");
		alice.expect("text 0 1 bob hi alice");
	}
	
	@Test
	void lostOrRefusedConnectionCallsOnDisconnected() throws Exception {
		Recorder alice = new Recorder("alice");
		alice.createTopic("Chat");
		alice.expect("topic 0 Chat (Started by alice)");
		// Kills the server while alice is connected; her client must report the disconnection.
		stopServer();
		alice.expect("disconnected");
		
		// Binds a free port and closes the socket at once, leaving a port with no listener, so
		// bob's connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("se.evsavia.cs.msg.port", String.valueOf(closed.getLocalPort()));
		}
		new Recorder("bob").expect("disconnected");
	}
	
	/** A started client that records its callbacks. */
	private static class Recorder extends AbstractClient {
		
		/**
		 * A blocking queue lets the test thread wait for events that the client's callbacks add.
		 */
		private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		
		Recorder(String username) {
			super(username);
			// The client starts in the constructor, so callbacks can arrive as soon as the
			// Recorder exists.
			start();
		}
		
		/**
		 * poll gives null after 30 s, so a missing event fails assertEquals instead of hanging.
		 * Events beyond those expected stay queued for the next call.
		 */
		void expect(String... expected) throws InterruptedException {
			for (String event : expected)
				assertEquals(event, events.poll(30, SECONDS));
		}
		
		@Override
		protected void onNewTopic(int topicId, String title, String summary) {
			events.add("topic " + topicId + " " + title + " (" + summary + ")");
		}
		
		@Override
		protected void onNewMessageText(int topicId, int messageIndex, String username, String text) {
			events.add("text " + topicId + " " + messageIndex + " " + username + " " + text);
		}
		
		@Override
		protected void onNewMessageCount(int topicId, int count) {
			events.add("count " + topicId + " " + count);
		}
		
		@Override
		protected void onDisconnected(Throwable e) {
			events.add("disconnected");
		}
	}
}
