package msg.client.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import msg.client.AbstractClient;
import msg.client.Message;
import se.evsavia.cs.util.SwingAccess;

/**
 * Swing-implementation of the client.
 */
public class MessagingClient extends JFrame {
	
	/** Padding between GUI components. */
	static final int PADDING = 8;
	
	/** Background color of the selected topic. */
	static final Color SELECTION_COLOR = new Color(224, 240, 255);
	
	/** Message author color. */
	static final Color USERNAME_COLOR = Color.GRAY;
	
	/** Message text font. */
	static final Font MESSAGE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	
	/** Message author font. */
	static final Font USERNAME_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	
	/** Topic list width. */
	private static final int TOPIC_WIDTH = 200;
	
	/** Message list preferred size. */
	private static final Dimension MESSAGES_SIZE = new Dimension(600, 500);
	
	/** Nimbus OptionPane background color. */
	private static final Color NIMBUS_CONTROL = new Color(214, 217, 223);
	
	/* GUI components. */
	private final JTextField inputField = new JTextField();
	private final JButton postButton = new JButton("Post message");
	private final JButton topicButton;
	{
		// Takes the post button's preferred size, so both buttons are the same size and the layout
		// holds steady when the post button is hidden.
		topicButton = new JButton("New topic") {
			@Override
			public Dimension getPreferredSize () {
				return postButton.getPreferredSize();
			}
		};
	}
	
	/** Topic list. */
	private final TopicModel topicModel = new TopicModel();
	/**
	 * List cells are the Topic panels themselves; the renderer below returns them after setting
	 * their selection background.
	 */
	private final JList<Topic> topicList = new JList<>(topicModel);
	
