/*
 * Test helpers for Swing. onEdt runs work synchronously on the event thread and rethrows any
 * Exception from the work in the calling thread. all and button search a component tree
 * recursively. clickAndCloseDialog clicks a button asynchronously, polls the open windows until a
 * showing dialog contains a JOptionPane, disposes that dialog and returns its message.
 */
package mbsq;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing components from tests: work on the event thread, component look-up, and clicks
 * that open a message dialog.
 */
public final class SwingTestSupport {

  private SwingTestSupport() {
  }

  public static <T> T onEdt(Callable<T> work) throws Exception {
    // Atomic references carry the result and the failure from the event thread back to the caller.
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(work.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      // The exception is rethrown as it was raised, not wrapped.
      throw failure.get();
    }
    return result.get();
  }

  public static void onEdt(Runnable work) throws Exception {
    SwingUtilities.invokeAndWait(work);
  }

  /** The components of that type under root, in the order they were added. */
  public static <T extends Component> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // The search is depth-first, so a matching container comes before matches inside it.
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(all((Container) child, type));
      }
    }
    return found;
  }

  public static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
    // This returns the first match in that order; having none fails the test with an
    // AssertionError.
    return all(root, type).stream().filter(b -> text.equals(b.getText())).findFirst()
        .orElseThrow(() -> new AssertionError("no button " + text));
  }

  public static JButton button(Container root, String text) {
    return button(root, JButton.class, text);
  }

  /**
   * Clicks the button on the event thread, closes the message dialog it opens and returns the
   * dialog's message.
   */
  public static String clickAndCloseDialog(JButton button) throws Exception {
    // invokeLater is used because a modal dialog opened by the click blocks doClick until the
    // dialog closes, so invokeAndWait would wait forever.
    SwingUtilities.invokeLater(button::doClick);
    // The helper polls every 50 ms for up to 10 seconds.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      for (Window window : Window.getWindows()) {
        List<JOptionPane> panes = window instanceof JDialog && window.isShowing()
            ? all((JDialog) window, JOptionPane.class) : List.of();
        if (!panes.isEmpty()) {
          SwingUtilities.invokeLater(window::dispose);
          // This empty task waits until the queued dispose has run on the event thread.
          onEdt(() -> { });
          return String.valueOf(panes.get(0).getMessage());
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog opened");
  }
}
