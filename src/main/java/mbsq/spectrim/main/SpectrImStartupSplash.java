/*
 * Shows a borderless, always-on-top startup window with the application icon, a title, a
 * replaceable status line and an indeterminate progress bar, and keeps it visible for at least
 * four seconds. showSplash records when it appeared. closeThen works out the time still owed and
 * closes either at once or through a one-shot Swing timer, then runs the given follow-up action
 * after the window is disposed.
 */
package mbsq.spectrim.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

final class SpectrImStartupSplash extends JWindow {
  private static final int MINIMUM_DISPLAY_MILLIS = 4000;

  private final JLabel statusLabel;
  private long shownAtMillis;
  private Timer closeTimer;
  private Runnable afterCloseAction;

  private SpectrImStartupSplash() {
    super((Frame) null);
    setAlwaysOnTop(true);

    JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
    contentPanel.setBackground(new Color(238, 244, 240));
    contentPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(82, 96, 90)),
        BorderFactory.createEmptyBorder(18, 22, 18, 22)));

    JLabel imageLabel = new JLabel();
    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    Image icon = SpectrImApplicationIcon.loadLargestIcon();
    // Without an icon the image label stays empty and pack makes the window smaller.
    if (icon != null) {
      Image scaledIcon = icon.getScaledInstance(180, 180, Image.SCALE_SMOOTH);
      imageLabel.setIcon(new ImageIcon(scaledIcon));
    }

    JLabel titleLabel = new JLabel("spectrIm-QMRS", SwingConstants.CENTER);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 21.0f));
    titleLabel.setForeground(new Color(28, 38, 34));

    statusLabel = new JLabel("Loading and initializing...", SwingConstants.CENTER);
    statusLabel.setForeground(new Color(66, 76, 72));

    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    progressBar.setPreferredSize(new Dimension(320, 12));
    progressBar.setBorderPainted(false);

    JPanel textPanel = new JPanel(new BorderLayout(0, 8));
    textPanel.setOpaque(false);
    textPanel.add(titleLabel, BorderLayout.NORTH);
    textPanel.add(statusLabel, BorderLayout.CENTER);
    textPanel.add(progressBar, BorderLayout.SOUTH);

    contentPanel.add(imageLabel, BorderLayout.NORTH);
    contentPanel.add(textPanel, BorderLayout.CENTER);

    setContentPane(contentPanel);
    // pack runs before centring so the window is centred at its final size.
    pack();
    setLocationRelativeTo(null);
  }

  static SpectrImStartupSplash showSplash() {
    SpectrImStartupSplash splash = new SpectrImStartupSplash();
    splash.shownAtMillis = System.currentTimeMillis();
    splash.setVisible(true);
    splash.toFront();
    return splash;
  }

  void setStatus(String status) {
    // Null or blank text is ignored, keeping the previous message.
    if (status != null && status.trim().length() > 0) {
      statusLabel.setText(status);
    }
  }

  void close() {
    closeThen(null);
  }

  void closeThen(final Runnable afterCloseAction) {
    this.afterCloseAction = afterCloseAction;
    setStatus("Starting clinical viewer...");
    toFront();

    // E.g. called 1500 ms after showSplash this waits 2500 ms; called after 4500 ms it gives -500
    // and closes immediately.
    int remainingMillis = (int) (MINIMUM_DISPLAY_MILLIS -
        (System.currentTimeMillis() - shownAtMillis));
    if (remainingMillis <= 0) {
      closeNow();
    } else {
      // Swing timers fire on the event dispatch thread, so closeNow and the follow-up action run
      // there.
      closeTimer = new Timer(remainingMillis, event -> closeNow());
      closeTimer.setRepeats(false);
      closeTimer.start();
    }
  }

  private void closeNow() {
    if (closeTimer != null) {
      closeTimer.stop();
      closeTimer = null;
    }
    setVisible(false);
    dispose();
    // The action is cleared after running so it fires only once.
    if (afterCloseAction != null) {
      afterCloseAction.run();
      afterCloseAction = null;
    }
  }
}
