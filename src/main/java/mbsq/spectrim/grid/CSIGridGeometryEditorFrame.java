/*
 * Lets a user view and edit the geometry of a live CSIGrid (a corner point and three step vectors)
 * through four text-field panels, keeping a snapshot taken at construction for restoring. Every
 * action reads the panels, transforms or validates the values, writes them back and refreshes the
 * read-only report in outputArea. Only applyToGrid and restoreOriginalGrid call
 * setGeometryFromTopLeftAndStepVectors on the grid and then fire the single registered
 * ActionListener. Field-parse and validation failures surface as IllegalArgumentException, which
 * each handler turns into an error dialog without changing the grid.
 */
package mbsq.spectrim.grid;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import mbsq.scanalyze.imagegraphicobjects.Point3D;

/**
 * Editor for a CSIGrid.
 *
 * A CSI grid is represented by:
 *     topLeftPoint = first voxel corner
 *     vect1, vect2, vect3 = step vectors describing the voxel grid
 *
 * The 9 test buttons swap two step vectors, swap two coordinates of the top-left point,
 * or invert one step vector. They only change the editor fields; Apply writes them to the grid.
 */
public class CSIGridGeometryEditorFrame extends JFrame
{
    /**
     * The grid passed in; Apply and Restore mutate it in place, so callers holding the same
     * reference see the change.
     */
    private final CSIGrid grid;
    /**
     * Snapshot built from grid in the constructor, before any edit; it is only read afterwards, as
     * the source for Restore.
     */
    private final CSIGrid originalGrid;

    /**
     * Each panel holds its values only as text; getPoint re-parses on every read, so these fields
     * are the editor's working state between actions.
     */
    private final VectorPanel topLeftPanel;
    private final VectorPanel dir1Panel;
    private final VectorPanel dir2Panel;
    private final VectorPanel dir3Panel;
    /**
     * Its state is passed as the last argument of each setGeometryFromTopLeftAndStepVectors call,
     * on both Apply and Restore.
     */
    private final JCheckBox recalcIntersectionsCheckBox = new JCheckBox(
            "Recalculate intersections",
            true
    );

    /**
     * Eight rows by seventy columns of monospaced text, so the padded labels in geometryText line
     * up.
     */
    private final JTextArea outputArea = new JTextArea(8, 70);

    public CSIGridGeometryEditorFrame(CSIGrid grid)
    {
        super("CSI Grid Geometry Editor");

        // Checked first so the copy and getter calls below never run on null.
        if (grid == null)
            throw new IllegalArgumentException("grid must not be null");

        this.grid = grid;
        this.originalGrid = new CSIGrid(grid);

        // The panels must exist before buildGui adds them; loadFromGrid then writes the same
        // values again and fills outputArea.
        this.topLeftPanel = new VectorPanel("Top-left point / first voxel corner", grid.getTopLeftPoint());
        this.dir1Panel = new VectorPanel("Voxel step vector 1", grid.getDir1());
        this.dir2Panel = new VectorPanel("Voxel step vector 2", grid.getDir2());
        this.dir3Panel = new VectorPanel("Voxel step vector 3", grid.getDir3());

        buildGui();
        loadFromGrid();

        // pack sizes the frame from its contents first, so centring with a null parent uses the
        // final size.
        pack();
        setLocationRelativeTo(null);
    }

