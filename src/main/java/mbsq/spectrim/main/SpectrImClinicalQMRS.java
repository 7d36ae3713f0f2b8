package mbsq.spectrim.main;

import javax.swing.SwingUtilities;

import mbsq.ui.UIMain;

/**
 * Start of spectrIm-QMRS: shows the splash while the boot settings are read and the ILV runtime
 * is prepared, then opens the main window.
 */
public final class SpectrImClinicalQMRS {

  private SpectrImClinicalQMRS() {
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      SpectrImStartupSplash splash = SpectrImStartupSplash.showSplash();
      splash.setStatus("Reading boot settings and preparing the ILV runtime...");
      SpectrImClinicalQMRSBoot.getInstance();
      splash.closeThen(UIMain::new);
    });
  }
}
