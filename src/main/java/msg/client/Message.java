package msg.client;

/**
 * A message in a topic: its author and its text.
 */
public class Message {
	
	/** The author's username. */
	private final String username;
	
	/** The message text. */
	private final String text;
	
	/**
	 * Constructor.
	 * 
	 * @param username	the author's username
	 * @param text		the message text
	 */
	public Message(String username, String text) {
		// Both fields are final, so a message never changes after it is constructed.
		this.username = username;
		this.text = text;
	}
	
	/**
	 * @return the author's username
	 */
	public String getUsername() {
		return username;
	}
	
	/**
	 * @return the message text
	 */
	public String getText() {
		return text;
	}
}
