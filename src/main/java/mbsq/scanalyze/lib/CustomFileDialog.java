package mbsq.scanalyze.lib;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog choosing a folder. It shows folders and the files with the given extension;
 * choosing such a file selects its folder.
 */
public class CustomFileDialog extends JDialog {

  public CustomFileDialog(JFrame owner, String dir, String extension) {
    super(owner, "Choose a directory", true);
    this.m_chooser = new JFileChooser(dir);
    this.m_chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    this.m_chooser.setAcceptAllFileFilterUsed(false);
    this.m_chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
    this.m_chooser.addActionListener(e -> {
      if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
        File selected = this.m_chooser.getSelectedFile();
        this.m_selectedDirectory = selected.isDirectory() ? selected : selected.getParentFile();
      }
      this.dispose();
    });

    this.setContentPane(this.m_chooser);
    this.pack();
    this.setLocationRelativeTo(owner);
  }

  /**
   * The chosen folder, or null after Cancel.
   */
  public File getSelectedDirectory() {
    return this.m_selectedDirectory;
  }

  private final JFileChooser m_chooser;
  private File m_selectedDirectory;
}
