/*
 * Message server for the messaging client (msg.client.swing.MessagingClient): a small working
 * replacement that keeps its topics and messages in memory and serves many clients at once.
 * A single-file Java program, started from the repository root as
 *
 *     java stubs/msg/MessageServer.java [port]
 *
 * It listens on localhost, on the given port (default 4747; 0 picks a free one), and prints
 * "Message server listening on port N" when ready. The line protocol is described in
 * msg.client.AbstractClient.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageServer {

    /** A topic: its title, who started it, and its messages. */
    private record Topic(String title, String username, List<Post> messages) {}

    /** A message: its author and text. */
    private record Post(String username, String text) {}

    /** A logged-in client: its username, its output, and its selected topic (-1 if none). */
    private static class Connection {
        final String username;
        final PrintWriter out;
        int selected = -1;

        Connection(String username, PrintWriter out) {
            this.username = username;
            this.out = out;
        }
    }

    /* All state is guarded by this server's lock; every line is sent while holding it, so each
       client gets the lines in the order the changes happened. */
    private final List<Topic> topics = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4747;
        MessageServer server = new MessageServer();
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Message server listening on port " + serverSocket.getLocalPort());
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> server.serve(socket)).start();
            }
        }
    }

    /** Serves one client until it disconnects. */
    private void serve(Socket socket) {
        Connection connection = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line = in.readLine();
            if (line == null || !line.startsWith("LOGIN "))
                return;
            connection = new Connection(line.substring("LOGIN ".length()), out);
            login(connection);
            while ((line = in.readLine()) != null) {
                String[] part = line.split(" ", 2);
                String argument = part.length > 1 ? part[1] : "";
                switch (part[0]) {
                    case "TOPIC" -> createTopic(connection, argument);
                    case "SELECT" -> select(connection, Integer.parseInt(argument));
                    case "POST" -> post(connection, argument);
                    default -> throw new IOException("Unknown line from client: " + line);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println((connection != null ? connection.username : "client") + ": " + e);
        } finally {
            synchronized (this) {
                connections.remove(connection);
            }
        }
    }

    /** Sends the client all topics and their counts, then includes it in what follows. */
    private synchronized void login(Connection connection) {
        for (int id = 0; id < topics.size(); id++) {
            Topic topic = topics.get(id);
            connection.out.println("TOPIC " + id + " " + topic.username() + " " + topic.title());
            connection.out.println("COUNT " + id + " " + topic.messages().size());
        }
        connections.add(connection);
    }

    private synchronized void createTopic(Connection connection, String title) {
        topics.add(new Topic(title, connection.username, new ArrayList<>()));
        for (Connection c : connections)
            c.out.println("TOPIC " + (topics.size() - 1) + " " + connection.username + " " + title);
    }

    /** Selects a topic for the client and replays its messages. */
    private synchronized void select(Connection connection, int id) {
        List<Post> messages = topics.get(id).messages();
        connection.selected = id;
        for (int index = 0; index < messages.size(); index++)
            connection.out.println("TEXT " + id + " " + index + " " + messages.get(index).username() + " " + messages.get(index).text());
    }

    /** Adds a message to the client's selected topic: text to those that show it, a count to the rest. */
    private synchronized void post(Connection connection, String text) {
        int id = connection.selected;
        List<Post> messages = topics.get(id).messages();
        messages.add(new Post(connection.username, text));
        int index = messages.size() - 1;
        for (Connection c : connections) {
            if (c.selected == id)
                c.out.println("TEXT " + id + " " + index + " " + connection.username + " " + text);
            else
                c.out.println("COUNT " + id + " " + messages.size());
        }
    }
}
