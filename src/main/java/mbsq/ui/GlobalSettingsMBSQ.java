package mbsq.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * MBSQ settings of this user, kept as properties in a per-user ini file.
 */
public class GlobalSettingsMBSQ extends Properties {

  private GlobalSettingsMBSQ() {
  }

  /**
   * Lazily created single instance. The first call also reads the ini.
   */
  public static GlobalSettingsMBSQ getInstance() {
    if (theInstance == null) {
      theInstance = new GlobalSettingsMBSQ();
      theInstance.load();
    }

    return theInstance;
  }

  public void load() {
    String sep = System.getProperty("file.separator");
    String settingsDir = System.getProperty("user.home") + sep + ".MBSQ";
    m_settingsFileName = settingsDir + sep + "GlobalSettingsMBSQ.ini";
    // Default set before the ini is read, so the key exists even when the file lacks it.
    setProperty(COIL_GEOMETRY_FILE, settingsDir + sep + "CoilGeometry.txt");

    try (InputStream in = new BufferedInputStream(new FileInputStream(m_settingsFileName))) {
      // Values read from the file replace the default.
      load(in);
    } catch (IOException e) {
      // No ini yet: one holding the defaults is written.
      save();
    }
  }

  public void save() {
    try {
      File file = new File(m_settingsFileName);

      File dir = file.getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }

      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
        store(out, "MBSQ settings");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public String getCoilGeometryFile() {
    return getProperty(COIL_GEOMETRY_FILE);
  }

  public void setCoilGeometryFile(String path) {
    setProperty(COIL_GEOMETRY_FILE, path);
  }

  private String m_settingsFileName;
  private static GlobalSettingsMBSQ theInstance = null;
  public static final String COIL_GEOMETRY_FILE = "Coil geometry file";
}