	/** Message list. */
	private final JList<Message> messageList = new JList<>();
	private final JScrollPane messageScrollPane = new JScrollPane(messageList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	/**
	 * The renderer is given the scroll pane, likely to size message bubbles to its width.
	 */
	private final MessageBubbleRenderer messageCellRenderer = new MessageBubbleRenderer(messageScrollPane);
	
	/** Progress indicator. */
	private final JProgressBar progress = new JProgressBar(SwingConstants.HORIZONTAL, 0, 0);
	
	/** The instance of the client. */
	private Client client;
	
	/** The current selected topic (-1 if none). */
	private int currentTopic = -1;
	
	/** 
	 * Tries to set the Nimbus look and feel.
	 */
	static {
		// Nimbus is set in a static block so it is active before any component is built; if it
		// fails or is not installed, the default look and feel stays.
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Constructor.
	 * Initiates the GUI.
	 */
	public MessagingClient () {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		/* Initiate topic list. */
		topicList.setFixedCellWidth(TOPIC_WIDTH);
		topicList.setBackground(NIMBUS_CONTROL);
		topicList.setCellRenderer((list, topic, index, selected, cellHasFocus) -> {
			topic.setSelected(selected);
			return topic;
		});
		// The selection index is used as the topic ID, which assumes topic IDs match list
		// positions.
		topicList.addListSelectionListener(event -> {
			int selectedIndex = topicList.getSelectedIndex();
			if (selectedIndex >= 0)
				topicModel.get(selectedIndex).activate();
		});
		
		/* Add topic list to scroll pane with border. */
		JScrollPane pane = new JScrollPane(topicList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING / 2, PADDING),
				BorderFactory.createTitledBorder("Topics")));
		// Nimbus client property for a smaller scroll bar; other look and feels ignore it.
		pane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini");
		pane.getVerticalScrollBar().setUnitIncrement(10);
		add(pane, BorderLayout.WEST);
		
		/* Set up layout for message list. */
		JPanel messagePanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weighty = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		messagePanel.add(messageScrollPane, constraints);
		// The same constraints object is reused, so each changed field carries over to later add
		// calls.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, PADDING, 0, PADDING * 2);
		constraints.ipady = PADDING;
		// The progress bar replaces the message list while a topic's history is loading.
		progress.setVisible(false);
		progress.setStringPainted(true);
		messagePanel.add(progress, constraints);
		add(messagePanel, BorderLayout.CENTER);
		
		/* Initiate message list. */
		messageList.setBackground(NIMBUS_CONTROL);
		messageList.setCellRenderer(messageCellRenderer);
		messageList.setBorder(BorderFactory.createEmptyBorder(0, 0, PADDING, PADDING));
		
		/* Add message list to scroll pane. */
		messageScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING / 2, PADDING),
				BorderFactory.createTitledBorder("Messages")));
		messageScrollPane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini");
		messageScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		messageScrollPane.setPreferredSize(MESSAGES_SIZE);
		
		/* Initiate layout for input field and buttons. */
		JPanel inputPanel = new JPanel(new GridBagLayout());
		// insets is replaced here rather than mutated, because the previous Insets object is still
		// held by the progress bar's constraints.
		constraints.gridx = 1;
		constraints.insets = new Insets(0, PADDING, PADDING, PADDING);
		constraints.ipady = 0;
		inputPanel.add(inputField, constraints);
		constraints.gridx++;
		constraints.weightx = 0.0;
		// Mutates the Insets object in place; inputField's constraints were copied when it was
		// added, so its padding is unchanged.
		constraints.insets.set(0, 0, PADDING, PADDING);
		inputPanel.add(postButton, constraints);
		constraints.gridx++;
		inputPanel.add(topicButton, constraints);
		
		/* Attach the onPostClicked and onNewTopicClicked listeners to the respective button. */
		postButton.addActionListener(event -> onPostClicked());
		topicButton.addActionListener(event -> onNewTopicClicked());
		postButton.putClientProperty("JComponent.sizeVariant", "large");
		topicButton.putClientProperty("JComponent.sizeVariant", "large");
		add(inputPanel, BorderLayout.SOUTH);
		
		/* Update the UI and show the client window. */
		SwingUtilities.updateComponentTreeUI(this);
		updateButtonVisibility();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Asks the user for a username and sets up the AbstractClient with that username.
	 */
	public void login() {
		String input = JOptionPane.showInputDialog(this, "Enter username", "Login", JOptionPane.QUESTION_MESSAGE);
		// Cancel returns null; both cancel and an empty name end the program.
		if (input == null || input.isEmpty()) {
			System.err.println("You must enter a username.");
			System.exit(0);
		}
		
		/* Create and start client that connect to server. */
		client = new Client(input.replace(' ', '_'));
		client.start();
		setTitle(client.username);
	}
	
	/**
	 * Starts the client: builds the window on the event dispatch thread, then logs in from this
	 * thread, as a failed connection is reported with invokeAndWait.
	 */
	public static void main(String[] args) {
		SwingAccess.getConfined(MessagingClient::new).login();
	}
	
	/**
	 * Updates the visibility of the post button and the default button: post message when a topic is 
	 * selected, new topic when no topic is selected. Then focuses the input field.
	 */
	private void updateButtonVisibility() {
		if (currentTopic >= 0) {
			getRootPane().setDefaultButton(postButton);
			postButton.setVisible(true);
		}
		else {
			getRootPane().setDefaultButton(topicButton);
			postButton.setVisible(false);
		}
		// Refocuses the input field, so Enter triggers whichever default button applies.
		inputField.grabFocus();
	}
	
	/**
	 * Handle "post message" button clicked.
	 */
	private void onPostClicked() {
		String text = inputField.getText().trim();
		if (currentTopic >= 0 && text.length() > 0)
			client.postMessage(text);
		inputField.setText("");
	}
	
	/**
	 * Handle "new topic" button clicked.
	 */
	private void onNewTopicClicked() {
		String text = inputField.getText().trim();
		if (text.length() > 0)
			client.createTopic(text);
		inputField.setText("");
	}
	
	/**
	 * Model for storing all the topics.
	 */
	private class TopicModel extends DefaultListModel<Topic> {
		
		/**
		 * Updates a specific topic.
		 * 
		 * @param index the ID of the topic
		 */
		public void update(int index) {
			fireContentsChanged(this, index, index);
		}
	}
	
	/**
	 * GUI component for displaying a topic.
	 */
	@SuppressWarnings("serial")
	private class Topic extends JPanel {
		
		/** The GUI components. */
		private final JLabel unreadLabel = new JLabel("", SwingConstants.RIGHT);
		
		/** Message list model. */
		private final DefaultListModel<Message> model = new DefaultListModel<>();
		
		/** Statistics for this topic. */
		private final int topicId;
		private int nbrMessagesTotal = 0;
		private int nbrMessagesRead = 0;
		
		/**
		 * Constructor.
		 * 
		 * @param topicId	the ID of the topic
		 * @param title		the title of the topic
		 * @param summary	the summary of the topic
		 */
		public Topic(int topicId, String title, String summary) {
			super(new GridBagLayout());
			this.topicId = topicId;
			setFocusable(false);
			
			/* Topic title. */
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.FIRST_LINE_START;
			constraints.gridy = 0;
			constraints.gridx = 0;
			constraints.weightx = 1.0;
			JLabel label = new JLabel(title, SwingConstants.LEFT);
			label.setFont(USERNAME_FONT);
			label.setForeground(USERNAME_COLOR);
			add(label, constraints);
			
			/* "New" message indicator. */
			constraints.anchor = GridBagConstraints.FIRST_LINE_END;
			constraints.gridx = 1;
			add(unreadLabel, constraints);
			
			/* Topic summary. */
			constraints.anchor = GridBagConstraints.LAST_LINE_START;
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 2;
			JLabel summaryLabel = new JLabel(summary, SwingConstants.LEFT);
			summaryLabel.setFont(MESSAGE_FONT);
			add(summaryLabel, constraints);
			
			unreadLabel.setForeground(Color.RED);
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 1, NIMBUS_CONTROL),
					BorderFactory.createEmptyBorder(9, PADDING / 2, 10, PADDING / 2)));
			unreadLabel.setFont(USERNAME_FONT);
		}
		
		/**
		 * Updates the background color of the component depending on whether it has been selected
		 * or not.
		 * 
		 * @param selected indicates whether this component has been selected or not
		 */
		public void setSelected(boolean selected) {
			setBackground(selected ? SELECTION_COLOR : Color.WHITE);
		}
		
		/**
		 * Updates how many messages there are in this topic.
		 * 
		 * @param nbrMessagesTotal the current number of messages in this topic
		 * @return false if the count is lower than the previously known count
		 */
		public boolean updateMessageCount(int nbrMessagesTotal) {
			// Progress is updated before the check, so it advances even while older messages are
			// still arriving; the bar shows the active topic's loading only.
			if (currentTopic == topicId)
				progress.setValue(nbrMessagesTotal);
			
			// A smaller count means a topic's message history is being replayed from the start;
			// stored totals are kept, and false tells the caller loading is still in progress.
			if (nbrMessagesTotal < this.nbrMessagesTotal) {
				return false;
			}
			
			this.nbrMessagesTotal = nbrMessagesTotal;
			// The active topic counts all of its messages as read.
			if (nbrMessagesRead == this.nbrMessagesTotal || currentTopic == topicId) {
				unreadLabel.setVisible(false);
				nbrMessagesRead = this.nbrMessagesTotal;
				updateView();
			}
			else {
				unreadLabel.setText((this.nbrMessagesTotal - nbrMessagesRead) + " NEW");
				unreadLabel.setVisible(true);
				updateView();
			}
			return true;
		}
		
		/**
		 * Activates this topic.
		 */
		public void activate() {
			// Reselecting the active topic does nothing, so its list is not cleared and requested
			// again.
			if (currentTopic != topicId) {
				currentTopic = topicId;
				model.clear();
				messageList.setModel(model);
				// Known message total sets the progress range for the reload.
				progress.setMaximum(nbrMessagesTotal);
				client.selectTopic(topicId);
				updateButtonVisibility();
			}
		}
		
		/**
		 * Updates the state of this component in the view. 
		 */
		private void updateView() {
			topicModel.update(topicId);
		}
	}
	
	/**
	 * The private inner class for extending the AbstractClient.
	 */
	private class Client extends AbstractClient {
		
		/**
		 * Constructor.
		 */
		private Client(String username) {
			super(username);
			messageCellRenderer.setUsername(this.username);
		}
		
		@Override
		protected void onNewTopic(final int topicId, final String title, String summary) {
			SwingUtilities.invokeLater(() -> {
				// Inserts at index topicId, which requires topics to arrive in ID order starting
				// at 0; otherwise add throws.
				topicModel.add(topicId, new Topic(topicId, title, summary));
				pack();
			});
		}

		@Override
		protected void onNewMessageText(final int topicId, final int messageIndex, final String username, final String text){
			SwingUtilities.invokeLater(() -> {
				// get throws on an unknown ID rather than returning null.
				Topic topic = topicModel.get(topicId);
				if (topic != null) {
					topic.model.addElement(new Message(username, text));
					// messageIndex is zero-based, so the count is index plus one.
					if (topic.updateMessageCount(messageIndex + 1)) {
						setCursor(Cursor.getDefaultCursor());
						messageScrollPane.setVisible(true);
						progress.setVisible(false);
						messageList.ensureIndexIsVisible(messageIndex);
					}
					else if (messageList.isVisible()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						messageScrollPane.setVisible(false);
						progress.setVisible(true);
						
					}
				}
			});
		}
		
		@Override
		protected void onNewMessageCount(final int topicId, final int currentMessageCount) {
			SwingUtilities.invokeLater(() -> {
				Topic topic = topicModel.get(topicId);
				if (topic != null)
					topic.updateMessageCount(currentMessageCount);
			});
		}
		
		@Override
		protected void onDisconnected (Throwable e) {
			try {
				// Waits until the dialog is closed before disconnecting; if the wait fails, the
				// disconnect uses that failure instead.
				SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(MessagingClient.this, e.getClass().getSimpleName() + ": " + e.getMessage(), "Server disconnected", JOptionPane.ERROR_MESSAGE));
				super.onDisconnected(e);
			}
			catch (Throwable e1) {
				super.onDisconnected(e1);
			}
		}
	}
}
