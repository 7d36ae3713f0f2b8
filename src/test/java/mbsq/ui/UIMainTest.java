/*
 * Checks that the main frame's settings tab and coil geometry tab work through the shared
 * GlobalSettingsMBSQ. A path saved in the settings tab is shown in the coil tab's editor once tab
 * 1 is selected. user.home points at a temporary folder, and the settings are loaded before the
 * frame is built.
 */
package mbsq.ui;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.button;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIMainTest {

  @TempDir
  Path home;

  @Test
  void pathSavedInSettingsTabIsShownInCoilGeometryTab() throws Exception {
    System.setProperty("user.home", home.toString());
    GlobalSettingsMBSQ.getInstance().load();
    Path coilFile = home.resolve("coil.txt");
    Files.writeString(coilFile, "coil 1 2 3");

    UIMain frame = onEdt(UIMain::new);
    try {
      onEdt(() -> {
        MBSQSettingsAndLauncherPanel settings = all(frame, MBSQSettingsAndLauncherPanel.class).get(0);
        all(settings, JTextField.class).get(0).setText(coilFile.toString());
        button(settings, "Save").doClick();
        // Selecting tab 1 after the save makes the coil editor show the saved file.
        all(frame, JTabbedPane.class).get(0).setSelectedIndex(1);
      });
      CoilFileViewerEditor editor = all(frame, CoilFileViewerEditor.class).get(0);
      // The text area is read on the EDT, once the earlier task has finished.
      assertEquals("coil 1 2 3", onEdt(() -> all(editor, JTextArea.class).get(0).getText()));
    } finally {
      // Disposing in finally closes the frame even when the assertion fails.
      onEdt(frame::dispose);
    }
  }
}
