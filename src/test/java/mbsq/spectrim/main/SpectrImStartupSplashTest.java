/*
 * Checks the startup splash timing. The first test runs the application's main and samples the
 * open windows at about 2.5 s and 5 s: first only the splash shows, then only one UIMain with
 * three tabs. The second test closes the splash at once and shows that it stays visible at about 3
 * s and is hidden by about 4.5 s.
 */
package mbsq.spectrim.main;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.ui.UIMain;

class SpectrImStartupSplashTest {

  @TempDir
  Path home;

  @Test
  void startShowsTheSplashThenOpensTheMainWindowOnce() throws Exception {
    System.setProperty("user.home", home.toString());
    SpectrImClinicalQMRS.main(new String[0]);

    Thread.sleep(2500);
    // An empty EDT task returns only after the events queued before it have run, so the window
    // states have settled.
    onEdt(() -> { });
    assertEquals(1, showing(SpectrImStartupSplash.class).size());
    assertTrue(showing(UIMain.class).isEmpty());

    Thread.sleep(2500);
    onEdt(() -> { });
    assertTrue(showing(SpectrImStartupSplash.class).isEmpty());
    List<UIMain> frames = showing(UIMain.class);
    assertEquals(1, frames.size());
    // The main window's first tabbed pane has three tabs.
    assertEquals(3, all(frames.get(0), JTabbedPane.class).get(0).getTabCount());
    // The frame is disposed so that it does not stay open after the test.
    onEdt(() -> frames.get(0).dispose());
  }

  @Test
  void closeRightAfterShowingKeepsTheSplashUpForTheMinimumTime() throws Exception {
    SpectrImStartupSplash splash = onEdt(SpectrImStartupSplash::showSplash);
    onEdt(splash::close);
    Thread.sleep(3000);
    assertTrue(onEdt(splash::isVisible));
    Thread.sleep(1500);
    assertFalse(onEdt(splash::isVisible));
  }

  private static <T extends Window> List<T> showing(Class<T> type) {
    // Window.getWindows can list windows that are no longer shown, so only those still showing are
    // kept.
    return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
        .collect(Collectors.toList());
  }
}
