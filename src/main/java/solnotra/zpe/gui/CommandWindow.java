/*
 * Shows a single-line command prompt as an always-on-top popup window that sends each entered line
 * to the ZPE interpreter and shows what it prints. The window has two states that share static
 * sizes and positions: collapsed, with only the input field, and expanded, which also shows the
 * output area. Enter expands the window and runs the line, and releasing any other key collapses
 * it again. Construction sizes everything from the screen width, records both positions, adds an
 * exit-only tray icon where supported, and then routes standard output into the output area.
 */
package solnotra.zpe.gui;

import solnotra.HelperFunctions;
import solnotra.zpe.core.RunningInstance;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * This class is responsible for the GUI based command prompt.
 * It does not use the traditional command prompt window and is a GUI only window.
 *
 */
public class CommandWindow extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Both dimensions are static, and the constructor overwrites their widths in place, so every
     * window shares the width set by the most recent construction.
     */
    private static final Dimension defaultDimension = new Dimension(500, 114);
    private static final Dimension resizeDimension = new Dimension(500, 400);
    /**
     * Collapsed and expanded top-left corners, computed in each construction from the centered
     * position and shared by showContent and hideContent.
     */
    private static Point defaultLocation;
    private static Point resizeLocation;
    private final static Color foregroundColor = Color.black;
    private static final Color backgroundColor = new Color(238, 238, 238);
    private static final Color altBackgroundColor = new Color(221, 221, 221);
    private final JTextField txtCommand;
    private final JTextArea outputConsole;
    final JFrame me = this;

    /**
     * Create the application.
     */
    public CommandWindow() {

        setType(Type.POPUP);

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The width leaves 200 pixels of screen spare; on a 1920-pixel-wide screen both states
        // become 1720 wide.
        int newWidth = (int) (screenSize.getWidth() - 200);
        defaultDimension.width = newWidth;
        resizeDimension.width = newWidth;
        setAlwaysOnTop(true);

        setSize(defaultDimension);
        setTitle("ZPE Command Window");
        getContentPane().setForeground(foregroundColor);
        getContentPane().setBackground(altBackgroundColor);

        final JPanel panel = new JPanel();
        panel.setBackground(backgroundColor);
        getContentPane().add(panel, BorderLayout.NORTH);
        panel.setLayout(new BorderLayout(0, 0));
        panel.setBorder(BorderFactory.createMatteBorder(10, 25, 25, 10, backgroundColor));

        txtCommand = new JTextField();
        txtCommand.setForeground(foregroundColor);
        txtCommand.setBackground(backgroundColor);
        txtCommand.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter runs the line; releasing any other key, including while typing the next
                // command, shrinks the window back and hides the previous output.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    collect();
                } else {
                    hideContent();
                }
            }
        });
        // Centering happens after setSize, so the collapsed size is what gets centered; both
        // positions computed further down start from this point.
        setLocationRelativeTo(null);
        panel.add(txtCommand);
        txtCommand.setToolTipText("Insert a command in here.");
        txtCommand.setFont(new Font("Consolas", Font.PLAIN, 61));
        txtCommand.setColumns(10);
        txtCommand.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Color.white));

        outputConsole = new JTextArea();
        outputConsole.setForeground(foregroundColor);
        outputConsole.setBackground(altBackgroundColor);
        outputConsole.setFont(new Font("Lucida Grande", Font.PLAIN, 22));
        outputConsole.setEditable(false);
        outputConsole.setMargin(new Insets(0, 25, 25, 0));
        getContentPane().add(outputConsole, BorderLayout.CENTER);

        setBackground(backgroundColor);
        setForeground(foregroundColor);

        setResizable(false);

        // The collapsed window sits 100 pixels above the centered spot.
        final Point loc = new Point(getLocation().x, getLocation().y - 100);
        defaultLocation = loc;
        setLocation(defaultLocation);

        // Expanded, the window is 286 pixels taller, and moving its corner a further 152 pixels up
        // keeps it close to where the collapsed strip was centered.
        resizeLocation = new Point(loc.x, loc.y - 152);

        // The tray is set up before output is redirected, so its not-supported notice goes to the
        // original standard output rather than the output area.
        genTray();
        HelperFunctions.redirectSystemOutput(outputConsole);

    }

    /**
     * This function is responsible for gathering the contents and
     * passing it to the ZPE kit for interpreting.
     */
    private void collect() {
        showContent();
        // For the input say "hi" the interpreted code is print(run_command("say \"hi\""));
        // backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        final String currentLine = txtCommand.getText();
        // The typed text, its backslashes and quotes escaped, becomes the string argument of
        // run_command, and the result is printed, which lands in outputConsole through the redirection.
        final String code = "print(run_command(\"" + currentLine.replace("\\", "\\\\").replace("\"", "\\\"") + "\"))";
        try {
            // Interpretation runs at the user-defined permission level; any exception it throws is
            // dropped, and the field is still cleared afterwards.
            ZPEKit.interpret(code, new ZPEType[0], RunningInstance.getUserDefinedPermissionLevelProperty());
        } catch (final Exception ignored) {

        }
        txtCommand.setText("");
    }

    boolean toShow = false;

    /**
     * This causes the GUI window to expand.
     */
    private void showContent() {
        // Output is cleared before the command runs, so only the latest command's output is
        // visible.
        outputConsole.setText("");
        setLocation(resizeLocation);
        setSize(resizeDimension);
        toShow = true;
    }

    /**
     * This function causes the window to
     * revert back to its collapsed state.
     */
    private void hideContent() {
        if (toShow) {
            toShow = false;
        }
        setLocation(defaultLocation);
        setSize(defaultDimension);
    }

    /**
     * Create a system tray for the application.
     */
    private void genTray() {
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }
        final PopupMenu popup = new PopupMenu();
        ImageIcon icon;
        try {
            // If the icon resource cannot be loaded, no tray icon is added, although the menu is
            // still built.
            icon = new ImageIcon(HelperFunctions.getResource("/files/tray.gif"));
        } catch (final Exception e) {
            icon = null;
        }

        TrayIcon trayIcon = null;
        SystemTray tray = null;
        if (icon != null) {
            trayIcon = new TrayIcon(icon.getImage());

            tray = SystemTray.getSystemTray();
        }

        // Create a pop-up menu components
        final MenuItem exitItem = new MenuItem("Exit");
        // Exit ends the JVM, the same as closing the window.
        exitItem.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                System.exit(0);
            }
        });

        popup.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
            }
        });

        popup.add(exitItem);

        if (trayIcon != null && tray != null) {
            trayIcon.setPopupMenu(popup);
            // If the tray cannot take the icon, this is only logged, and the window keeps working
            // without it.
            try {
                tray.add(trayIcon);
            } catch (final AWTException ex) {
                ZPE.log("TrayIcon could not be added.");
            }
        }

    }
}
