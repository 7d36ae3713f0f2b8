/*
 * Left is a tree of studies and their series, and right is a viewer area. loadDicomDirectory
 * collects the .dcm files under a folder and reads each with PixelMed. addFile groups each file
 * into a Study keyed by StudyInstanceUID and a Series keyed by SeriesInstanceUID. The tree is then
 * rebuilt, replacing its previous contents. Selecting a series node calls showSeries, which shows
 * the series' first file as an image, or a text line for spectroscopy. label gives each node its
 * text.
 */
package mbsq.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomFileUtilities;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.display.SingleImagePanel;
import com.pixelmed.display.SourceImage;

import mbsq.spectrim.patientbrowser.Series;
import mbsq.spectrim.patientbrowser.Study;

/**
 * MR data loader/viewer tab: loads the DICOM files of a folder into studies and series, shows them
 * in a tree and the first image of the selected series.
 */
public class MRDataLoaderAndViewerPanel extends JPanel {

  /**
   * Only a Modality of exactly "MR" maps to MODALITY_MR.
   */
  public static final int MODALITY_MR = 0;
  public static final int MODALITY_OTHER = 1;

  /**
   * These are the values that orientation returns.
   */
  public static final int ORIENTATION_UNKNOWN = 0;
  public static final int ORIENTATION_SAGITTAL = 1;
  public static final int ORIENTATION_CORONAL = 2;
  public static final int ORIENTATION_TRANSVERSAL = 3;

