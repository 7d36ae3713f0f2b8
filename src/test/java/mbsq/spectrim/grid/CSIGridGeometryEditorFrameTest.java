/*
 * Checks how CSIGridGeometryEditorFrame edits a CSIGrid through its twelve text fields. Each test
 * opens the editor on a 2 x 2 x 1 grid at the origin with unit direction vectors and counts the
 * frame's action events. Field edits and the swap, invert and normalise buttons change only the
 * fields. Apply and Restore write to the grid and fire a notification, and bad input leaves both
 * the grid and the counter unchanged.
 */
package mbsq.spectrim.grid;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.button;
import static mbsq.SwingTestSupport.clickAndCloseDialog;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mbsq.scanalyze.imagegraphicobjects.Point3D;

class CSIGridGeometryEditorFrameTest {

  private CSIGrid grid;
  private CSIGridGeometryEditorFrame frame;
  private List<JTextField> fields;
  /**
   * Counts the frame's action events, which are raised on the EDT and read from the test thread.
   */
  private final AtomicInteger notified = new AtomicInteger();

  @BeforeEach
  void openEditor() throws Exception {
    grid = new CSIGrid(new Point3D(0, 0, 0), new Point3D(1, 0, 0), new Point3D(0, 1, 0), new Point3D(0, 0, 1), 2, 2, 1);
    frame = onEdt(() -> new CSIGridGeometryEditorFrame(grid));
    frame.addActionListener(e -> notified.incrementAndGet());
    // The fields come in the same order as geometry(): indices 0 to 2 are the top-left point, then
    // 3 to 5 for v1, 6 to 8 for v2 and 9 to 11 for v3.
    fields = all(frame, JTextField.class);
  }

  @AfterEach
  void closeEditor() throws Exception {
    onEdt(frame::dispose);
  }

  /** topLeft, v1, v2 and v3 of the grid, 12 numbers. */
  private double[] geometry() {
    double[] values = new double[12];
    Point3D[] points = {grid.getTopLeftPoint(), grid.getDir1(), grid.getDir2(), grid.getDir3()};
    for (int i = 0; i < 4; i++) {
      values[3 * i] = points[i].m_x1;
      values[3 * i + 1] = points[i].m_x2;
      values[3 * i + 2] = points[i].m_x3;
    }
    return values;
  }

  private double[] fieldValues() {
    return fields.stream().mapToDouble(f -> Double.parseDouble(f.getText())).toArray();
  }

  private static double[] xyz(Point3D p) {
    return new double[] {p.m_x1, p.m_x2, p.m_x3};
  }

  private void click(String text) throws Exception {
    onEdt(() -> button(frame, text).doClick());
  }

  @Test
  void applyWritesTheGeometryAndRecalculatesIntersectionsOnlyWhenTicked() throws Exception {
    // Field 3 is v1's x, so v1 becomes (2, 0, 0).
    onEdt(() -> fields.get(3).setText("2"));
    click("Apply");
    assertArrayEquals(new double[] {2, 0, 0}, xyz(grid.getDir1()));
    assertEquals(1, notified.get());
    Point3D[] intersections = grid.getIntersections();
    // A 2 x 2 x 1 grid has 3 * 3 * 2 = 18 corner points, and the last is 2 * v1 + 2 * v2 + 1 * v3
    // = (4, 2, 1).
    assertEquals(18, intersections.length);
    assertArrayEquals(new double[] {4, 2, 1}, xyz(intersections[17]));

    onEdt(() -> {
      // With the first check box cleared, Apply moves the top-left point to x = 10 but leaves
      // intersection 17 at its old (4, 2, 1).
      all(frame, JCheckBox.class).get(0).setSelected(false);
      fields.get(0).setText("10");
    });
    click("Apply");
    assertEquals(10, grid.getTopLeftPoint().m_x1);
    assertEquals(2, notified.get());
    assertArrayEquals(new double[] {4, 2, 1}, xyz(grid.getIntersections()[17]));
  }

  @Test
  void swapAndInvertChangeOnlyTheFieldsAndRestoreBringsBackTheOriginal() throws Exception {
    double[] original = geometry();
    // Trace: Invert gives v1 = (-1, 0, 0), and the swap then gives v1 = (0, 1, 0) and v2 = (-1, 0,
    // 0). The position swap keeps (0, 0, 0), and after x is set to 5 the second swap turns (5, 0,
    // 0) into (0, 0, 5).
    click("Invert v1");
    click("Orientation: v1 <-> v2");
    click("Position: x <-> z");
    onEdt(() -> fields.get(0).setText("5"));
    click("Position: x <-> z");
    assertArrayEquals(new double[] {0, 0, 5, 0, 1, 0, -1, 0, 0, 0, 0, 1}, fieldValues(), 0.0);
    assertArrayEquals(original, geometry());
    assertEquals(0, notified.get());

    // Apply copies the fields into the grid and Restore brings back the starting geometry, each
    // firing one notification, so the count ends at 2.
    click("Apply");
    assertArrayEquals(fieldValues(), geometry());
    click("Restore original grid");
    assertArrayEquals(original, geometry());
    assertArrayEquals(original, fieldValues());
    assertEquals(2, notified.get());
  }

  @Test
  void normaliseKeepsVoxelLengthsAndMakesTheVectorsRightHanded() throws Exception {
    onEdt(() -> {
      // The inputs are v1 = (2, 0, 0), v2 = (1, 3, 0) and v3 = (0, 0, -4). The expected result
      // keeps their lengths of 2, sqrt(10) and 4, removes v2's part along v1 and flips v3 so that
      // v1 x v2 points along it.
      String[] values = {"2", "0", "0", "1", "3", "0", "0", "0", "-4"};
      for (int i = 0; i < values.length; i++) {
        fields.get(3 + i).setText(values[i]);
      }
    });
    click("Normalise directions, keep voxel lengths");
    assertArrayEquals(new double[] {0, 0, 0, 2, 0, 0, 0, Math.sqrt(10), 0, 0, 0, 4}, fieldValues(), 1e-9);
  }

  @Test
  void unparsableFieldOrZeroVectorLeavesTheGridUnchanged() throws Exception {
    double[] original = geometry();
    // Field 4 is v1's y component, so the message names "y".
    onEdt(() -> fields.get(4).setText("abc"));
    assertEquals("Invalid y value: abc", clickAndCloseDialog(button(frame, "Apply")));
    onEdt(() -> {
      // This puts v1's y back to 0 and makes v2 = (0, 0, 0), which Apply refuses as zero length.
      fields.get(4).setText("0");
      fields.get(6).setText("0");
      fields.get(7).setText("0");
    });
    assertTrue(clickAndCloseDialog(button(frame, "Apply")).contains("zero length"));
    assertArrayEquals(original, geometry());
    assertEquals(0, notified.get());
  }
}
