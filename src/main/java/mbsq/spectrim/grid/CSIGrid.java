package mbsq.spectrim.grid;

import mbsq.scanalyze.imagegraphicobjects.Point3D;

/**
 * CSI voxel grid: the first voxel corner, three voxel step vectors and the number of voxels along
 * each. The intersections are the points where the voxel edges meet.
 */
public class CSIGrid {

  public CSIGrid(Point3D topLeftPoint, Point3D dir1, Point3D dir2, Point3D dir3, int voxels1, int voxels2, int voxels3) {
    m_voxels1 = voxels1;
    m_voxels2 = voxels2;
    m_voxels3 = voxels3;
    setGeometryFromTopLeftAndStepVectors(topLeftPoint, dir1, dir2, dir3, true);
  }

  /**
   * Deep copy: every point is copied, so the two grids share none.
   */
  public CSIGrid(CSIGrid other) {
    m_voxels1 = other.m_voxels1;
    m_voxels2 = other.m_voxels2;
    m_voxels3 = other.m_voxels3;
    setGeometryFromTopLeftAndStepVectors(copy(other.m_topLeftPoint), copy(other.m_dir1),
        copy(other.m_dir2), copy(other.m_dir3), false);
    m_intersections = new Point3D[other.m_intersections.length];
    for (int i = 0; i < m_intersections.length; i++) {
      m_intersections[i] = copy(other.m_intersections[i]);
    }
  }

  /**
   * Stores the new geometry. The intersections are recomputed only when the flag is set, and
   * otherwise keep the positions of the previous geometry.
   */
  public void setGeometryFromTopLeftAndStepVectors(Point3D topLeftPoint, Point3D dir1, Point3D dir2, Point3D dir3, boolean recalculateIntersections) {
    m_topLeftPoint = topLeftPoint;
    m_dir1 = dir1;
    m_dir2 = dir2;
    m_dir3 = dir3;
    if (recalculateIntersections) {
      calculateIntersections();
    }
  }

  /**
   * Index i + j * (voxels1 + 1) + k * (voxels1 + 1) * (voxels2 + 1) holds
   * topLeft + i * dir1 + j * dir2 + k * dir3.
   */
  private void calculateIntersections() {
    m_intersections = new Point3D[(m_voxels1 + 1) * (m_voxels2 + 1) * (m_voxels3 + 1)];
    int n = 0;
    for (int k = 0; k <= m_voxels3; k++) {
      for (int j = 0; j <= m_voxels2; j++) {
        for (int i = 0; i <= m_voxels1; i++) {
          m_intersections[n++] = new Point3D(
              m_topLeftPoint.m_x1 + i * m_dir1.m_x1 + j * m_dir2.m_x1 + k * m_dir3.m_x1,
              m_topLeftPoint.m_x2 + i * m_dir1.m_x2 + j * m_dir2.m_x2 + k * m_dir3.m_x2,
              m_topLeftPoint.m_x3 + i * m_dir1.m_x3 + j * m_dir2.m_x3 + k * m_dir3.m_x3);
        }
      }
    }
  }

  private static Point3D copy(Point3D p) {
    return new Point3D(p.m_x1, p.m_x2, p.m_x3);
  }

  public Point3D getTopLeftPoint() {
    return m_topLeftPoint;
  }

  public Point3D getDir1() {
    return m_dir1;
  }

  public Point3D getDir2() {
    return m_dir2;
  }

  public Point3D getDir3() {
    return m_dir3;
  }

  public Point3D[] getIntersections() {
    return m_intersections;
  }

  private Point3D m_topLeftPoint;
  private Point3D m_dir1;
  private Point3D m_dir2;
  private Point3D m_dir3;
  private final int m_voxels1;
  private final int m_voxels2;
  private final int m_voxels3;
  private Point3D[] m_intersections;
}
