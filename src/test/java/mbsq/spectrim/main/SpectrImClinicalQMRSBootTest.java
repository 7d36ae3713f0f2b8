/*
 * Checks SpectrImClinicalQMRSBoot, a singleton that keeps the base folder in an ini file under
 * user.home/.SpectrImClinicalBoot. Before each test, user.home points at a fresh folder. The first
 * test shows that load() writes a default the first time and later reads a saved path. The second
 * shows that ensureILVRuntime builds the ILV folder tree without touching existing files and fails
 * when a folder's place is taken by a file.
 */
package mbsq.spectrim.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpectrImClinicalQMRSBootTest {

  @TempDir
  Path home;

  private SpectrImClinicalQMRSBoot boot;
  private File ini;

  @BeforeEach
  void pointUserHomeAtTemporaryFolder() {
    System.setProperty("user.home", home.toString());
    ini = home.resolve(".SpectrImClinicalBoot/SpectrimClinicalQMRSBoot.ini").toFile();
    // The instance is shared by both tests, so each test sets or loads the base path it relies on.
    boot = SpectrImClinicalQMRSBoot.getInstance();
  }

  @Test
  void loadWritesDefaultsThenReadsTheSavedBasePath() throws IOException {
    boot.load();
    // The first load writes user.home/.SpectrImClinicalQMRS as the default base path.
    assertEquals(home.resolve(".SpectrImClinicalQMRS").toString(),
        read(ini).getProperty(SpectrImClinicalQMRSBoot.SPECTRIM_CLINICAL_QMRS_BASE_PATH));

    Properties saved = new Properties();
    File qmrs = home.resolve("data/qmrs").toFile();
    // The stored value names a file inside qmrs, and the base directory that comes back is its
    // parent folder.
    saved.setProperty(SpectrImClinicalQMRSBoot.SPECTRIM_CLINICAL_QMRS_BASE_PATH, new File(qmrs, "boot.ini").getPath());
    try (OutputStream out = new FileOutputStream(ini)) {
      saved.store(out, null);
    }
    boot.load();
    assertEquals(qmrs, boot.getSpectrImClinicalQMRSBaseDirectory());
    // Loading also creates ILV/sequences under the base directory.
    assertTrue(new File(qmrs, "ILV/sequences").isDirectory());
  }

  @Test
  void ensureILVRuntimeCreatesTheTreeKeepsFilesAndRefusesAPlainFile() throws IOException {
    // The path is set in memory only, with no load or save.
    boot.setProperty(SpectrImClinicalQMRSBoot.SPECTRIM_CLINICAL_QMRS_BASE_PATH, home.resolve("base").toString());
    File ilv = boot.getILVRuntimeDirectory();
    // A file put there first checks that ensureILVRuntime creates only what is missing.
    File model = new File(ilv, "models/kept.ilvmodel");
    model.getParentFile().mkdirs();
    Files.writeString(model.toPath(), "mine");

    boot.ensureILVRuntime();
    // Seven folders must exist after the call.
    for (String dir : new String[] {"models", "basissets/logs", "basissets/results", "runtime/results", "tmp",
        "spin-systems", "sequences"}) {
      assertTrue(new File(ilv, dir).isDirectory(), dir);
    }
    assertEquals("mine", Files.readString(model.toPath()));

    Files.delete(new File(ilv, "tmp").toPath());
    // A plain file named tmp stands where the folder should be, so the call must throw instead of
    // going on.
    Files.writeString(new File(ilv, "tmp").toPath(), "not a folder");
    assertThrows(IOException.class, boot::ensureILVRuntime);
  }

  private static Properties read(File file) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    return properties;
  }
}
