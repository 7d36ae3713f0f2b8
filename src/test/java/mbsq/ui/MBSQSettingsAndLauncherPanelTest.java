/*
 * Checks that the Save button on MBSQSettingsAndLauncherPanel stores the coil geometry path in
 * GlobalSettingsMBSQ's file under a temporary user.home, and that a blank path is refused. The
 * settings singleton is loaded before the panel is built.
 */
package mbsq.ui;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.button;
import static mbsq.SwingTestSupport.clickAndCloseDialog;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MBSQSettingsAndLauncherPanelTest {

  @TempDir
  Path home;

  private GlobalSettingsMBSQ settings;
  private MBSQSettingsAndLauncherPanel panel;

  @BeforeEach
  void pointUserHomeAtTemporaryFolder() throws Exception {
    System.setProperty("user.home", home.toString());
    settings = GlobalSettingsMBSQ.getInstance();
    settings.load();
    panel = onEdt(MBSQSettingsAndLauncherPanel::new);
  }

  @Test
  void savedPathIsReadBackByAFreshLoad() throws Exception {
    onEdt(() -> {
      all(panel, JTextField.class).get(0).setText("/data/coil/geometry.txt");
      button(panel, "Save").doClick();
    });
    // The in-memory value is changed without saving, so the assertion passes only if load() reads
    // the path back from disk.
    settings.setCoilGeometryFile("unsaved");
    settings.load();
    assertEquals("/data/coil/geometry.txt", settings.getCoilGeometryFile());
  }

  @Test
  void blankPathIsRefused() throws Exception {
    String before = settings.getCoilGeometryFile();
    // A whitespace-only path counts as blank.
    onEdt(() -> all(panel, JTextField.class).get(0).setText("  "));
    assertEquals("Please enter the coil geometry file path.", clickAndCloseDialog(button(panel, "Save")));
    settings.load();
    // After the refusal the file still holds the earlier value.
    assertEquals(before, settings.getCoilGeometryFile());
  }
}
