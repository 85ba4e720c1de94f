package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A dialog telling about the application: its title in large letters, the
 * message below it and an optional icon at the left.
 *
 */
public class AboutDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Builds the dialog's content; it is not shown.
     *
     * @param title   the heading, also the dialog's title
     * @param message the text, new lines kept
     * @param icon    the image at the left, or null for none
     */
    public AboutDialog(String title, String message, Image icon) {
        setTitle(title);
        // Gaps are 12 pixels between columns and 8 between rows, around the heading, the text and
        // the icon.
        JPanel content = new JPanel(new BorderLayout(12, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
        content.add(heading, BorderLayout.NORTH);

        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        // Not opaque, so the panel's background shows through and the text looks like a label
        // rather than an input field.
        text.setOpaque(false);
        content.add(text, BorderLayout.CENTER);

        if (icon != null) {
            // The image also becomes the dialog's window icon.
            setIconImage(icon);
            content.add(new JLabel(new ImageIcon(icon)), BorderLayout.WEST);
        }

        setContentPane(content);
        // pack sizes the dialog to its content, so it comes after everything is added. Content
        // changed later needs another pack.
        pack();
    }
}
