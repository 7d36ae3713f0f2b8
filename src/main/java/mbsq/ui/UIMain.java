package mbsq.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import mbsq.scanalyze.lib.CustomFileDialog;

/**
 * This is the main class of the MBSQ launcher
 */

public class UIMain extends JFrame {
    /**
     * The final panels are created after initComponents runs, so initComponents must not reference
     * them.
     */
    private final MBSQSettingsAndLauncherPanel m_contentPanel;
    private CoilFileViewerEditor m_coilFileEditorPanel;
    private final GlobalSettingsMBSQ m_globSettings = GlobalSettingsMBSQ.getInstance();
    private final MRDataLoaderAndViewerPanel m_oldDicomDataLoaderPanel;


    // Constructor
    public UIMain() {
        // Initialize the main GUI
        this.initComponents();

        this.m_contentPanel = new MBSQSettingsAndLauncherPanel();
        // The file is read once here and again from the global settings each time its tab is
        // selected, so a path changed elsewhere shows up on the next visit.
        this.m_coilFileEditorPanel = new CoilFileViewerEditor(m_globSettings.getCoilGeometryFile());

        this.setVisible(true);

        // This panel is given this frame, so it is built only after the frame's own components
        // exist.
        this.m_oldDicomDataLoaderPanel = new MRDataLoaderAndViewerPanel(this);

        // Add panels to tabbed pane

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("MBSQ Settings and Launcher", this.m_contentPanel);
        tabbedPane.addTab("Coil Geometry File", this.m_coilFileEditorPanel);
        tabbedPane.addTab("MR data loader/viewer", this.m_oldDicomDataLoaderPanel);

        // Index 1 is the "Coil Geometry File" tab only while the tabs are added in this order, so
        // reordering the addTab calls means updating this check.
        tabbedPane.addChangeListener(e -> {
            // Get the selected tabbed pane
            JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
            int index = sourceTabbedPane.getSelectedIndex();

            // Check if the Coil Geometry File tab is selected
            if (index == 1) {
                // Reload coil geometry file data
                this.m_coilFileEditorPanel.openAndDisplayFile(GlobalSettingsMBSQ.getInstance().getCoilGeometryFile());
            }
        });
        // Finalize the main window's layout and visibility
        this.setContentPane(tabbedPane);

        // Set the menu bar for this window
        this.setJMenuBar(this.MainMBSQMenuBar);

        this.pack();
        // Set size and center the frame on the screen
        this.setSize(new Dimension(1920, 1024));
        this.setLocationRelativeTo(null);  // Center the frame
        // Centring comes after setSize so that the frame is placed using its final 1920x1024 size
        // rather than the packed size.
        this.setVisible(true);
    }

    // Private method to initialize UI components
    private void initComponents() {

        // Swing component declarations
        this.MainMBSQMenuBar = new JMenuBar();
        this.MBSQFileMenu = new JMenu();
        this.OpenMBSQFileMenuItem = new JMenuItem();
        this.MountDicomDirectoryMenuItem = new JMenuItem();

        // Menu configuration

        this.MBSQFileMenu.setText("File Menu");
        this.OpenMBSQFileMenuItem.setText("Open MBSQ-simulation file");
        this.MBSQFileMenu.add(this.OpenMBSQFileMenuItem);

        this.MountDicomDirectoryMenuItem.setText("Mount Dicom directory");
        this.MountDicomDirectoryMenuItem.addActionListener(this::MountDicomDirectoryMenuItemActionPerformed);
        this.MBSQFileMenu.add(this.MountDicomDirectoryMenuItem);

        this.MainMBSQMenuBar.add(this.MBSQFileMenu);

        // Default close operation for the main window
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Layout configuration for the main window
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 912, Short.MAX_VALUE)
        );

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 550, Short.MAX_VALUE)
        );

        // Finalize layout
        this.pack();
    }

    // Private method for handling file menu item action
    private void MountDicomDirectoryMenuItemActionPerformed(ActionEvent evt) {
        // The DICOM directory dialog always opens in the user's home directory.
        String dir = System.getProperty("user.home");
        CustomFileDialog mountDicomDir = new CustomFileDialog(this, dir, "dcm");
        mountDicomDir.setVisible(true);
        if (mountDicomDir.getSelectedDirectory() != null)
            this.m_oldDicomDataLoaderPanel.loadDicomDirectory(mountDicomDir.getSelectedDirectory());
    }

    // Member variable declarations for Swing components
    private JMenuBar MainMBSQMenuBar;
    private JMenu MBSQFileMenu;
    private JMenuItem OpenMBSQFileMenuItem;
    private JMenuItem MountDicomDirectoryMenuItem;
}
