package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A title bar for an undecorated frame (see {@link BorderedRoot}): it shows a
 * label, extra buttons, a maximise and a close button, and drags the frame
 * when the mouse drags it.
 *
 */
public class CustomTitleBar extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JLabel label = new JLabel("", SwingConstants.CENTER);
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    private final JButton maximise = windowButton("\u25A1");
    private final JButton close = windowButton("\u00D7");
    /**
     * Offset of the press point from the frame's top-left corner, in screen pixels. Null until the
     * first press on the bar.
     */
    private Point dragStart;

    /**
     * Builds the bar; by default maximise toggles the frame's maximised state
     * and close closes the frame as its own close button would.
     *
     * @param frame the frame the bar belongs to
     * @param style 0 puts the buttons at the right end, any other value at the left (as on a Mac)
     */
    private CustomTitleBar(final JFrame frame, int style) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        buttons.setOpaque(false);
        buttons.add(maximise);
        buttons.add(close);
        add(label, BorderLayout.CENTER);
        add(buttons, style == 0 ? BorderLayout.EAST : BorderLayout.WEST);

        // XOR flips only the MAXIMIZED_BOTH bits and leaves the iconified bit alone. A frame
        // maximised in one direction only ends up maximised in the other.
        maximise.addActionListener(e -> frame.setExtendedState(frame.getExtendedState() ^ JFrame.MAXIMIZED_BOTH));
        // Posting WINDOW_CLOSING runs the frame's window listeners and default close operation, as
        // the system close button would.
        close.addActionListener(e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));

        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Example: a press at screen (500, 300) on a frame at (400, 250) stores (100, 50),
                // so the frame keeps its place under the cursor instead of jumping its corner to
                // it.
                dragStart = new Point(e.getXOnScreen() - frame.getX(), e.getYOnScreen() - frame.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = e.getLocationOnScreen();
                frame.setLocation(p.x - dragStart.x, p.y - dragStart.y);
            }
        };
        // The listeners sit on the bar itself. The buttons handle their own presses, so pressing a
        // button does not drag the frame.
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    /**
     * Creates a title bar for a frame; the caller adds it to the frame's north.
     *
     * @param frame the frame the bar belongs to
     * @param style 0 puts the buttons at the right end, any other value at the left
     * @return the new bar
     */
    public static CustomTitleBar generateCustomTitleBar(JFrame frame, int style) {
        return new CustomTitleBar(frame, style);
    }

    /**
     * Sets the text shown in the bar.
     */
    public void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Replaces what the maximise button does.
     */
    public void setMaximiseButtonListener(ActionListener listener) {
        // This also removes the default maximise toggle.
        replaceListener(maximise, listener);
    }

    /**
     * Replaces what the close button does.
     */
    public void setCloseListener(ActionListener listener) {
        // This also removes the default WINDOW_CLOSING dispatch, so the frame no longer closes
        // unless the new listener closes it.
        replaceListener(close, listener);
    }

    /**
     * Adds a button in front of the maximise and close buttons.
     */
    public void addRightButton(rightPanelButton button) {
        // Inserts before the last two components, maximise and close, so those stay at the end.
        // With only the defaults present, the first added button goes to index 0.
        buttons.add(button, buttons.getComponentCount() - 2);
        // Lays the bar out again, because it may already be on screen.
        buttons.revalidate();
    }

    /**
     * Removes a button's listeners and gives it the one listener.
     */
    private static void replaceListener(JButton button, ActionListener listener) {
        // getActionListeners returns a separate array, so removing listeners inside the loop does
        // not disturb the iteration.
        for (ActionListener l : button.getActionListeners()) {
            button.removeActionListener(l);
        }
        button.addActionListener(listener);
    }

    /**
     * A flat text button for the bar.
     */
    private static JButton windowButton(String text) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        b.setContentAreaFilled(false);
        return b;
    }

    /**
     * A flat button with an image for the title bar, filled with its colour
     * while the mouse is over it.
     *
     */
    public static class rightPanelButton extends JButton {

        private static final long serialVersionUID = 1L;

        /**
         * @param icon  the image on the button
         * @param color the colour behind the image while the mouse is over it
         */
        public rightPanelButton(ImageIcon icon, Color color) {
            super(icon);
            // The background colour shows only while the content area is filled, which the mouse
            // listener turns on while the pointer is over the button.
            setBackground(color);
            setFocusPainted(false);
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            setContentAreaFilled(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setContentAreaFilled(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setContentAreaFilled(false);
                }
            });
        }
    }
}
