package mbsq.scanalyze.imagegraphicobjects;

/**
 * A point or vector in 3D patient space.
 */
public class Point3D {

  public Point3D(double x1, double x2, double x3) {
    m_x1 = x1;
    m_x2 = x2;
    m_x3 = x3;
  }

  public double m_x1;
  public double m_x2;
  public double m_x3;
}
