/*
 * Checks that MRDataLoaderAndViewerPanel scans a folder tree of DICOM files into a JTree of
 * studies and series and reports how many files it read and skipped. write() builds a small DICOM
 * file with pixelmed from a few study and series tags, and put() adds one tag. The tree rows and
 * the status label are then compared with the expected text.
 */
package mbsq.ui;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

class MRDataLoaderAndViewerPanelTest {

  @TempDir
  Path dir;

  @Test
  void loadsStudiesAndSeriesInSeriesNumberOrderAndCountsSkippedFiles() throws Exception {
    // Files 1 and 2 share series 1.1.2, so that series shows "(2 files)". The upper-case .DCM
    // extension and the nested folder a/b are read too.
    write("a/1.dcm", "1.1", "Brain", "1.1.2", "12", "T2 tra", SOPClass.MRImageStorage);
    write("a/2.DCM", "1.1", "Brain", "1.1.2", "12", "T2 tra", SOPClass.MRImageStorage);
    write("a/b/3.dcm", "1.1", "Brain", "1.1.1", "3", "T1 sag", SOPClass.MRImageStorage);
    // With no series number the series shows as "N.A." and comes last.
    write("4.dcm", "1.1", "Brain", "1.1.3", null, "Localizer", SOPClass.MRImageStorage);
    // A spectroscopy series is listed as well as the image series.
    write("c/5.dcm", "1.2", "Prostate", "1.2.1", "7", "SVS", SOPClass.MRSpectroscopyStorage);
    // A file ending in .dcm that holds plain text is counted as skipped.
    Files.writeString(dir.resolve("notes.dcm"), "not DICOM");

    MRDataLoaderAndViewerPanel panel = onEdt(() -> new MRDataLoaderAndViewerPanel(null));
    // Loading and reading the tree run in one EDT task, so the tree is complete when it is read.
    List<String> labels = onEdt(() -> {
      panel.loadDicomDirectory(dir.toFile());
      JTree tree = all(panel, JTree.class).get(0);
      List<String> rows = new ArrayList<>();
      for (int row = 0; row < tree.getRowCount(); row++) {
        // convertValueToText gives the text the tree shows for each node.
        rows.add(tree.convertValueToText(tree.getPathForRow(row).getLastPathComponent(), false, false, false, row, false));
      }
      return rows;
    });

    // The root is not listed and both studies are expanded. Series 3 comes before 12, so the sort
    // is numeric, and the numbers are shown without padding.
    assertEquals(List.of("Brain (20260101)", "3 T1 sag (1 files)", "12 T2 tra (2 files)", "N.A. Localizer (1 files)",
        "Prostate (20260101)", "7 SVS (1 files)"), labels);
    String status = dir + ": 5 DICOM files, 1 skipped (not DICOM)";
    assertTrue(all(panel, JLabel.class).stream().anyMatch(label -> status.equals(label.getText())));
  }

  private void write(String name, String studyUID, String study, String seriesUID, String number, String description,
      String sopClass) throws Exception {
    AttributeList list = new AttributeList();
    put(list, TagFromName.SOPClassUID, sopClass);
    put(list, TagFromName.SOPInstanceUID, seriesUID + "." + name.length() + name.charAt(name.length() - 5));
    put(list, TagFromName.StudyInstanceUID, studyUID);
    put(list, TagFromName.StudyDescription, study);
    put(list, TagFromName.StudyDate, "20260101");
    put(list, TagFromName.SeriesInstanceUID, seriesUID);
    put(list, TagFromName.SeriesDescription, description);
    put(list, TagFromName.Modality, "MR");
    if (number != null) {
      put(list, TagFromName.SeriesNumber, number);
    }
    // Adds the file meta information group with the explicit VR little-endian transfer syntax and
    // "TEST" as the source name.
    FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
    File file = dir.resolve(name).toFile();
    // Creates the subfolders, such as a/b, before writing.
    file.getParentFile().mkdirs();
    list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
  }

  private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
    // AttributeFactory chooses the attribute class that matches the tag's value representation in
    // the DICOM dictionary.
    Attribute attribute = AttributeFactory.newAttribute(tag);
    attribute.addValue(value);
    list.put(attribute);
  }
}
