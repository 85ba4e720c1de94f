package solnotra.zpe.editor;

import solnotra.HelperFunctions;
import solnotra.zpe.core.RunningInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A basic window for writing YASS code and running it: a code area, an output
 * area, and New, Open, Save and Run.
 *
 */
public class ZPEEditor extends JFrame {

    private static final long serialVersionUID = 1L;
    private final JTextArea code = new JTextArea();
    private final JTextArea output = new JTextArea();
    private File file;

    /**
     * Opens a new editor window.
     */
    public static void StartEditor() {
        new ZPEEditor().setVisible(true);
    }

    /**
     * Builds the window.
     */
    private ZPEEditor() {
        super("ZPE Editor");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 14);
        code.setFont(mono);
        code.setTabSize(4);
        output.setFont(mono);
        output.setEditable(false);

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        addButton(bar, "New", this::newFile);
        addButton(bar, "Open", this::open);
        addButton(bar, "Save", this::save);
        addButton(bar, "Run", this::run);
        add(bar, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(code), new JScrollPane(output));
        split.setResizeWeight(0.7);
        add(split, BorderLayout.CENTER);
        setSize(800, 600);
        setLocationRelativeTo(null);
    }

    /**
     * Adds a button that runs an action to the tool bar.
     */
    private static void addButton(JToolBar bar, String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        bar.add(b);
    }

    /**
     * Empties both areas and forgets the file.
     */
    private void newFile() {
        code.setText("");
        output.setText("");
        setFile(null);
    }

    /**
     * Asks for a file and loads it into the code area.
     */
    private void open() {
        JFileChooser chooser = new JFileChooser(file);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                code.setText(Files.readString(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8));
                setFile(chooser.getSelectedFile());
            } catch (IOException e) {
                output.setText("Could not open the file: " + e.getMessage() + "\n");
            }
        }
    }

    /**
     * Writes the code to its file, asking for one the first time.
     */
    private void save() {
        if (file == null) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            setFile(chooser.getSelectedFile());
        }
        try {
            Files.writeString(file.toPath(), code.getText(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            output.setText("Could not save the file: " + e.getMessage() + "\n");
        }
    }

    /**
     * Interprets the code on its own thread; what it prints, or its error,
     * appears in the output area.
     */
    private void run() {
        output.setText("");
        HelperFunctions.redirectSystemOutput(output);
        final String text = code.getText();
        Thread t = new Thread(() -> {
            try {
                ZPEKit.interpret(text, new ZPEType[0], RunningInstance.getUserDefinedPermissionLevelProperty());
            } catch (ExitHalt e) {
                // the code ended itself
            } catch (Exception e) {
                System.out.flush();
                SwingUtilities.invokeLater(() -> output.append("Error: " + e.getMessage() + "\n"));
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Remembers the file being edited and shows its name in the title.
     */
    private void setFile(File f) {
        file = f;
        setTitle(f == null ? "ZPE Editor" : "ZPE Editor - " + f.getName());
    }
}
