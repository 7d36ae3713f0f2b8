/*
 * Checks that CoilFileViewerEditor shows a text file in a text area and writes the edited text
 * back on Save, including when the file did not exist. Each edit and click runs in one EDT task,
 * and the file is read after that task returns.
 */
package mbsq.ui;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.button;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoilFileViewerEditorTest {

  @TempDir
  Path dir;

  @Test
  void editAndSaveWritesTheFile() throws Exception {
    Path file = dir.resolve("coil.txt");
    Files.writeString(file, "old");
    CoilFileViewerEditor editor = onEdt(() -> new CoilFileViewerEditor(file.toString()));
    onEdt(() -> {
      JTextArea text = all(editor, JTextArea.class).get(0);
      assertEquals("old", text.getText());
      text.setText("new geometry");
      button(editor, "Save").doClick();
    });
    // The file is checked right after the EDT task, so Save must write before the click returns.
    assertEquals("new geometry", Files.readString(file));
  }

  @Test
  void missingFileShowsAMessageAndSaveCreatesIt() throws Exception {
    Path file = dir.resolve("missing.txt");
    CoilFileViewerEditor editor = onEdt(() -> new CoilFileViewerEditor(file.toString()));
    onEdt(() -> {
      // A missing file gives a message in the first label instead of an exception, and Save then
      // creates the file.
      assertTrue(all(editor, JLabel.class).get(0).getText().startsWith("Cannot read coil geometry file"));
      all(editor, JTextArea.class).get(0).setText("created");
      button(editor, "Save").doClick();
    });
    assertEquals("created", Files.readString(file));
  }
}
