/*
 * Drives the editor, the console, the command window and UIDemo as real Swing windows, so each
 * test is skipped when no display is available. Widgets are found by walking the component tree
 * (all, button), and results that arrive later are awaited by polling (waitFor, window) rather
 * than by a fixed sleep. Text changes and clicks go through the event thread with invokeAndWait or
 * invokeLater. After each test every window is disposed and System.out is put back, so windows
 * left by one test cannot be matched in the next.
 */
package solnotra;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import solnotra.ui.CustomTitleBar;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.editor.ZPEEditor;
import solnotra.zpe.gui.CommandWindow;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.*;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Drives the real windows (run under Xvfb): editor, console, command window and UIDemo.
 */
class GuiTest {

    /**
     * Captured when the instance is made; JUnit makes a new instance for each test by default, so
     * this is the stream that was in use before the test.
     */
    private final PrintStream out = System.out;

    @BeforeEach
    void display() {
        // An assumption rather than an assertion: without a display the test is reported as
        // skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // MouseEvent's class set-up takes the toolkit's lock; done on the event thread while X events
        // arrive, it can deadlock, so it is done here first (through a method MouseEvent itself declares)
        MouseEvent.getMouseModifiersText(0);
    }

    @AfterEach
    void closeAll() {
        System.setOut(out);
        // Disposes every window the JVM knows of, including those opened by the code under test,
        // so that window() in a later test cannot find a leftover.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** All components of a type below a container. */
    static <T> List<T> all(Container c, Class<T> type) {
        // Depth-first, with each parent before its children, so index 0 is the first match in tree
        // order; the editor and command window tests rely on this order to tell their text areas
        // apart.
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            // A match that is itself a container is still searched, so matches nested inside it
            // are included too.
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    static JButton button(Container c, String text) {
        // Takes the first button whose text is exactly equal; when there is none, orElseThrow
        // fails the test with NoSuchElementException.
        return all(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Waits up to 10 s for a condition, then checks it. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // At most 100 checks 100 ms apart, about 10 s in all; the last check is asserted, so a
        // timeout shows up as a failure rather than a silent return.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ok.getAsBoolean());
    }

    static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
        List<T> w = new ArrayList<>();
        waitFor(() -> {
            for (Window x : Window.getWindows()) {
                // Only windows that are showing count. A JDialog is matched by its own title and
                // any other type is cast to Frame, so type must be JDialog or a Frame subclass.
                if (type.isInstance(x) && x.isShowing() && title.equals(type == JDialog.class ? ((JDialog) x).getTitle() : ((Frame) x).getTitle())) {
                    // The list fills up across polls and may hold the same window more than once;
                    // only the first entry is used.
                    w.add(type.cast(x));
                }
            }
            return !w.isEmpty();
        });
        return w.get(0);
    }

    @Test
    void editorRunsCodeAndShowsErrors() throws Exception {
        ZPEEditor.StartEditor();
        // Polls until a frame titled ZPE Editor is showing.
        JFrame f = window(JFrame.class, "ZPE Editor");
        List<JTextArea> areas = all(f.getContentPane(), JTextArea.class);
        // In tree order, the first text area is the code and the second is the output.
        JTextArea code = areas.get(0), output = areas.get(1);
        // The text is set and the click made on the event thread; the output is awaited afterwards
        // because it may arrive later.
        SwingUtilities.invokeAndWait(() -> {
            code.setText("print(\"hi \" + (1 + 2))");
            button(f.getContentPane(), "Run").doClick();
        });
        waitFor(() -> output.getText().equals("hi 3\n"));
        SwingUtilities.invokeAndWait(() -> {
            // A call to an unknown function must make the output area start with an error.
            code.setText("print(nothing_like_this(1))");
            button(f.getContentPane(), "Run").doClick();
        });
        waitFor(() -> output.getText().startsWith("Error: "));
    }

    @Test
    void consoleShowsWhatTheFilePrints() throws Exception {
        Path app = Files.createTempDirectory(Path.of("target"), "gui").resolve("app.yas");
        // A script whose main prints one line per argument, so "-args x" should give exactly one
        // line.
        Files.writeString(app, "function main($args)\n for each ($args as $a)\n  print(\"got \" + $a)\n end for\nend function\n");
        // -g together with --console shows the run in the ZPE Console window.
        ZPE.startConsole(new String[]{"-g", app.toString(), "--console", "-args", "x"});
        JFrame f = window(JFrame.class, "ZPE Console");
        JTextArea area = all(f.getContentPane(), JTextArea.class).get(0);
        waitFor(() -> area.getText().equals("got x\n"));
    }

    @Test
    void commandWindowRunsCommandAndCollapses() throws Exception {
        CommandWindow c = new CommandWindow();
        c.setVisible(true);
        JTextField field = all(c.getContentPane(), JTextField.class).get(0);
        JTextArea output = all(c.getContentPane(), JTextArea.class).get(0);
        // The height before any command is taken as the collapsed size.
        int collapsed = c.getHeight();
        SwingUtilities.invokeAndWait(() -> {
            field.setText("echo \"hi\"");
            // The command is submitted through a synthetic Enter KEY_RELEASED event dispatched
            // straight to the field.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        waitFor(() -> output.getText().startsWith("hi"));
        // Showing output must have made the window taller.
        assertTrue(c.getHeight() > collapsed);
        // Releasing a different key, here 'a', is expected to shrink the window back to its
        // starting height.
        SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a')));
        waitFor(() -> c.getHeight() == collapsed);
    }

    @Test
    void uiDemoTitleBarAndAbout() throws Exception {
        UIDemo d = new UIDemo();
        SwingUtilities.invokeAndWait(() -> d.setVisible(true));
        // The frame must be undecorated; it carries its own CustomTitleBar, which the dragging
        // below uses.
        assertTrue(d.isUndecorated());
        assertTrue(all(d.getContentPane(), JLabel.class).stream().anyMatch(l -> "Alex".equals(l.getText())));
        JButton about = button(d.getContentPane(), "About");
        // invokeLater, not invokeAndWait, so the test can carry on if the click blocks while the
        // dialog is open, as a modal dialog would.
        SwingUtilities.invokeLater(() -> about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        JDialog dialog = window(JDialog.class, "About ZPE");
        assertTrue(all(dialog.getContentPane(), JLabel.class).stream().anyMatch(l -> "ZPE & YASS".equals(l.getText())));
        SwingUtilities.invokeAndWait(dialog::dispose);
        CustomTitleBar bar = all(d.getContentPane(), CustomTitleBar.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // Placing the frame at the origin makes screen and frame coordinates line up.
            d.setLocation(0, 0);
            Point at = bar.getLocationOnScreen();
            // Pressing at screen point (30,12) and dragging to (330,312) moves 300 pixels each
            // way; the bar-relative x and y are found by subtracting the bar's screen position.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 30 - at.x, 12 - at.y, 30, 12, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 330 - at.x, 312 - at.y, 330, 312, 1, false, MouseEvent.BUTTON1));
        });
        // Starting from (0,0), the 300-pixel drag must leave the frame at (300,300).
        assertEquals(new Point(300, 300), d.getLocation());
        SwingUtilities.invokeAndWait(() -> button(d.getContentPane(), "\u25A1").doClick());
        // An empty task queued behind the click, so any event-thread work the click queued has
        // finished before the size is read.
        SwingUtilities.invokeAndWait(() -> { });
        // Maximised means the frame matches its screen's bounds.
        assertEquals(d.getGraphicsConfiguration().getBounds().getSize(), d.getSize());
        SwingUtilities.invokeLater(() -> button(d.getContentPane(), "\u00D7").doClick());
        window(JDialog.class, "Message");
    }
}
