/*
 * Keeps boot settings in a properties file under the user's home and prepares a per-user ILV
 * runtime folder tree from files shipped with the program. getInstance builds one shared instance
 * and calls load. load reads the ini file, writes a default base path when reading fails, rereads
 * the file, and then builds the runtime tree. Every ILV path is derived from the base directory.
 * Bundled sources are looked up beside the jar, in the jar folder's parent when that folder is
 * named dist, or in a class folder and its ancestors.
 */
package mbsq.spectrim.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class SpectrImClinicalQMRSBoot extends Properties {

  private SpectrImClinicalQMRSBoot() {
    String sep = System.getProperty("file.separator");
    setProperty(SPECTRIM_CLINICAL_QMRS_BASE_PATH, System.getProperty("user.home") + sep + ".SpectrImClinicalQMRS");
  }

  /**
   * Only the first call constructs and loads; later calls return the same object without rereading
   * the file or rebuilding the runtime.
   */
  public static SpectrImClinicalQMRSBoot getInstance() {
    if (theInstance == null) {
      theInstance = new SpectrImClinicalQMRSBoot();
      theInstance.load();
    }

    return theInstance;
  }

  public void load() {
    String sep = System.getProperty("file.separator");
    // The boot file sits in its own .SpectrImClinicalBoot folder, apart from the default base
    // folder it points to.
    m_spectrImClinicalBootFileName = System.getProperty("user.home") + sep + ".SpectrImClinicalBoot" + sep + "SpectrimClinicalQMRSBoot.ini";
    String defaultSpectrimClinicalPath = System.getProperty("user.home") + sep + ".SpectrImClinicalQMRS";

    try (InputStream in = new BufferedInputStream(new FileInputStream(m_spectrImClinicalBootFileName))) {
      load(in);
    } catch (IOException e) {
      // Any read failure, including a missing file on first start, lands here: the folder is
      // created, the base path is reset to the default and the file is written, so the next read
      // finds it.
      File file = new File(m_spectrImClinicalBootFileName);
      File dir = file.getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }

      setProperty(SPECTRIM_CLINICAL_QMRS_BASE_PATH, defaultSpectrimClinicalPath);
      save();
    }

    // Rereads the file just written; if that fails too, the values already in memory stay in
    // place.
    try (InputStream in = new BufferedInputStream(new FileInputStream(m_spectrImClinicalBootFileName))) {
      load(in);
    } catch (IOException e) {
    }

    // Runs on every load; its failures are only reported on standard error, so load never throws.
    ensureILVRuntimeSafely();
  }

  /**
   * Needs the file name set by load; write errors are printed rather than thrown, so the caller
   * cannot tell whether the file was saved.
   */
  public void save() {
    try {
      File file = new File(m_spectrImClinicalBootFileName);

      File dir = file.getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }

      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
        store(out, "SpectrIm Clinical QMRS boot settings");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public File getSpectrImClinicalQMRSBaseDirectory() {
    String sep = System.getProperty("file.separator");
    String path = getProperty(SPECTRIM_CLINICAL_QMRS_BASE_PATH);
    if (path == null || path.trim().length() == 0) {
      path = System.getProperty("user.home") + sep + ".SpectrImClinicalQMRS";
    }

    File base = new File(path);
    // A base path that names an .ini file is taken as its folder, e.g. C:\data\boot.ini gives
    // C:\data; a bare file name with no parent falls back to the default below.
    if (base.getName().toLowerCase().endsWith(".ini")) {
      base = base.getParentFile();
    }

    if (base == null) {
      base = new File(System.getProperty("user.home") + sep + ".SpectrImClinicalQMRS");
    }

    return base;
  }

  public File getILVRuntimeDirectory() {
    return new File(getSpectrImClinicalQMRSBaseDirectory(), "ILV");
  }

  public File getILVExecutableFile() {
    return new File(getILVRuntimeDirectory(), "ilv.exe");
  }

  /**
   * Creates the folder layout first, then copies bundled content into it; the executable is
   * overwritten when it looks outdated, while the data trees only fill in missing files, so
   * existing local files are kept.
   */
  public void ensureILVRuntime() throws IOException {
    File ilvDir = getILVRuntimeDirectory();
    ensureDirectory(ilvDir);
    ensureDirectory(new File(ilvDir, "models"));
    ensureDirectory(new File(ilvDir, "basissets"));
    ensureDirectory(new File(ilvDir, "basissets" + File.separator + "logs"));
    ensureDirectory(new File(ilvDir, "basissets" + File.separator + "results"));
    ensureDirectory(new File(ilvDir, "runtime"));
    ensureDirectory(new File(ilvDir, "runtime" + File.separator + "results"));
    ensureDirectory(new File(ilvDir, "tmp"));
    ensureDirectory(new File(ilvDir, "spin-systems"));
    ensureDirectory(new File(ilvDir, "sequences"));

    // ilv.exe is preferred over ilv.bin, but either one is copied to the same ilv.exe target.
    File bundledExecutable = findBundledPath("bin" + File.separator + "ilv.exe");
    if (bundledExecutable == null) {
      bundledExecutable = findBundledPath("bin" + File.separator + "ilv.bin");
    }
    if (bundledExecutable != null && bundledExecutable.isFile()) {
      copyFileIfNeeded(bundledExecutable, getILVExecutableFile(), true);
    }

    File bundledSpinSystems = findBundledPath("ilv" + File.separator + "spin-systems");
    if (bundledSpinSystems != null && bundledSpinSystems.isDirectory()) {
      copyTree(bundledSpinSystems, new File(ilvDir, "spin-systems"), false);
    }

    File bundledSequences = findBundledPath("ilv" + File.separator + "sequences");
    if (bundledSequences != null && bundledSequences.isDirectory()) {
      copyTree(bundledSequences, new File(ilvDir, "sequences"), false);
    }

    File bundledBasisSets = findBundledPath("ilv" + File.separator + "basissets");
    if (bundledBasisSets != null && bundledBasisSets.isDirectory()) {
      copyTree(bundledBasisSets, new File(ilvDir, "basissets"), false);
    }
  }

  private void ensureILVRuntimeSafely() {
    try {
      ensureILVRuntime();
    } catch (IOException e) {
      System.err.println("Could not initialize ILV runtime directory: " + e.getMessage());
    }
  }

  private void ensureDirectory(File dir) throws IOException {
    if (dir.exists()) {
      if (!dir.isDirectory()) {
        throw new IOException(dir.getAbsolutePath() + " exists but is not a directory");
      }
    } else if (!dir.mkdirs() && !dir.isDirectory()) {
      throw new IOException("Could not create directory " + dir.getAbsolutePath());
    }
  }

  private void copyTree(File source, File target, boolean overwriteExisting) throws IOException {
    if (source.isDirectory()) {
      ensureDirectory(target);
      // listFiles gives null when the folder cannot be read; the target folder is then left empty
      // rather than failing.
      File[] children = source.listFiles();
      if (children == null) {
        return;
      }

      for (int i = 0; i < children.length; i++) {
        copyTree(children[i], new File(target, children[i].getName()), overwriteExisting);
      }
    } else {
      copyFileIfNeeded(source, target, overwriteExisting);
    }
  }

  private void copyFileIfNeeded(File source, File target, boolean overwriteExisting) throws IOException {
    File parent = target.getParentFile();
    if (parent != null) {
      ensureDirectory(parent);
    }

    if (!target.exists()) {
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    } else if (overwriteExisting && (source.length() != target.length() || source.lastModified() > target.lastModified() + 1000L)) {
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  private File findBundledPath(String relativePath) {
    try {
      // The code source is the jar file in a packaged run or a class folder otherwise; a missing
      // code source or location surfaces as the caught NullPointerException.
      File codeSource = new File(SpectrImClinicalQMRSBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (codeSource.isFile()) {
        return findBundledPathForDistribution(codeSource, relativePath);
      }
      return findFromBase(codeSource, relativePath);
    } catch (URISyntaxException | NullPointerException e) {
      return null;
    }
  }

  private File findBundledPathForDistribution(File jarFile, String relativePath) {
    File jarDirectory = jarFile.getParentFile();
    File found = findDirectChild(jarDirectory, relativePath);
    if (found != null) {
      return found;
    }

    // E.g. for app/dist/x.jar with no app/dist/bin/ilv.exe, app/bin/ilv.exe is tried next.
    if (jarDirectory != null
        && "dist".equalsIgnoreCase(jarDirectory.getName())
        && jarDirectory.getParentFile() != null) {
      return findDirectChild(jarDirectory.getParentFile(), relativePath);
    }

    return null;
  }

  private File findDirectChild(File base, String relativePath) {
    if (base == null) {
      return null;
    }

    File candidate = new File(base, relativePath);
    return candidate.exists() ? candidate : null;
  }

  private File findFromBase(File base, String relativePath) {
    int i = 0;
    // Checks the start folder and at most seven parents, eight folders in all.
    for (File cursor = base; cursor != null && i < 8; cursor = cursor.getParentFile(), i++) {
      File candidate = new File(cursor, relativePath);
      if (candidate.exists()) {
        return candidate;
      }
    }

    return null;
  }

  private String m_spectrImClinicalBootFileName;
  private static SpectrImClinicalQMRSBoot theInstance = null;
  public static final String SPECTRIM_CLINICAL_QMRS_BASE_PATH = "Spectrim clinical base path";
}