  public MRDataLoaderAndViewerPanel(JFrame owner) {
    super(new BorderLayout());
    this.m_owner = owner;
    // Nodes show label's text instead of the user object's toString.
    this.m_tree = new JTree(this.m_treeModel) {
      @Override
      public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        return label(((DefaultMutableTreeNode) value).getUserObject());
      }
    };
    // With the root hidden, studies appear as the top-level rows.
    this.m_tree.setRootVisible(false);
    this.m_tree.addTreeSelectionListener(e -> {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.m_tree.getLastSelectedPathComponent();
      // Selecting a study node leaves the viewer as it was.
      if (node != null && node.getUserObject() instanceof Series) {
        showSeries((Series) node.getUserObject());
      }
    });

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(this.m_tree), this.m_viewer);
    splitPane.setDividerLocation(400);
    this.add(splitPane, BorderLayout.CENTER);
    this.add(this.m_statusLabel, BorderLayout.SOUTH);
  }

  /**
   * Reads every *.dcm file in the folder and its sub-folders into the tree; files that do not read
   * as DICOM are skipped and counted.
   */
  public void loadDicomDirectory(File directory) {
    List<Path> files;
    // Files.walk goes through sub-folders, and try-with-resources closes the stream.
    try (Stream<Path> walk = Files.walk(directory.toPath())) {
      // The name is lower-cased with Locale.US, so "IMG.DCM" also matches. Sorting the paths fixes
      // the file order within each series.
      files = walk.filter(p -> p.getFileName().toString().toLowerCase(Locale.US).endsWith(".dcm"))
          .filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    } catch (IOException | RuntimeException e) {
      JOptionPane.showMessageDialog(this.m_owner, "Cannot read " + directory + ": " + e.getMessage(), "Mount Dicom directory",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    // LinkedHashMap keeps studies in the order their first file appears in the sorted list.
    Map<String, Study> studies = new LinkedHashMap<String, Study>();
    int skipped = 0;
    for (Path path : files) {
      AttributeList list = new AttributeList();
      try {
        // Files that fail the DICOM check and files that fail to read both count as skipped.
        if (!DicomFileUtilities.isDicomOrAcrNemaFile(path.toFile())) {
          skipped++;
          continue;
        }
        list.read(path.toFile());
      } catch (IOException | DicomException e) {
        skipped++;
        continue;
      }
      addFile(studies, list, path.toString());
    }

    // The old tree is cleared only after the walk has succeeded.
    this.m_root.removeAllChildren();
    for (Study study : studies.values()) {
      DefaultMutableTreeNode studyNode = new DefaultMutableTreeNode(study);
      for (Series series : study.getSortedBySeriesNumberSeries()) {
        studyNode.add(new DefaultMutableTreeNode(series));
      }
      this.m_root.add(studyNode);
    }
    // reload tells the JTree that the structure changed; without it, the old nodes would stay on
    // screen.
    this.m_treeModel.reload();
    // getRowCount is read again on each pass, so rows revealed by an expansion are visited as
    // well.
    for (int row = 0; row < this.m_tree.getRowCount(); row++) {
      this.m_tree.expandRow(row);
    }
    // For example, 10 .dcm files with 2 skipped shows "8 DICOM files, 2 skipped".
    this.m_statusLabel.setText(directory + ": " + (files.size() - skipped) + " DICOM files, " + skipped + " skipped (not DICOM)");

    // The status line is set even when no study was found.
    if (studies.isEmpty()) {
      JOptionPane.showMessageDialog(this.m_owner, "No DICOM files found in " + directory, "Mount Dicom directory",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private static void addFile(Map<String, Study> studies, AttributeList list, String file) {
    String studyUID = value(list, TagFromName.StudyInstanceUID);
    String studyDate = value(list, TagFromName.StudyDate);
    // Description and date come from the first file of each study, and later files do not change
    // them.
    Study study = studies.computeIfAbsent(studyUID,
        uid -> new Study(value(list, TagFromName.StudyDescription), uid, studyDate));

    String seriesUID = value(list, TagFromName.SeriesInstanceUID);
    // A null result means this is the first file of its series within this study.
    Series series = study.getSeries(seriesUID);
    if (series == null) {
      // An empty series number becomes "N.A.", and an empty series date falls back to the study
      // date.
      String number = value(list, TagFromName.SeriesNumber).trim();
      String date = value(list, TagFromName.SeriesDate);
      series = new Series(value(list, TagFromName.SeriesDescription),
          number.length() == 0 ? "N.A." : number,
          seriesUID,
          date.length() == 0 ? studyDate : date,
          "MR".equals(value(list, TagFromName.Modality)) ? MODALITY_MR : MODALITY_OTHER,
          SOPClass.MRSpectroscopyStorage.equals(value(list, TagFromName.SOPClassUID)),
          orientation(Attribute.getDoubleValues(list, TagFromName.ImageOrientationPatient)));
      study.addSeries(series);
    }
    // Every file is added, including the one that created the series.
    series.addFile(file);
  }

  /**
   * The orientation is that of the largest component of the slice normal, row x column.
   */
  private static int orientation(double[] iop) {
    // A missing or short orientation tag gives ORIENTATION_UNKNOWN.
    if (iop == null || iop.length < 6) {
      return ORIENTATION_UNKNOWN;
    }
    // These are the absolute components of the row-cosine x column-cosine cross product. For row
    // (1,0,0) and column (0,1,0), nx = 0, ny = 0 and nz = 1, which is transversal. On ties, x wins
    // over y and z, and y wins over z.
    double nx = Math.abs(iop[1] * iop[5] - iop[2] * iop[4]);
    double ny = Math.abs(iop[2] * iop[3] - iop[0] * iop[5]);
    double nz = Math.abs(iop[0] * iop[4] - iop[1] * iop[3]);
    if (nx >= ny && nx >= nz) {
      return ORIENTATION_SAGITTAL;
    }
    return ny >= nz ? ORIENTATION_CORONAL : ORIENTATION_TRANSVERSAL;
  }

  private static String value(AttributeList list, AttributeTag tag) {
    // A missing tag gives an empty string, not null.
    return Attribute.getSingleStringValueOrEmptyString(list, tag);
  }

  private static String label(Object node) {
    if (node instanceof Study) {
      Study study = (Study) node;
      return study.getDescription() + " (" + study.getDate() + ")";
    }
    if (node instanceof Series) {
      Series series = (Series) node;
      // Drops the zero padding that sorts the numbers: "0000003" is shown as "3".
      return series.getSeriesNr().replaceFirst("^0+(?=\\d)", "") + " " + series.getDescription()
          + " (" + series.getFiles().size() + " files)";
    }
    // This covers the hidden root, whose user object is not a Study or Series.
    return String.valueOf(node);
  }

  private void showSeries(Series series) {
    // The previous content is removed before the new view is added.
    this.m_viewer.removeAll();
    if (series.isSpectroscopy()) {
      // Spectroscopy series are not rendered; only their file count is shown.
      this.m_viewer.add(new JLabel("Spectroscopy series: " + series.getFiles().size() + " files"), BorderLayout.NORTH);
    } else {
      try {
        // Only the first file of the series is displayed.
        this.m_viewer.add(new SingleImagePanel(new SourceImage(series.getFiles().getFirst())), BorderLayout.CENTER);
      } catch (IOException | DicomException e) {
        this.m_viewer.add(new JLabel("Cannot show " + series.getFiles().getFirst() + ": " + e.getMessage()), BorderLayout.NORTH);
      }
    }
    // The viewer's children have changed, so layout and painting must be redone.
    this.m_viewer.revalidate();
    this.m_viewer.repaint();
  }

  private final JFrame m_owner;
  private final DefaultMutableTreeNode m_root = new DefaultMutableTreeNode();
  private final DefaultTreeModel m_treeModel = new DefaultTreeModel(this.m_root);
  private final JTree m_tree;
  private final JPanel m_viewer = new JPanel(new BorderLayout());
  /**
   * A single space gives the label its height before the first load.
   */
  private final JLabel m_statusLabel = new JLabel(" ");
}
