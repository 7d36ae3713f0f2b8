/*
 * A settings row that shows the coil geometry file path held by GlobalSettingsMBSQ. Browse changes
 * only the text field. Only Save copies the trimmed path into the settings and calls save to write
 * the ini.
 */
package mbsq.ui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings tab: the coil geometry file path, chosen or typed, saved into GlobalSettingsMBSQ.
 */
public class MBSQSettingsAndLauncherPanel extends JPanel {

  public MBSQSettingsAndLauncherPanel() {
    super(new FlowLayout(FlowLayout.LEFT));
    this.m_coilGeometryFileField.setText(GlobalSettingsMBSQ.getInstance().getCoilGeometryFile());

    JButton browseButton = new JButton("Browse...");
    browseButton.addActionListener(e -> browseCoilGeometryFile());
    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(e -> saveSettings());

    this.add(new JLabel("Coil geometry file:"));
    this.add(this.m_coilGeometryFileField);
    this.add(browseButton);
    this.add(saveButton);
  }

  private void browseCoilGeometryFile() {
    // The chooser opens at whatever path the field holds at that moment.
    JFileChooser chooser = new JFileChooser(this.m_coilGeometryFileField.getText());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      this.m_coilGeometryFileField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  }

  private void saveSettings() {
    // The path is trimmed, and a blank value is refused with a warning, leaving the settings
    // unchanged.
    String path = this.m_coilGeometryFileField.getText().trim();
    if (path.length() == 0) {
      JOptionPane.showMessageDialog(this, "Please enter the coil geometry file path.", "MBSQ settings",
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    GlobalSettingsMBSQ settings = GlobalSettingsMBSQ.getInstance();
    // The value is set before save, because save stores all current properties to the ini.
    settings.setCoilGeometryFile(path);
    settings.save();
  }

  /**
   * The field is 60 columns wide.
   */
  private final JTextField m_coilGeometryFileField = new JTextField(60);
}
