package mbsq.spectrim.grid;

import javax.swing.SwingUtilities;

import mbsq.scanalyze.imagegraphicobjects.Point3D;

/**
 * Opens the CSI grid geometry editor on a 16 x 16 x 1 grid of 10 mm voxels and prints the grid
 * each time the editor reports an update.
 */
public class CSIGridEditorExample {

    public static void main(String[] args) {
        CSIGrid grid = new CSIGrid(new Point3D(-80, -80, 0), new Point3D(10, 0, 0), new Point3D(0, 10, 0),
                new Point3D(0, 0, 10), 16, 16, 1);
        SwingUtilities.invokeLater(() -> {
            CSIGridGeometryEditorFrame frame = new CSIGridGeometryEditorFrame(grid);
            frame.addActionListener(e -> {
                Point3D[] intersections = grid.getIntersections();
                System.out.println(e.getActionCommand() + ": topLeft=" + text(grid.getTopLeftPoint())
                        + " v1=" + text(grid.getDir1()) + " v2=" + text(grid.getDir2()) + " v3=" + text(grid.getDir3())
                        + " intersections=" + intersections.length
                        + " last=" + text(intersections[intersections.length - 1]));
            });
            frame.setVisible(true);
        });
    }

    private static String text(Point3D p) {
        return "(" + p.m_x1 + ", " + p.m_x2 + ", " + p.m_x3 + ")";
    }
}
