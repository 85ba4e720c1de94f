package solnotra.ui;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

/**
 * Turns a frame into an undecorated one with a coloured border around its
 * root pane, so that a {@link CustomTitleBar} can stand in for the system's.
 *
 */
public class BorderedRoot {

    /**
     * Takes the decoration off the frame and draws the border.
     *
     * @param frame        the frame, not yet shown
     * @param color        the colour of the border
     * @param thickness    the border's thickness in pixels
     * @param cornerRadius the radius of the frame's corners; 0 keeps them square
     */
    public BorderedRoot(final JFrame frame, Color color, int thickness, final int cornerRadius) {
        // setUndecorated throws once the frame is displayable, so this must run before the frame
        // is packed or shown. setShape below also requires an undecorated frame.
        frame.setUndecorated(true);
        frame.getRootPane().setBorder(BorderFactory.createLineBorder(color, thickness));

        if (cornerRadius > 0) {
            // The shape has to follow every change of size.
            frame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Both arc sizes are cornerRadius, which acts as a diameter: 20 rounds the
                    // corners with a 10-pixel radius.
                    frame.setShape(new RoundRectangle2D.Double(0, 0, frame.getWidth(), frame.getHeight(), cornerRadius, cornerRadius));
                }
            });
        }
    }
}
