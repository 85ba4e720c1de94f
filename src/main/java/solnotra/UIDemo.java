/*
 * Builds an 800×600 demo window from custom UI parts: a coloured border, a custom title bar with
 * its own maximise and close handlers and one extra image button, and a centre panel holding an
 * "About" button. Clicking About opens an application-modal dialog built from an AboutDialog's
 * content pane. The maximise handler toggles the frame between the screen's usable area and the
 * 800×600 size centred on screen, then validates the layout. main only creates the frame and shows
 * it.
 */
package solnotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class UIDemo extends JFrame{
    
    /**
     * Holds this frame so code inside the anonymous MouseAdapter can reach it; there, this would
     * mean the adapter.
     */
    private javax.swing.JFrame _frame = this;

    public static void main(String[] args){
        UIDemo demo = new UIDemo();
        demo.setVisible(true);
    }
    
    
    public UIDemo(){
        setTitle("Junk test");
        setSize(new Dimension(800, 600));
        
        
        // The border is set up by passing the frame to the BorderedRoot constructor; no reference
        // to it is kept here.
        new solnotra.ui.BorderedRoot(this, new Color(40, 75, 99), 3, 0);
        
        
        final solnotra.ui.CustomTitleBar titleBar = solnotra.ui.CustomTitleBar.generateCustomTitleBar(this, 0);
        titleBar.setLabelText("Alex");
        
        
        // The maximise button runs the frame's own toggle rather than the platform's maximise.
        titleBar.setMaximiseButtonListener((ActionEvent e) -> {
            maximiseButtonClicked();
        });
        
        // The close button only shows a message dialog with no parent.
        titleBar.setCloseListener((ActionEvent e) -> {
            JOptionPane.showMessageDialog(null, "Sucks!");
        });
        
        add(titleBar, BorderLayout.NORTH);
        
        
        // requireNonNull makes construction fail with a NullPointerException if the image resource
        // is missing from the classpath.
        javax.swing.ImageIcon greenMacButton = new javax.swing.ImageIcon(Objects.requireNonNull(getClass().getResource("/files/greenMacButton.png")));
        
        final solnotra.ui.CustomTitleBar.rightPanelButton test = new solnotra.ui.CustomTitleBar.rightPanelButton(greenMacButton, new Color(128, 128, 128));
        
        // The image button is added to the title bar's right side.
        titleBar.addRightButton(test);
        
        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // A rounded Swing button placed in a left-aligned flow panel in the centre of the frame.
        JButton about = new solnotra.ui.RoundedButton("About");
        
        add(center, BorderLayout.CENTER);
        
        center.add(about);
        
        // A mouse listener, so the dialog opens on a mouse click on the button.
        about.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                // Builds the text for the about dialog, with a blank line before the closing
                // notice.
                String msg = "";
                msg += "ZPE version\n";
                msg += "Built on: \n";
                
                msg += "Copyright Alex Morgan";
                
                msg += "\n\n" + "For more information visit\nhttps://www.zpe-project.example/projects/zpe/";
                
                // The pane shows the AboutDialog's content pane as its message, and the empty
                // options array means the pane adds no buttons of its own.
                javax.swing.JOptionPane op = new javax.swing.JOptionPane(new solnotra.ui.AboutDialog(
                        "ZPE & YASS",
                        msg,
                        null).getContentPane(),
                        javax.swing.JOptionPane.PLAIN_MESSAGE, javax.swing.JOptionPane.DEFAULT_OPTION, null, new String[]{});
                
                // createDialog parents the dialog to the frame and centres it on it.
                javax.swing.JDialog dlg = op.createDialog(_frame, "About ZPE");
                // Application modality blocks input to every other window of the program until the
                // dialog closes, and setVisible does not return until then.
                dlg.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
                dlg.setVisible(true);
            }
        });
        
    }
    
    /**
     * Toggles the frame between its normal 800×600 size and the usable screen area.
     */
    private void maximiseButtonClicked(){
        
        if(_frame.getExtendedState() == MAXIMIZED_BOTH)
        {
            // Restoring means leaving the maximised state, setting the size back to 800×600 and
            // centring the frame on screen.
            _frame.setExtendedState(javax.swing.JFrame.NORMAL);
            _frame.setSize(800, 600);
            _frame.setLocationRelativeTo(null);
        }
        else
        {
            // maximize the frame
            _frame.setExtendedState(javax.swing.JFrame.MAXIMIZED_BOTH);

            // getting window bound without insets
            java.awt.GraphicsEnvironment env = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The full bounds of the default screen, taskbar and menu bar areas included.
            java.awt.GraphicsDevice device = env.getDefaultScreenDevice();
            java.awt.Rectangle bounds = device.getDefaultConfiguration().getBounds();
            // The insets are the space that the system taskbar or menu bar takes at each screen
            // edge.
            java.awt.Insets screenInsets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());

            // computing the usable area bounds
            int x = bounds.x + screenInsets.left;
            // For example, a 1920×1080 screen at 0,0 with a 40-pixel bottom inset gives bounds 0,0
            // and size 1920×1040.
            int y = bounds.y + screenInsets.top;
            int width = bounds.width - screenInsets.left - screenInsets.right;
            int height = bounds.height - screenInsets.top - screenInsets.bottom;
            // setBounds places the frame exactly over the usable area, so it does not cover the
            // taskbar.
            _frame.setBounds(x, y, width, height);
            _frame.setShape(null); // to remove rounded corner as maximize
        }

        // The content pane is laid out and redrawn at once for its new size.
        _frame.getContentPane().revalidate();
        _frame.getContentPane().repaint();
        
        // The layout is validated now and again after pending events, keeping the size set above.
        javax.swing.SwingUtilities.invokeLater(() -> {
            _frame.validate();
        });
        
        // Validates the frame's layout immediately as well as in the queued call above.
        validate();
    
    }
    
}
