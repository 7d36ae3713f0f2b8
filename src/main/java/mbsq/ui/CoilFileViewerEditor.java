/*
 * A panel that reads one text file into a monospaced text area when it is built, and writes the
 * area's text back to the same path when Save is clicked. The label under the text shows the path,
 * or a message when reading or writing fails. openAndDisplayFile sets the path that saveFile later
 * writes to.
 */
package mbsq.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Coil Geometry File tab: shows the coil geometry file as editable text and saves it back.
 */
public class CoilFileViewerEditor extends JPanel {

  public CoilFileViewerEditor(String path) {
    super(new BorderLayout());
    this.m_textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(e -> saveFile());
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(this.m_messageLabel, BorderLayout.CENTER);
    bottom.add(saveButton, BorderLayout.EAST);

    this.add(new JScrollPane(this.m_textArea), BorderLayout.CENTER);
    this.add(bottom, BorderLayout.SOUTH);

    // This call sets m_file, which Save writes to.
    openAndDisplayFile(path);
  }

  /**
   * Shows the file's text. A file that cannot be read shows a message instead; Save then
   * creates it.
   */
  public void openAndDisplayFile(String path) {
    try {
      // The path is stored before reading, so a file that is missing or unreadable can still be
      // created by Save.
      this.m_file = Paths.get(path);
      this.m_textArea.setText(Files.readString(this.m_file));
      this.m_messageLabel.setText(path);
    } catch (IOException | RuntimeException e) {
      // The area is cleared so that text from an earlier file is not shown under the new path.
      this.m_textArea.setText("");
      this.m_messageLabel.setText("Cannot read coil geometry file " + path + " (" + e + "); Save creates it.");
    }
  }

  private void saveFile() {
    try {
      // Files.writeString creates a missing file and replaces all of an existing file's contents.
      Files.writeString(this.m_file, this.m_textArea.getText());
      this.m_messageLabel.setText("Saved " + this.m_file);
    } catch (IOException e) {
      // A failed save is reported only on the label, and the text stays in the area.
      this.m_messageLabel.setText("Cannot save " + this.m_file + ": " + e.getMessage());
    }
  }

  private Path m_file;
  private final JTextArea m_textArea = new JTextArea();
  private final JLabel m_messageLabel = new JLabel();
}
