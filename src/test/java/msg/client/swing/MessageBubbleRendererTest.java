/*
 * Checks MessageBubbleRenderer on the Swing event thread. The first test measures a long message's
 * cell height in an 800 px wide pane and again at 200 px, and expects the text to rewrap and grow.
 * The second renders one message from the user and one from someone else onto transparent images,
 * then samples pixels. The user's bubble must sit on the right in the selection color, and the
 * other on the left in white.
 */
package msg.client.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import msg.client.Message;

class MessageBubbleRendererTest {
	
	private static final String LONG_TEXT = "a long message that has to wrap over several lines when the pane is narrow enough";
	
	@Test
	void textWrapsToThePaneWidthAndRewrapsWhenItChanges() throws Exception {
		JList<Message> list = new JList<>(new Message[] { new Message("bob", LONG_TEXT) });
		// With both scroll bars off, the text cannot scroll sideways and must wrap to the viewport
		// width.
		JScrollPane pane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		list.setCellRenderer(new MessageBubbleRenderer(pane));
		// The lambdas run on the event thread, so heights come back through array slots.
		int[] height = new int[2];
		// Resizing and each measurement run as separate event-thread tasks, one after the other.
		SwingUtilities.invokeAndWait(() -> {
			pane.setSize(800, 400);
			pane.doLayout();
		});
		SwingUtilities.invokeAndWait(() -> height[0] = list.getCellBounds(0, 0).height);
		SwingUtilities.invokeAndWait(() -> {
			pane.setSize(200, 400);
			pane.doLayout();
		});
		SwingUtilities.invokeAndWait(() -> {
			height[1] = list.getCellBounds(0, 0).height;
			assertTrue(list.getPreferredSize().width <= pane.getViewport().getWidth(), list.getPreferredSize() + " " + pane.getViewport().getSize() + " " + height[1]);
		});
		// The height at 200 px must be more than one and a half times the height at 800 px; for
		// example, 20 px must grow to above 30.
		assertTrue(height[1] > height[0] * 3 / 2, height[0] + " then " + height[1]);
	}
	
	@Test
	void ownMessagesAreRightAlignedInSelectionColor() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JList<Message> list = new JList<>();
			JScrollPane pane = new JScrollPane(list);
			pane.setSize(400, 300);
			pane.doLayout();
			MessageBubbleRenderer renderer = new MessageBubbleRenderer(pane);
			renderer.setUsername("alice");
			// Both cells use index 0, unselected and unfocused, so only the sender differs between
			// them.
			BufferedImage own = paint(renderer.getListCellRendererComponent(list, new Message("alice", "mine"), 0, false, false));
			BufferedImage other = paint(renderer.getListCellRendererComponent(list, new Message("bob", "yours"), 0, false, false));
			// Samples the middle row, where both bubbles are painted.
			int y = own.getHeight() / 2;
			// Near the right edge, the user's own message shows the selection color, and near the
			// left edge it leaves a zero, fully transparent pixel.
			assertEquals(MessagingClient.SELECTION_COLOR.getRGB(), own.getRGB(own.getWidth() - 2 * MessagingClient.PADDING, y));
			assertEquals(0, own.getRGB(2 * MessagingClient.PADDING, y));
			// The other sender's message is the mirror image: white near the left edge,
			// transparent near the right.
			assertEquals(Color.WHITE.getRGB(), other.getRGB(2 * MessagingClient.PADDING, y));
			assertEquals(0, other.getRGB(other.getWidth() - 2 * MessagingClient.PADDING, y));
		});
	}
	
	/** Paints the cell 400 pixels wide at its preferred height on a transparent image. */
	private static BufferedImage paint(Component cell) {
		// A new ARGB image starts with every pixel zero, so any pixel the cell does not paint
		// reads as 0.
		BufferedImage image = new BufferedImage(400, cell.getPreferredSize().height, BufferedImage.TYPE_INT_ARGB);
		cell.setSize(image.getWidth(), image.getHeight());
		cell.paint(image.getGraphics());
		return image;
	}
}
