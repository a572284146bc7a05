package msg.client.swing;

import static msg.client.swing.MessagingClient.MESSAGE_FONT;
import static msg.client.swing.MessagingClient.PADDING;
import static msg.client.swing.MessagingClient.SELECTION_COLOR;
import static msg.client.swing.MessagingClient.USERNAME_COLOR;
import static msg.client.swing.MessagingClient.USERNAME_FONT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import msg.client.Message;

/**
 * Draws each message as a bubble with its author above its text. The text wraps to the width of
 * the scroll pane that shows the list; the user's own messages are right-aligned in
 * SELECTION_COLOR, the others left-aligned in white.
 */
@SuppressWarnings("serial")
public class MessageBubbleRenderer extends JComponent implements ListCellRenderer<Message> {
	
	/** Share of the list width that a bubble may take. */
	private static final double BUBBLE_SHARE = 0.75;
	
	/** Smallest width the text wraps to. */
	private static final int MIN_TEXT_WIDTH = 50;
	
	/** Antialiased text with fractional metrics, used both to measure and to draw. */
	private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);
	
	/** The scroll pane whose width the text wraps to. */
	private final JScrollPane scrollPane;
	
	/** The user, whose messages are drawn apart. */
	private String username;
	
	/* The message being drawn and its layout. */
	private Message message;
	/**
	 * One component draws every cell. These fields are filled by getListCellRendererComponent and
	 * must be set again before each measure or paint.
	 */
	private boolean own;
	private final List<TextLayout> lines = new ArrayList<>();
	private int bubbleWidth;
	private int bubbleHeight;
	
	/**
	 * Constructor.
	 * 
	 * @param scrollPane the scroll pane that shows the message list
	 */
	public MessageBubbleRenderer(JScrollPane scrollPane) {
		this.scrollPane = scrollPane;
		// A JList keeps its cell heights until told otherwise; changing the fixed cell height
		// back and forth makes it measure the cells again at the new width.
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (scrollPane.getViewport().getView() instanceof JList<?> list) {
					list.setFixedCellHeight(0);
					list.setFixedCellHeight(-1);
				}
			}
		});
	}
	
	/**
	 * Sets whose messages are the user's own.
	 * 
	 * @param username the user's username
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	@Override
	public Component getListCellRendererComponent(JList<? extends Message> list, Message message, int index, boolean isSelected, boolean cellHasFocus) {
		this.message = message;
		// While no username has been set, equals(null) is false, so every bubble is left-aligned.
		own = message.getUsername().equals(username);
		
		/* Wrap the text to the bubble's share of the list width. */
		Insets insets = list.getInsets();
		int listWidth = scrollPane.getViewport().getWidth() - insets.left - insets.right;
		// For example, a 400-pixel list gives 300 minus three paddings. A narrow list still wraps
		// to at least 50 pixels.
		int textWidth = Math.max((int) (listWidth * BUBBLE_SHARE) - 3 * PADDING, MIN_TEXT_WIDTH);
		lines.clear();
		// Empty text gets no lines, so the bubble holds only the author. An empty AttributedString
		// cannot take the font attribute.
		if (!message.getText().isEmpty()) {
			AttributedString text = new AttributedString(message.getText());
			text.addAttribute(TextAttribute.FONT, MESSAGE_FONT);
			LineBreakMeasurer measurer = new LineBreakMeasurer(text.getIterator(), RENDER_CONTEXT);
			// Each nextLayout consumes one line, until the measurer has passed the whole text.
			while (measurer.getPosition() < message.getText().length())
				lines.add(measurer.nextLayout(textWidth));
		}
		
		/* Bubble size: the author's line and the text lines, with padding around. */
		double width = USERNAME_FONT.getStringBounds(message.getUsername(), RENDER_CONTEXT).getWidth();
		double height = USERNAME_FONT.getLineMetrics(message.getUsername(), RENDER_CONTEXT).getHeight();
		for (TextLayout line : lines) {
			width = Math.max(width, line.getAdvance());
			height += line.getAscent() + line.getDescent() + line.getLeading();
		}
		// Rounding up keeps fractional text widths from being clipped.
		bubbleWidth = (int) Math.ceil(width) + 2 * PADDING;
		bubbleHeight = (int) Math.ceil(height) + 2 * PADDING;
		return this;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Horizontally there is one padding on each side. Vertically there is one padding, split
		// above and below the bubble.
		return new Dimension(bubbleWidth + 2 * PADDING, bubbleHeight + PADDING);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Drawing on a copy keeps these hints off the list's Graphics. The copy is disposed at the
		// end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		/* The bubble. */
		int x = own ? getWidth() - PADDING - bubbleWidth : PADDING;
		int y = PADDING / 2;
		g2.setColor(own ? SELECTION_COLOR : Color.WHITE);
		g2.fillRoundRect(x, y, bubbleWidth, bubbleHeight, 2 * PADDING, 2 * PADDING);
		
		/* The author. */
		LineMetrics author = USERNAME_FONT.getLineMetrics(message.getUsername(), RENDER_CONTEXT);
		float textX = x + PADDING;
		// The baseline sits one ascent below the bubble's inner top.
		float textY = y + PADDING + author.getAscent();
		g2.setFont(USERNAME_FONT);
		g2.setColor(USERNAME_COLOR);
		g2.drawString(message.getUsername(), textX, textY);
		// The steps here must match the height summed in getListCellRendererComponent, or the text
		// overruns the bubble.
		textY += author.getDescent() + author.getLeading();
		
		/* The text lines. */
		g2.setColor(Color.BLACK);
		for (TextLayout line : lines) {
			textY += line.getAscent();
			line.draw(g2, textX, textY);
			textY += line.getDescent() + line.getLeading();
		}
		g2.dispose();
	}
}
