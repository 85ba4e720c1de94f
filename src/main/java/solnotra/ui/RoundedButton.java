package solnotra.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button painted as a rounded rectangle.
 *
 */
public class RoundedButton extends JButton {

    private static final long serialVersionUID = 1L;
    private static final int ARC = 16;

    /**
     * Creates the button.
     *
     * @param text the text on the button
     */
    public RoundedButton(String text) {
        super(text);
        // The default rectangular background is turned off so that only the rounded shape painted
        // below is visible.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
    }

    /**
     * Fills the rounded shape (darker while pressed) and outlines it, then draws the text.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so that the antialiasing hint and colour do not carry over to
        // super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getModel().isPressed() ? getBackground().darker() : getBackground());
        // Width and height minus one keep the right and bottom outline edges inside the component.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        g2.setColor(getForeground());
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        g2.dispose();
        // Called last so that the text and icon are drawn on top of the shape.
        super.paintComponent(g);
    }
}