    private void buildGui()
    {
        JPanel main = new JPanel(new BorderLayout(8, 8));
        main.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel vectors = new JPanel();
        vectors.setLayout(new BoxLayout(vectors, BoxLayout.Y_AXIS));

        vectors.add(topLeftPanel);
        vectors.add(Box.createVerticalStrut(6));
        vectors.add(dir1Panel);
        vectors.add(Box.createVerticalStrut(6));
        vectors.add(dir2Panel);
        vectors.add(Box.createVerticalStrut(6));
        vectors.add(dir3Panel);

        main.add(vectors, BorderLayout.CENTER);

        JPanel topButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton restoreButton = new JButton("Restore original grid");
        restoreButton.addActionListener(this::restoreOriginalGrid);

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(this::applyToGrid);

        JButton normaliseButton = new JButton("Normalise directions, keep voxel lengths");
        normaliseButton.addActionListener(this::normaliseDirectionsKeepLengths);

        JButton printButton = new JButton("Print values");
        printButton.addActionListener(e -> printCurrentValues());

        topButtons.add(recalcIntersectionsCheckBox);
        topButtons.add(normaliseButton);
        topButtons.add(printButton);
        topButtons.add(restoreButton);
        topButtons.add(applyButton);

        main.add(topButtons, BorderLayout.NORTH);

        outputArea.setEditable(false);
        outputArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JPanel switchPanel = buildSwitchPanel();

        JPanel lowerPanel = new JPanel(new BorderLayout(6, 6));
        lowerPanel.add(switchPanel, BorderLayout.NORTH);
        lowerPanel.add(new JScrollPane(outputArea), BorderLayout.CENTER);

        main.add(lowerPanel, BorderLayout.SOUTH);

        setContentPane(main);

        // Closing releases only this frame; the grid keeps whatever was last applied.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    private JPanel buildSwitchPanel()
    {
        // Three rows of three, filled in add order: row one swaps step vectors, row two swaps
        // corner coordinates, row three inverts a step vector.
        JPanel switchPanel = new JPanel(new GridLayout(3, 3, 6, 6));
        switchPanel.setBorder(new TitledBorder("Orientation / position test operations - editor fields only"));

        JButton swapDir12Button = new JButton("Orientation: v1 <-> v2");
        swapDir12Button.addActionListener(e -> switchVectorPanels(dir1Panel, dir2Panel));

        JButton swapDir13Button = new JButton("Orientation: v1 <-> v3");
        swapDir13Button.addActionListener(e -> switchVectorPanels(dir1Panel, dir3Panel));

        JButton swapDir23Button = new JButton("Orientation: v2 <-> v3");
        swapDir23Button.addActionListener(e -> switchVectorPanels(dir2Panel, dir3Panel));

        JButton swapTopLeft12Button = new JButton("Position: x <-> y");
        swapTopLeft12Button.addActionListener(e -> switchTopLeftCoordinates(1, 2));

        JButton swapTopLeft13Button = new JButton("Position: x <-> z");
        swapTopLeft13Button.addActionListener(e -> switchTopLeftCoordinates(1, 3));

        JButton swapTopLeft23Button = new JButton("Position: y <-> z");
        swapTopLeft23Button.addActionListener(e -> switchTopLeftCoordinates(2, 3));

        JButton invertDir1Button = new JButton("Invert v1");
        invertDir1Button.addActionListener(e -> invertVectorPanel(dir1Panel));

        JButton invertDir2Button = new JButton("Invert v2");
        invertDir2Button.addActionListener(e -> invertVectorPanel(dir2Panel));

        JButton invertDir3Button = new JButton("Invert v3");
        invertDir3Button.addActionListener(e -> invertVectorPanel(dir3Panel));

        switchPanel.add(swapDir12Button);
        switchPanel.add(swapDir13Button);
        switchPanel.add(swapDir23Button);

        switchPanel.add(swapTopLeft12Button);
        switchPanel.add(swapTopLeft13Button);
        switchPanel.add(swapTopLeft23Button);

        switchPanel.add(invertDir1Button);
        switchPanel.add(invertDir2Button);
        switchPanel.add(invertDir3Button);

        return switchPanel;
    }

    /**
     * Copies the grid's current geometry into the four panels, then renders the report from the
     * panel text.
     */
    private void loadFromGrid()
    {
        topLeftPanel.setPoint(grid.getTopLeftPoint());
        dir1Panel.setPoint(grid.getDir1());
        dir2Panel.setPoint(grid.getDir2());
        dir3Panel.setPoint(grid.getDir3());

        printCurrentValues();
    }

    /**
     * Adapter so a method reference can serve as the button's ActionListener.
     */
    private void restoreOriginalGrid(ActionEvent e)
    {
        restoreOriginalGrid();
    }

    private void restoreOriginalGrid()
    {
        try {
            // New Point3D objects are made, so the grid and panels receive values not shared with
            // originalGrid's own points.
            Point3D topLeft = clonePoint(originalGrid.getTopLeftPoint());
            Point3D v1 = clonePoint(originalGrid.getDir1());
            Point3D v2 = clonePoint(originalGrid.getDir2());
            Point3D v3 = clonePoint(originalGrid.getDir3());

            // Only the step vectors are checked; all checks run before the grid is touched, so a
            // failure leaves it unchanged.
            validateVector(v1, "Original vector 1");
            validateVector(v2, "Original vector 2");
            validateVector(v3, "Original vector 3");

            grid.setGeometryFromTopLeftAndStepVectors(
                    topLeft,
                    v1,
                    v2,
                    v3,
                    recalcIntersectionsCheckBox.isSelected()
            );

            topLeftPanel.setPoint(topLeft);
            dir1Panel.setPoint(v1);
            dir2Panel.setPoint(v2);
            dir3Panel.setPoint(v3);

            outputArea.setText(
                    "Restored original CSI grid object geometry.\n\n" +
                            geometryText(topLeft, v1, v2, v3)
            );
            // Listeners hear about the change only after the grid has been updated without an
            // exception.
            notifyActionListeners(this, m_notifyUpdateCSIGridID,
                    m_notifyUpdateCSIGridCmd);
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot restore original grid",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void applyToGrid(ActionEvent e)
    {
        try {
            // Parsing all four panels first means one bad field aborts the whole Apply before
            // anything is validated or written.
            Point3D topLeft = topLeftPanel.getPoint();
            Point3D v1 = dir1Panel.getPoint();
            Point3D v2 = dir2Panel.getPoint();
            Point3D v3 = dir3Panel.getPoint();

            validateVector(v1, "Vector 1");
            validateVector(v2, "Vector 2");
            validateVector(v3, "Vector 3");

            grid.setGeometryFromTopLeftAndStepVectors(
                    topLeft,
                    v1,
                    v2,
                    v3,
                    recalcIntersectionsCheckBox.isSelected()
            );

            outputArea.setText(
                    "Applied CSI grid geometry.\n\n" +
                            geometryText(topLeft, v1, v2, v3)
            );
            notifyActionListeners(this, m_notifyUpdateCSIGridID,
                    m_notifyUpdateCSIGridCmd);
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid geometry",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Turns the step vectors into a right-handed orthogonal set while keeping each vector's
     * original length. Example: v1=(2,0,0), v2=(1,1,0), v3=(0,0,5) gives u1=(1,0,0), u2=(0,1,0),
     * u3=(0,0,1), written back as (2,0,0), (0,1.41421356,0), (0,0,5). Only the panels change.
     */
    private void normaliseDirectionsKeepLengths(ActionEvent e)
    {
        try {
            Point3D v1 = dir1Panel.getPoint();
            Point3D v2 = dir2Panel.getPoint();
            Point3D v3 = dir3Panel.getPoint();

            // Lengths are taken before normalising, because the unit vectors no longer carry them.
            double len1 = length(v1);
            double len2 = length(v2);
            double len3 = length(v3);

            validateVector(v1, "Vector 1");
            validateVector(v2, "Vector 2");
            validateVector(v3, "Vector 3");

            Point3D u1 = normalised(v1);

            // Gram-Schmidt: make u2 orthogonal to u1, then u3 = u1 x u2
            Point3D u2 = normalised(v2);
            // Removes u2's component along u1; if v2 is parallel to v1 the result has zero length
            // and normalised throws, so no panel is changed.
            u2 = subtract(u2, multiply(u1, dot(u2, u1)));
            u2 = normalised(u2);

            // v3 supplies only its length; its direction is replaced by u1 x u2, so a left-handed
            // input such as an inverted v3 comes out right-handed.
            Point3D u3 = cross(u1, u2);

            dir1Panel.setPoint(multiply(u1, len1));
            dir2Panel.setPoint(multiply(u2, len2));
            dir3Panel.setPoint(multiply(u3, len3));
            printCurrentValues();
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot normalise vectors",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Both panels are parsed before either is written, so a bad field in either panel leaves both
     * untouched.
     */
    private void switchVectorPanels(VectorPanel panelA, VectorPanel panelB)
    {
        try {
            Point3D a = panelA.getPoint();
            Point3D b = panelB.getPoint();

            panelA.setPoint(b);
            panelB.setPoint(a);
            printCurrentValues();
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot switch vectors",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Negating one step vector flips the sign of det(v1,v2,v3) in the report, e.g. from 1 to -1
     * for unit axes.
     */
    private void invertVectorPanel(VectorPanel panel)
    {
        try {
            Point3D p = panel.getPoint();

            panel.setPoint(new Point3D(
                    -p.m_x1,
                    -p.m_x2,
                    -p.m_x3
            ));
            printCurrentValues();
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot invert vector",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Switches two coordinates in top-left point.
     *
     * For coordinate switching:
     *     swap 1,2 means x <-> y
     *     swap 1,3 means x <-> z
     *     swap 2,3 means y <-> z
     */
    private void switchTopLeftCoordinates(int coordA, int coordB)
    {
        // Indices are 1-based and order-insensitive: (3,1) acts like (1,3). Equal or out-of-range
        // indices reach the else branch and show a dialog.
        try {
            Point3D p = topLeftPanel.getPoint();

            double x = p.m_x1;
            double y = p.m_x2;
            double z = p.m_x3;

            if ((coordA == 1 && coordB == 2) || (coordA == 2 && coordB == 1)) {
                double tmp = x; x = y; y = tmp;
            }
            else if ((coordA == 1 && coordB == 3) || (coordA == 3 && coordB == 1)) {
                double tmp = x; x = z; z = tmp;
            }
            else if ((coordA == 2 && coordB == 3) || (coordA == 3 && coordB == 2)) {
                double tmp = y; y = z; z = tmp;
            }
            else {
                throw new IllegalArgumentException("Invalid coordinate switch.");
            }

            topLeftPanel.setPoint(new Point3D(x, y, z));
            printCurrentValues();
        }
        catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Cannot switch top-left coordinates",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Not guarded here: an unparseable field throws to the caller, which in the button handlers is
     * caught and shown as a dialog.
     */
    private void printCurrentValues()
    {
        Point3D topLeft = topLeftPanel.getPoint();
        Point3D v1 = dir1Panel.getPoint();
        Point3D v2 = dir2Panel.getPoint();
        Point3D v3 = dir3Panel.getPoint();

        outputArea.setText(
                geometryText(topLeft, v1, v2, v3)
        );
    }

    private String geometryText(Point3D topLeft, Point3D v1, Point3D v2, Point3D v3)
    {
        // Prints up to eight fraction digits and drops trailing zeros, e.g. sqrt(2) shows as
        // 1.41421356 and 2.0 as 2.
        DecimalFormat df = new DecimalFormat("0.########");

        StringBuilder sb = new StringBuilder();

        sb.append("topLeftPoint = ").append(format(topLeft, df)).append('\n');
        sb.append("vect1        = ").append(format(v1, df)).append("  length=").append(df.format(length(v1))).append('\n');
        sb.append("vect2        = ").append(format(v2, df)).append("  length=").append(df.format(length(v2))).append('\n');
        sb.append("vect3        = ").append(format(v3, df)).append("  length=").append(df.format(length(v3))).append('\n');

        sb.append('\n');
        // The three dot products are 0 when the step vectors are mutually orthogonal.
        sb.append("dot(v1,v2) = ").append(df.format(dot(v1, v2))).append('\n');
        sb.append("dot(v1,v3) = ").append(df.format(dot(v1, v3))).append('\n');
        sb.append("dot(v2,v3) = ").append(df.format(dot(v2, v3))).append('\n');
        // Scalar triple product v1 . (v2 x v3): the signed voxel volume. It is positive for a
        // right-handed set, e.g. 1 for the unit axes, and negative after any single swap or
        // inversion.
        sb.append("det(v1,v2,v3) = ").append(df.format(dot(v1, cross(v2, v3)))).append('\n');

        sb.append('\n');
        sb.append("Note: vect1/vect2/vect3 are voxel step vectors, not unit vectors.\n");
        sb.append("The 9 switch/invert buttons only change the editor fields. Press Apply to update the CSIGrid.\n");
        sb.append("Restore original grid copies the stored originalGrid geometry back into the active grid object.\n");

        return sb.toString();
    }

    private static String format(Point3D p, DecimalFormat df)
    {
        return "[" + df.format(p.m_x1) + ", " + df.format(p.m_x2) + ", " + df.format(p.m_x3) + "]";
    }

    /**
     * Rejects NaN or infinite components and exact zero length. Components around 1e-170 or
     * smaller square to 0 in dot, so such a vector also counts as zero length.
     */
    private static void validateVector(Point3D p, String name)
    {
        if (!Double.isFinite(p.m_x1) || !Double.isFinite(p.m_x2) || !Double.isFinite(p.m_x3))
            throw new IllegalArgumentException(name + " contains NaN or infinite values.");

        if (length(p) == 0.0)
            throw new IllegalArgumentException(name + " has zero length.");
    }

    private static double length(Point3D p)
    {
        return Math.sqrt(dot(p, p));
    }

    private static double dot(Point3D a, Point3D b)
    {
        return a.m_x1 * b.m_x1 + a.m_x2 * b.m_x2 + a.m_x3 * b.m_x3;
    }

    /**
     * Standard right-handed cross product, e.g. (1,0,0) x (0,1,0) = (0,0,1).
     */
    private static Point3D cross(Point3D a, Point3D b)
    {
        return new Point3D(
                a.m_x2 * b.m_x3 - a.m_x3 * b.m_x2,
                a.m_x3 * b.m_x1 - a.m_x1 * b.m_x3,
                a.m_x1 * b.m_x2 - a.m_x2 * b.m_x1
        );
    }

    private static Point3D multiply(Point3D p, double s)
    {
        return new Point3D(
                p.m_x1 * s,
                p.m_x2 * s,
                p.m_x3 * s
        );
    }

    private static Point3D subtract(Point3D a, Point3D b)
    {
        return new Point3D(
                a.m_x1 - b.m_x1,
                a.m_x2 - b.m_x2,
                a.m_x3 - b.m_x3
        );
    }

    /**
     * Guards division by zero; callers see the message through the dialog of whichever action was
     * running.
     */
    private static Point3D normalised(Point3D p)
    {
        double len = length(p);

        if (len == 0.0)
            throw new IllegalArgumentException("Cannot normalise zero-length vector.");

        return multiply(p, 1.0 / len);
    }

    private static Point3D clonePoint(Point3D p)
    {
        return new Point3D(p.m_x1, p.m_x2, p.m_x3);
    }

    /**
     * Returns the same grid object passed in, reflecting the last Apply or Restore, not unapplied
     * panel edits.
     */
    public CSIGrid getCurrentGrid()
    {
        return grid;
    }

    /**
     * One titled row of x, y and z text fields, laid out left to right in GridBag columns 0 to 5.
     */
    private static final class VectorPanel extends JPanel
    {
        private final JTextField xField = new JTextField(14);
        private final JTextField yField = new JTextField(14);
        private final JTextField zField = new JTextField(14);

        VectorPanel(String title, Point3D initialValue)
        {
            super(new GridBagLayout());

            setBorder(new TitledBorder(title));

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 4, 2, 4);
            c.gridy = 0;

            c.gridx = 0;
            add(new JLabel("x:"), c);
            c.gridx = 1;
            add(xField, c);

            c.gridx = 2;
            add(new JLabel("y:"), c);
            c.gridx = 3;
            add(yField, c);

            c.gridx = 4;
            add(new JLabel("z:"), c);
            c.gridx = 5;
            add(zField, c);

            // Fields are filled at construction, so getPoint works before the user types anything.
            setPoint(initialValue);
        }

        /**
         * Double.toString keeps enough digits for parseDouble to read back the same value.
         */
        void setPoint(Point3D p)
        {
            xField.setText(Double.toString(p.m_x1));
            yField.setText(Double.toString(p.m_x2));
            zField.setText(Double.toString(p.m_x3));
        }

        /**
         * Parses x, y, then z; the first invalid field throws and the rest are not read.
         */
        Point3D getPoint()
        {
            return new Point3D(
                    parse(xField, "x"),
                    parse(yField, "y"),
                    parse(zField, "z")
            );
        }

        /**
         * Surrounding whitespace is trimmed. Text such as "NaN" or "Infinity" parses, and
         * validateVector rejects it later for step vectors. Empty text becomes an
         * IllegalArgumentException naming the axis and the raw text.
         */
        private static double parse(JTextField field, String name)
        {
            try {
                return Double.parseDouble(field.getText().trim());
            }
            catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid " + name + " value: " + field.getText());
            }
        }
    }

    /**
     * Holds at most one listener at a time.
     */
    private ActionListener m_action_listener;

    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void addActionListener(ActionListener listener)
    {
        m_action_listener = listener;
    }


    /**
     * Does nothing when no listener is set. The event carries this frame as source.
     */
    private void notifyActionListeners(Object obj, int eventType, String actionCommand)
    {
        if (m_action_listener != null)
            m_action_listener.actionPerformed(new ActionEvent(obj, eventType, actionCommand) );
    }

    /**
     * Id and command sent with each update event, so a shared listener can recognise a grid update
     * by the command string.
     */
    private final int m_notifyUpdateCSIGridID = 0;
    private final String m_notifyUpdateCSIGridCmd = "notifyUpdateCSIGrid";
}
