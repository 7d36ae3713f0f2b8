/*
 * Lists simulated complex time-domain responses found as "_td.bin" files under the basis-set
 * "results" directory and converts the ones the user checks into frequency-domain binary pattern
 * files. Each row's data comes from BasisSetResponse.read, which parses the binary result and
 * merges key:value metadata from the matching ".ilvmodel" file and the sequence file it names. The
 * table and the responses list are filled together by loadResponses and joined again by result
 * path in selectedResponses. Importing checks every checked response against the
 * MRSignalProperties singleton, and only when none fails does it write the pattern files and a
 * manifest, store them in convertedPatternFiles and close the modal dialog. The static
 * convertILVResponseFiles runs the same reading and writing steps without the table or the
 * compatibility check.
 */
package mbsq.scanalyze.tdfdfit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public final class ILVBasisSetNumericPatternImportDialog extends JDialog {
    private final DefaultTableModel tableModel;
    private final JTable table;
    private final List<BasisSetResponse> responses = new ArrayList<>();
    private final File basissetDir;
    /**
     * Stays an empty array unless an import succeeds, so a caller that reads it after the modal
     * dialog closes sees no files when the user cancelled or conversion failed.
     */
    private File[] convertedPatternFiles = new File[0];

    ILVBasisSetNumericPatternImportDialog(JFrame owner) {
        super(owner, "Add ILV basisset as numerical patterns", true);
        // Column indices matter elsewhere: column 0 holds the Boolean "Use" flag and column 9
        // holds the absolute result path that selectedResponses uses to find each row's response.
        this.tableModel = new DefaultTableModel(new Object[0][], new String[]{
                "Use", "Metabolite", "Sequence", "Samples", "SW [Hz]", "B0 [T]", "Nucleus",
                "Carrier [ppm]", "Status", "Result file"
        }) {
            public Class<?> getColumnClass(int columnIndex) {
                // Reporting Boolean for column 0 makes JTable draw and edit it as a check box,
                // while every other cell is plain text.
                return columnIndex == 0 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        this.table = new JTable(this.tableModel);
        // Sorting changes only the view; setAllSelected and selectedResponses walk model rows, so
        // a sorted table still selects and imports the right responses.
        this.table.setAutoCreateRowSorter(true);
        // Which responses are imported depends only on the Use column, not on row selection.
        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Resolved once here, so Refresh rescans the same directory and import writes under it
        // even if the working directory changes later.
        this.basissetDir = findBasisSetDirectory();
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JCheckBox selectAll = new JCheckBox("Select all");
        JButton refreshButton = new JButton("Refresh");
        JButton importButton = new JButton("Import selected");
        JButton cancelButton = new JButton("Cancel");
        selectAll.addActionListener(e -> this.setAllSelected(selectAll.isSelected()));
        refreshButton.addActionListener(e -> this.loadResponses());
        importButton.addActionListener(e -> this.importSelectedResponses());
        cancelButton.addActionListener(e -> this.dispose());
        buttonPanel.add(selectAll);
        buttonPanel.add(refreshButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cancelButton);
        this.getContentPane().setLayout(new BorderLayout(6, 6));
        this.getContentPane().add(new JScrollPane(this.table), BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        this.setSize(980, 520);
        // Runs last so the table model exists before rows are added.
        this.loadResponses();
    }

    /**
     * Returns the files written by the last successful import, or an empty array if none happened.
     */
    File[] getConvertedPatternFiles() {
        return this.convertedPatternFiles;
    }

    /**
     * Null or empty input returns an empty array without touching disk; null entries and paths
     * that are not regular files are skipped. Each result name is mapped to its model file by
     * stripping a case-insensitive "_td.bin" or ".bin" suffix, so "NAA_TD.bin" reads
     * models/NAA.ilvmodel. Any read failure propagates as IOException and stops the whole batch
     * before anything is written. Unlike the dialog, no compatibility check runs here.
     */
    public static File[] convertILVResponseFiles(File[] resultFiles) throws IOException {
        if (resultFiles != null && resultFiles.length != 0) {
            File basisSetDirectory = findBasisSetDirectory();
            File modelDirectoryFile = new File(basisSetDirectory, "models");
            List<BasisSetResponse> responses = new ArrayList<>();
            for (File resultFile : resultFiles) {
                if (resultFile != null && resultFile.isFile()) {
                    String modelName = resultFile.getName();
                    String modelNameLower = modelName.toLowerCase(Locale.US);
                    // "_td.bin" is tested first because ".bin" also matches it and would leave
                    // "_td" in the model name.
                    if (modelNameLower.endsWith("_td.bin")) {
                        modelName = modelName.substring(0, modelName.length() - "_td.bin".length());
                    } else if (modelNameLower.endsWith(".bin")) {
                        modelName = modelName.substring(0, modelName.length() - ".bin".length());
                    }

                    File modelFile = new File(modelDirectoryFile, modelName + ".ilvmodel");
                    responses.add(BasisSetResponse.read(resultFile, modelFile));
                }
            }

            return convertResponses(basisSetDirectory, responses);
        } else {
            return new File[0];
        }
    }

    /**
     * Creates the output directory if needed, writes one pattern per response in sorted order and
     * then the manifest, returning the files in the same order. Two responses with the same
     * component name write the same file; the later one in sort order wins and the returned array
     * lists that file twice.
     */
    private static File[] convertResponses(File basisSetDirectory, List<BasisSetResponse> selected) throws IOException {
        File outDir = new File(basisSetDirectory, "tdfdfit-patterns");
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("Could not create " + outDir.getAbsolutePath());
        } else {
            // Sorting a copy leaves the caller's list order unchanged.
            List<BasisSetResponse> ordered = new ArrayList<>(selected);
            // Anchor metabolites (NAA, choline, creatine) first, then alphabetical
            ordered.sort(Comparator.comparingInt((BasisSetResponse response) -> anchorPriority(response.tdfdfitComponentName))
                    .thenComparing(response -> response.tdfdfitComponentName, String.CASE_INSENSITIVE_ORDER));
            List<File> converted = new ArrayList<>();
            for (BasisSetResponse response : ordered) {
                File outFile = new File(outDir, response.tdfdfitComponentName + "_ilv_numeric_pattern.bin");
                writeTdfdfitNumericPattern(response, outFile);
                converted.add(outFile);
            }

            writeImportManifest(outDir, ordered, converted);
            return converted.toArray(new File[converted.size()]);
        }
    }

    /**
     * Sets the flag on unreadable rows as well, but those have no entry in responses, so
     * selectedResponses skips them.
     */
    private void setAllSelected(boolean selected) {
        for (int row = 0; row < this.tableModel.getRowCount(); ++row) {
            this.tableModel.setValueAt(selected, row, 0);
        }

    }

    /**
     * Rebuilds the table and the parallel responses list from scratch. A missing results directory
     * makes listFiles return null and leaves the table empty. Readable files with zero samples get
     * no row at all. Unreadable files get a status-only row with no matching response.
     */
    private void loadResponses() {
        this.responses.clear();
        this.tableModel.setRowCount(0);
        File resultsDirectory = new File(this.basissetDir, "results");
        File modelDirectoryFile = new File(this.basissetDir, "models");
        // The suffix test ignores case, so "X_TD.bin" is listed too.
        File[] files = resultsDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith("_td.bin"));
        if (files == null) {
            return;
        }

        // Sorting by name gives the same row order on every refresh regardless of what order the
        // file system lists files in.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File resultFile : files) {
            try {
                // Safe because the filter guarantees the name ends with the seven characters of
                // "_td.bin" in some case.
                String base = resultFile.getName().substring(0, resultFile.getName().length() - "_td.bin".length());
                File modelFile = new File(modelDirectoryFile, base + ".ilvmodel");
                BasisSetResponse response = BasisSetResponse.read(resultFile, modelFile);
                // samples is zero when the file holds no complete 16-byte complex pair, so such
                // files are left out silently.
                if (response.samples > 0) {
                    this.responses.add(response);
                    // Missing numeric metadata is stored as NaN or a non-positive value and shown
                    // as a blank cell; the status cell holds the first compatibility error or a
                    // "ready" text.
                    this.tableModel.addRow(new Object[]{
                            Boolean.FALSE, response.metabolite, response.sequence, Integer.toString(response.samples), response.spectralWidthHz > 0.0D ? String.format(Locale.US, "%.3f", response.spectralWidthHz) : "", isFinitePositive(response.b0Tesla) ? String.format(Locale.US, "%.3f", response.b0Tesla) : "", response.nucleus, isFinitePositive(response.receiverCarrierPpm) ? String.format(Locale.US, "%.3f", response.receiverCarrierPpm) : "", response.compatibilityStatus(MRSignalProperties.getInstance()), resultFile.getAbsolutePath()
                    });
                }
            } catch (IOException ex) {
                // stripIlvSuffix only removes a lowercase "_td.bin", so a name like "X_TD.bin" is
                // shown unchanged here.
                this.tableModel.addRow(new Object[]{
                        Boolean.FALSE, stripIlvSuffix(resultFile.getName()), "", "", "", "", "", "", "cannot read: " + ex.getMessage(), resultFile.getAbsolutePath()
                });
            }
        }

    }

    /**
     * Checks all checked responses first and converts only when none has an error, so a partial
     * set of pattern files is never written from the dialog.
     */
    private void importSelectedResponses() {
        List<BasisSetResponse> selected = this.selectedResponses();
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select at least one ILV response.", "ILV basisset import", JOptionPane.INFORMATION_MESSAGE);
        } else {
            MRSignalProperties signalProperties = MRSignalProperties.getInstance();
            List<String> compatibilityErrors = new ArrayList<>();
            for (BasisSetResponse response : selected) {
                compatibilityErrors.addAll(response.compatibilityErrors(signalProperties));
            }

            if (!compatibilityErrors.isEmpty()) {
                StringBuilder message = new StringBuilder();
                message.append("The selected ILV basis-set response(s) do not match the current TDFDFit model:\n\n");
                // At most 12 errors are listed; with 15 errors the message shows the first 12 and
                // then "- ... 3 more".
                int count = Math.min(12, compatibilityErrors.size());

                for (int i = 0; i < count; ++i) {
                    message.append("- ").append(compatibilityErrors.get(i)).append("\n");
                }

                if (compatibilityErrors.size() > count) {
                    message.append("- ... ").append(compatibilityErrors.size() - count).append(" more\n");
                }

                message.append("\nPlease resimulate the ILV basisset with matching acquisition settings.");
                JOptionPane.showMessageDialog(this, message.toString(), "Resimulate ILV basisset", JOptionPane.ERROR_MESSAGE);
            } else {
                try {
                    // The dialog closes only after conversion succeeds; on IOException it stays
                    // open and convertedPatternFiles keeps its earlier value.
                    this.convertedPatternFiles = convertResponses(this.basissetDir, selected);
                    this.dispose();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Cannot convert ILV basisset responses:\n" + ex.getMessage(), "ILV basisset import", JOptionPane.ERROR_MESSAGE);
                }

            }
        }
    }

    /**
     * Walks model rows, not view rows, so the result follows model order; that order does not
     * matter because convertResponses sorts again.
     */
    private List<BasisSetResponse> selectedResponses() {
        List<BasisSetResponse> selected = new ArrayList<>();

        for (int row = 0; row < this.tableModel.getRowCount(); ++row) {
            if (Boolean.TRUE.equals(this.tableModel.getValueAt(row, 0))) {
                // Rows are matched to responses by the result file path in the last column
                String resultPath = value(this.tableModel, row, 9);
                for (BasisSetResponse response : this.responses) {
                    // Matching by absolute path works because loadResponses stored
                    // resultFile.getAbsolutePath() in column 9 of the same row it added the
                    // response for.
                    if (response.resultFile.getAbsolutePath().equals(resultPath)) {
                        selected.add(response);
                        break;
                    }
                }
            }
        }

        return selected;
    }

    /**
     * Works on copies so the response's arrays stay unchanged and a repeated import gives the same
     * output. The file holds one little-endian float real part and one float imaginary part per
     * sample, 8 bytes each, so 1024 samples give 8192 bytes.
     */
    private static void writeTdfdfitNumericPattern(BasisSetResponse response, File outFile) throws IOException {
        double[] re = response.real.clone();
        double[] im = response.imag.clone();

        // Replace non-finite samples and conjugate before transforming to the frequency domain
        for (int i = 0; i < re.length; ++i) {
            if (!Double.isFinite(re[i])) {
                re[i] = 0.0D;
            }

            if (!Double.isFinite(im[i])) {
                im[i] = 0.0D;
            }

            // Negating the imaginary part conjugates each sample before the forward transform,
            // after non-finite values have been replaced by zero.
            im[i] = -im[i];
        }

        // The order fft, then shift, then reverse sets where each frequency lands: for 8 samples,
        // bin 0 moves to index 4 after the shift and to index 3 after the reversal.
        fft(re, im);
        fftShift(re, im);
        reverseFrequencyOrderForTdfdfitBinaryImport(re, im);

        // Mode "rw" opens an existing file or creates one; setLength(0) then truncates it so a
        // shorter pattern leaves no bytes from an earlier, longer file.
        RandomAccessFile writer = new RandomAccessFile(outFile, "rw");
        try {
            writer.setLength(0L);
            // One 4-byte buffer is reused for every float to avoid allocating per sample.
            ByteBuffer buffer = ByteBuffer.allocate(4);

            for (int i = 0; i < re.length; ++i) {
                writeLittleEndianFloatBytes(writer, buffer, (float) re[i]);
                writeLittleEndianFloatBytes(writer, buffer, (float) im[i]);
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Swaps pairs from both ends toward the middle; for length 4 it swaps 0 with 3 and 1 with 2,
     * and for odd lengths the middle element stays put.
     */
    private static void reverseFrequencyOrderForTdfdfitBinaryImport(double[] re, double[] im) {
        int j = re.length - 1;

        for (int i = 0; i < j; ++i, --j) {
            double reTmp = re[i];
            double imTmp = im[i];
            re[i] = re[j];
            im[i] = im[j];
            re[j] = reTmp;
            im[j] = imTmp;
        }

    }

    // Writes the float's bytes in reverse of the buffer's big-endian order
    private static void writeLittleEndianFloatBytes(RandomAccessFile writer, ByteBuffer buffer, float value) throws IOException {
        // clear resets the position so putFloat fills indices 0 to 3 each time; without it the
        // second call would overflow the 4-byte buffer. A freshly allocated ByteBuffer is
        // big-endian, so index 0 holds the most significant byte.
        buffer.clear();
        buffer.putFloat(value);
        writer.write(buffer.get(3));
        writer.write(buffer.get(2));
        writer.write(buffer.get(1));
        writer.write(buffer.get(0));
    }

    /**
     * Overwrites "last-ilv-import.txt" on every conversion with one tab-separated line per
     * response: metabolite, sequence, samples, spectral width, component name and output path. The
     * two lists are paired by index, so they must be the same length and in the same order.
     */
    private static void writeImportManifest(File outDir, List<BasisSetResponse> responses, List<File> files) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outDir, "last-ilv-import.txt")));

        try {
            for (int i = 0; i < responses.size(); ++i) {
                writer.write(responses.get(i).metabolite + "\t" + responses.get(i).sequence + "\t" + responses.get(i).samples + "\t" + responses.get(i).spectralWidthHz + "\t" + responses.get(i).tdfdfitComponentName + "\t" + files.get(i).getAbsolutePath());
                writer.newLine();
            }
        } finally {
            writer.close();
        }

    }

    // In-place radix-2 FFT; the length must be a power of two
    private static void fft(double[] re, double[] im) {
        // The first loop reorders elements into bit-reversed index order: j tracks the
        // bit-reversal of i, so for n = 8, i = 1 pairs with j = 4 and i = 3 with j = 6. Swapping
        // only when i < j swaps each pair once.
        int n = re.length;
        int j = 0;

        int i;
        for (i = 1; i < n; ++i) {
            int bit;
            // Adds one to j in reversed bit order: leading set bits are cleared as a carry until a
            // zero bit is found and set.
            for (bit = n >> 1; j >= bit; bit >>= 1) {
                j -= bit;
            }

            j += bit;
            if (i < j) {
                double tr = re[i];
                double ti = im[i];
                re[i] = re[j];
                im[i] = im[j];
                re[j] = tr;
                im[j] = ti;
            }
        }

        // Each stage merges transforms of length i/2 into length i, for i = 2, 4, ..., n, using
        // butterflies on the pairs (u, v) half a block apart.
        for (i = 2; i <= n; i <<= 1) {
            // The negative angle gives the forward transform, and nothing is scaled by 1/n.
            double angle = -2.0D * Math.PI / i;
            double wlenRe = Math.cos(angle);
            double wlenIm = Math.sin(angle);

            for (int start = 0; start < n; start += i) {
                double wRe = 1.0D;
                double wIm = 0.0D;

                // The twiddle factor w starts at 1 and is multiplied by wlen each step instead of
                // calling cos and sin for every k.
                for (int k = 0; k < i / 2; ++k) {
                    int u = start + k;
                    int v = start + k + i / 2;
                    double vRe = re[v] * wRe - im[v] * wIm;
                    double vIm = re[v] * wIm + im[v] * wRe;
                    double uRe = re[u];
                    double uIm = im[u];
                    re[u] = uRe + vRe;
                    im[u] = uIm + vIm;
                    re[v] = uRe - vRe;
                    im[v] = uIm - vIm;
                    // nextRe is held in a temporary because the wIm update on the next line still
                    // needs the old wRe.
                    double nextRe = wRe * wlenRe - wIm * wlenIm;
                    wIm = wRe * wlenIm + wIm * wlenRe;
                    wRe = nextRe;
                }
            }
        }

    }

    /**
     * Swaps the two halves, so for even n the element at index 0 moves to n/2; with n = 8, indices
     * 0 to 3 trade places with 4 to 7.
     */
    private static void fftShift(double[] re, double[] im) {
        int half = re.length / 2;

        for (int i = 0; i < half; ++i) {
            double tr = re[i];
            double ti = im[i];
            re[i] = re[i + half];
            im[i] = im[i + half];
            re[i + half] = tr;
            im[i + half] = ti;
        }

    }

    private static String value(DefaultTableModel model, int row, int col) {
        Object o = model.getValueAt(row, col);
        // Turns a null cell into an empty string so the caller can compare it without a null
        // check.
        return o == null ? "" : o.toString();
    }

    private static String stripIlvSuffix(String name) {
        // Only a trailing lowercase "_td.bin" is removed; other names come back unchanged.
        return name.replaceAll("_td\\.bin$", "");
    }

    private static String sanitizeFileToken(String text) {
        String clean = text == null ? "" : text.trim().toLowerCase(Locale.US);
        clean = clean.replaceAll("[^a-z0-9._-]+", "-");
        clean = clean.replaceAll("^-+|-+$", "");
        return clean.length() == 0 ? "unnamed" : clean;
    }

    private static boolean isPowerOfTwo(int value) {
        return value > 0 && (value & value - 1) == 0;
    }

    private static boolean isFinitePositive(double value) {
        // NaN and infinities fail as well as zero and negatives, which lets NaN stand for metadata
        // that was absent.
        return Double.isFinite(value) && value > 0.0D;
    }

    /**
     * Gives the primary sort key used by convertResponses: 0 for NAA names, 1 for choline, 2 for
     * creatine and 3 for everything else.
     */
    private static int anchorPriority(String name) {
        if (isNaaName(name)) {
            return 0;
        } else if (isCholineName(name)) {
            return 1;
        } else {
            return isCreatineName(name) ? 2 : 3;
        }
    }

    private static boolean isNaaName(String name) {
        // Names are trimmed and lower-cased and then compared exactly, so "NAA " matches but
        // "naa2" does not.
        String normalized = name == null ? "" : name.trim().toLowerCase(Locale.US);
        return normalized.equals("naa") || normalized.equals("naa_acetyl") || normalized.equals("n_acetyl_aspartate") || normalized.equals("n-acetyl-aspartate");
    }

    private static boolean isCholineName(String name) {
        String normalized = name == null ? "" : name.trim().toLowerCase(Locale.US);
        return normalized.equals("choline") || normalized.equals("cho");
    }

    private static boolean isCreatineName(String name) {
        String normalized = name == null ? "" : name.trim().toLowerCase(Locale.US);
        return normalized.equals("creatine") || normalized.equals("cre");
    }

    /**
     * Looks first for ilv/basissets under the working directory, then under each ancestor of the
     * code location. If none exists it still returns the working-directory path, so callers always
     * get a non-null File that may not exist; loadResponses then shows an empty table.
     */
    private static File findBasisSetDirectory() {
        File fromUserDir = new File(System.getProperty("user.dir"), "ilv" + File.separator + "basissets");
        if (fromUserDir.isDirectory()) {
            return fromUserDir;
        } else {
            File codeLocation = classLocationDirectory();

            for (File cursor = codeLocation; cursor != null; cursor = cursor.getParentFile()) {
                File candidate = new File(cursor, "ilv" + File.separator + "basissets");
                if (candidate.isDirectory()) {
                    return candidate;
                }
            }

            return fromUserDir;
        }
    }

    private static File classLocationDirectory() {
        try {
            File location = new File(ILVBasisSetNumericPatternImportDialog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar location is a file, so its containing directory is used; a classes directory
            // is used as it is.
            return location.isFile() ? location.getParentFile() : location;
        } catch (RuntimeException | URISyntaxException ex) {
            return new File(System.getProperty("user.dir"));
        }
    }

    /**
     * One parsed response together with its metadata. real and imag hold only the first trace's
     * samples and are stored as passed, not copied. Numeric metadata that could not be found is
     * NaN.
     */
    private static final class BasisSetResponse {
        final File resultFile;
        final File modelFile;
        final String metabolite;
        final String sequence;
        final int samples;
        final int traces;
        final double spectralWidthHz;
        final double b0Tesla;
        final String nucleus;
        final double receiverCarrierPpm;
        final double sequenceTeMs;
        final double sequenceTrMs;
        final String tdfdfitComponentName;
        final double[] real;
        final double[] imag;

        BasisSetResponse(File resultFile, File modelFile, String metabolite, String sequence, int samples, int traces, double spectralWidthHz, double b0Tesla, String nucleus, double receiverCarrierPpm, double sequenceTeMs, double sequenceTrMs, String tdfdfitComponentName, double[] real, double[] imag) {
            this.resultFile = resultFile;
            this.modelFile = modelFile;
            this.metabolite = metabolite;
            this.sequence = sequence;
            this.samples = samples;
            this.traces = traces;
            this.spectralWidthHz = spectralWidthHz;
            this.b0Tesla = b0Tesla;
            // Null or blank becomes "", so compatibilityErrors can call length() on nucleus
            // without a null check.
            this.nucleus = nucleus != null && nucleus.trim().length() != 0 ? nucleus.trim() : "";
            this.receiverCarrierPpm = receiverCarrierPpm;
            this.sequenceTeMs = sequenceTeMs;
            this.sequenceTrMs = sequenceTrMs;
            this.tdfdfitComponentName = tdfdfitComponentName;
            this.real = real;
            this.imag = imag;
        }

        // Result layout: little-endian int header (type, samples, traces) followed by complex double pairs
        static BasisSetResponse read(File resultFile, File modelFile) throws IOException {
            // The whole file is read into memory before parsing.
            byte[] bytes = Files.readAllBytes(resultFile.toPath());
            // 12 bytes is the three-int header; anything shorter cannot hold it.
            if (bytes.length < 12) {
                throw new IOException("ILV result file is too small.");
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                int type = buffer.getInt();
                int headerSamples = buffer.getInt();
                int headerTraces = buffer.getInt();
                if (type != 1) {
                    throw new IOException("not a complex ILV signal result");
                } else {
                    // Each complex sample takes 16 bytes (two doubles), and a trailing partial
                    // pair is ignored: 12 + 16 * 1024 + 5 bytes gives 1024.
                    int complexCount = Math.max(0, (bytes.length - 12) / 16);
                    // The header count is used only if it is positive and fits the data; a header
                    // of 2048 with 1024 stored pairs gives 1024.
                    int samples = headerSamples > 0 && headerSamples <= complexCount ? headerSamples : complexCount;
                    // A non-positive header trace count is derived as at least 1: 4096 stored
                    // pairs with 1024 samples gives 4 traces, and no samples gives 0.
                    int traces = headerTraces > 0 ? headerTraces : (samples > 0 ? Math.max(1, complexCount / samples) : 0);
                    double[] real = new double[samples];
                    double[] imag = new double[samples];

                    // Only the first samples pairs, i.e. the first trace, are read; the
                    // remaining-bytes guard stops early instead of throwing.
                    for (int i = 0; i < samples && buffer.remaining() >= 16; ++i) {
                        real[i] = buffer.getDouble();
                        imag[i] = buffer.getDouble();
                    }

                    // A missing model file yields an empty map, so every lookup below falls back
                    // to its default.
                    Map<String, String> metadata = readModelMetadata(modelFile);
                    String metabolite = metadataValue(metadata, "ilv_gui_metabolite", stripIlvSuffix(resultFile.getName()));
                    String sequence = metadataValue(metadata, "ilv_gui_sequence_name", "ILV");
                    Map<String, String> sequenceMetadata = readSequenceMetadata(modelFile, metadata);
                    double spectralWidth = readSpectralWidthHz(modelFile, metadata);
                    // For B0 and nucleus the model file wins over the sequence file; the carrier
                    // comes only from the model file and TE/TR only from the sequence file.
                    double b0Tesla = numberValue(metadata, "ilv_gui_b0_tesla", numberValue(sequenceMetadata, "ilv_gui_b0_tesla", Double.NaN));
                    String nucleus = metadataValue(metadata, "ilv_gui_nucleus", metadataValue(sequenceMetadata, "ilv_gui_nucleus", ""));
                    double receiverCarrierPpm = numberValue(metadata, "ilv_gui_receiver_carrier_ppm", Double.NaN);
                    double teMs = numberValue(sequenceMetadata, "ilv_gui_te_ms", Double.NaN);
                    double trMs = numberValue(sequenceMetadata, "ilv_gui_tr_ms", Double.NaN);
                    String componentName = tdfdfitComponentName(metadata, metabolite, resultFile);
                    return new BasisSetResponse(resultFile, modelFile, metabolite, sequence, samples, traces, spectralWidth, b0Tesla, nucleus, receiverCarrierPpm, teMs, trMs, componentName, real, imag);
                }
            }
        }

        /**
         * Presence of TE or TR changes only the wording of a ready status, never whether the
         * response is ready.
         */
        String compatibilityStatus(MRSignalProperties signalProperties) {
            List<String> errors = this.compatibilityErrors(signalProperties);
            if (!errors.isEmpty()) {
                return errors.get(0);
            } else if (!isFinitePositive(this.sequenceTeMs) && !isFinitePositive(this.sequenceTrMs)) {
                return this.spectralWidthHz > 0.0D ? "ready" : "ready; SW unknown";
            } else {
                return "ready; TE/TR metadata present";
            }
        }

        /**
         * Collects every failed check rather than stopping at the first, and prefixes each with
         * "metabolite / sequence: ". A check is skipped when either side is unknown, i.e.
         * non-positive, NaN or empty.
         */
        List<String> compatibilityErrors(MRSignalProperties signalProperties) {
            List<String> errors = new ArrayList<>();
            String label = this.metabolite + " / " + this.sequence + ": ";
            if (this.traces != 1) {
                errors.add(label + "contains " + this.traces + " traces; TDFDFit numeric patterns require one 1D response.");
            }

            // Resolves to this class's own isPowerOfTwo. A power-of-two count is needed because
            // the radix-2 fft assumes it.
            if (!isPowerOfTwo(this.samples)) {
                errors.add(label + this.samples + " samples is not a power of two.");
            }

            int expectedSamples = signalProperties.getNumberOfSamplePoints();
            // A non-positive expected count means the current model does not fix one, so any count
            // is accepted.
            if (expectedSamples > 0 && this.samples != expectedSamples) {
                errors.add(label + this.samples + " samples, current model expects " + expectedSamples + ".");
            }

            double expectedSpectralWidth = signalProperties.getAcquistitionBandwidth();
            // The tolerance is tiny: for an expected 4000 Hz it is max(0.01, 0.004) = 0.01 Hz, so
            // 4000.005 passes and 4000.02 fails.
            if (expectedSpectralWidth > 0.0D && this.spectralWidthHz > 0.0D && Math.abs(this.spectralWidthHz - expectedSpectralWidth) > spectralWidthToleranceHz(expectedSpectralWidth)) {
                errors.add(label + "SW " + formatNumber(this.spectralWidthHz) + " Hz, current model expects " + formatNumber(expectedSpectralWidth) + " Hz.");
            }

            // The comparison ignores case, so "1h" matches "1H".
            if (this.nucleus.length() > 0 && signalProperties.getNucleusType() != null && signalProperties.getNucleusType().length() > 0 && !this.nucleus.equalsIgnoreCase(signalProperties.getNucleusType())) {
                errors.add(label + "nucleus " + this.nucleus + ", current model expects " + signalProperties.getNucleusType() + ".");
            }

            double expectedB0 = expectedB0Tesla(signalProperties);
            // Allows the larger of 0.05 T and 1%: an expected 3.0 T allows 0.05, so 2.94 T fails;
            // an expected 7.0 T allows 0.07.
            if (this.b0Tesla > 0.0D && expectedB0 > 0.0D && Math.abs(this.b0Tesla - expectedB0) > Math.max(0.05D, expectedB0 * 0.01D)) {
                errors.add(label + "B0 " + formatNumber(this.b0Tesla) + " T, current model implies " + formatNumber(expectedB0) + " T.");
            }

            return errors;
        }

        /**
         * Parses "key: value" lines, with an optional leading '#' that is stripped first, into a
         * map; a missing model file gives an empty map.
         */
        private static Map<String, String> readModelMetadata(File modelFile) throws IOException {
            Map<String, String> metadata = new HashMap<>();
            if (modelFile == null || !modelFile.isFile()) {
                return metadata;
            }
            BufferedReader reader = new BufferedReader(new FileReader(modelFile));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#")) {
                        trimmed = trimmed.substring(1).trim();
                    }

                    // The key is everything before the first colon, so values may contain colons. A
                    // line starting with a colon is skipped, and a repeated key overwrites the
                    // earlier value.
                    int colon = trimmed.indexOf(':');
                    if (colon > 0) {
                        metadata.put(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }

            return metadata;
        }

        /**
         * Uses the same line format as the model file, read from the file named by the model's
         * "sequence_file" entry.
         */
        private static Map<String, String> readSequenceMetadata(File modelFile, Map<String, String> metadata) throws IOException {
            Map<String, String> sequenceMetadata = new HashMap<>();
            File sequenceFile = resolveSequenceFile(modelFile, metadata);
            if (sequenceFile == null || !sequenceFile.isFile()) {
                return sequenceMetadata;
            }
            BufferedReader reader = new BufferedReader(new FileReader(sequenceFile));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#")) {
                        trimmed = trimmed.substring(1).trim();
                    }

                    int colon = trimmed.indexOf(':');
                    if (colon > 0) {
                        sequenceMetadata.put(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }

            return sequenceMetadata;
        }

        /**
         * Resolves and reads the sequence file again, separately from readSequenceMetadata.
         * Returns NaN when there is no sequence file, no line contains the key, or the text after
         * the key is not a number.
         */
        private static double readSpectralWidthHz(File modelFile, Map<String, String> metadata) throws IOException {
            File sequenceFile = resolveSequenceFile(modelFile, metadata);
            if (sequenceFile != null && sequenceFile.isFile()) {
                for (String line : Files.readAllLines(sequenceFile.toPath())) {
                    // The search ignores case, and numberAfter reads the same lower-cased line, so
                    // "Acquisition_Frequency=4000" gives 4000. Only the first matching line is used.
                    String lowerLine = line.toLowerCase(Locale.US);
                    int pos = lowerLine.indexOf("acquisition_frequency=");
                    if (pos >= 0) {
                        return numberAfter(lowerLine, "acquisition_frequency=", Double.NaN);
                    }
                }

                return Double.NaN;
            } else {
                return Double.NaN;
            }
        }

        /**
         * A relative path is taken relative to the model file's directory and an absolute one is
         * kept. Returns null when the key is absent or empty, or when there is no model file.
         */
        private static File resolveSequenceFile(File modelFile, Map<String, String> metadata) {
            String sequencePath = metadata.get("sequence_file");
            if (sequencePath != null && sequencePath.length() != 0 && modelFile != null) {
                File sequenceFile = new File(sequencePath);
                if (!sequenceFile.isAbsolute() && modelFile.getParentFile() != null) {
                    sequenceFile = new File(modelFile.getParentFile(), sequencePath);
                }

                return sequenceFile;
            } else {
                return null;
            }
        }

        private static String metadataValue(Map<String, String> metadata, String key, String defaultValue) {
            String value = metadata.get(key);
            // An empty value counts as missing, so "key:" with nothing after the colon yields the
            // default.
            return value != null && value.length() != 0 ? value : defaultValue;
        }

        /**
         * Name precedence: the spin-system file from "ilv_gui_source_spin_system_file", then
         * "spin_system_file", then the metabolite name. Example: a spin file
         * "/x/NAA-B0-3T.ilvspin" becomes "NAA-B0-3T", then "NAA", then "naa".
         */
        private static String tdfdfitComponentName(Map<String, String> metadata, String metabolite, File resultFile) {
            String spinFile = metadataValue(metadata, "ilv_gui_source_spin_system_file", "");
            if (spinFile.length() == 0) {
                spinFile = metadataValue(metadata, "spin_system_file", "");
            }

            if (spinFile.length() > 0) {
                String name = stripExtension(new File(spinFile).getName());
                String sanitized = sanitizeTdfdfitComponentName(stripB0Suffix(name));
                if (sanitized.length() > 0) {
                    return sanitized;
                }
            }

            // When the model supplied a metabolite name it is used directly; otherwise metabolite
            // is only the stripped file name, so it is matched against spin-system file names
            // first.
            String metaboliteName = metadata.containsKey("ilv_gui_metabolite") ? metabolite : deriveComponentNameFromSpinSystems(metabolite, resultFile);
            String sanitizedMetabolite = sanitizeTdfdfitComponentName(metaboliteName);
            if (sanitizedMetabolite.length() > 0) {
                return sanitizedMetabolite;
            } else {
                String generatedName = stripIlvSuffix(resultFile.getName());
                return sanitizeTdfdfitComponentName(deriveComponentNameFromSpinSystems(generatedName, resultFile));
            }
        }

        /**
         * A null name gives "". Otherwise the longest spin-system name that matches the end of the
         * generated name is returned, with a fallback to the last underscore-separated token.
         */
        private static String deriveComponentNameFromSpinSystems(String generatedName, File resultFile) {
            if (generatedName == null) {
                return "";
            } else {
                String name = stripIlvSuffix(generatedName);
                String spinSystemName = findBestSpinSystemNameForGeneratedName(name, resultFile);
                if (spinSystemName.length() > 0) {
                    return spinSystemName;
                } else {
                    // Without a spin-system match, the last underscore-separated token is used, so
                    // "press_te30_naa" gives "naa", while a name ending in '_' is kept whole.
                    int underscore = name.lastIndexOf('_');
                    if (underscore >= 0 && underscore < name.length() - 1) {
                        return name.substring(underscore + 1);
                    } else {
                        return name;
                    }
                }
            }
        }

        /**
         * Searches the spin-systems directory near the result file first, then the one beside the
         * basis-set directory, skipping it when both are the same. The one-element array carries
         * the best match across both searches and the recursion; it stays "" if nothing matches.
         */
        private static String findBestSpinSystemNameForGeneratedName(String generatedName, File resultFile) {
            String normalisedGeneratedName = sanitizeTdfdfitComponentName(generatedName);
            String[] bestName = new String[]{""};
            File spinSystemDirectory = findSpinSystemDirectoryNearResultFile(resultFile);
            updateBestSpinSystemName(spinSystemDirectory, normalisedGeneratedName, bestName);
            File basisSetDirectory = findBasisSetDirectory();
            // Resolves the spin-systems directory as a sibling of the basis-set directory.
            File bundledSpinSystemDirectory = basisSetDirectory.getParentFile() == null ? null : new File(basisSetDirectory.getParentFile(), "spin-systems");
            if (bundledSpinSystemDirectory != null && (spinSystemDirectory == null || !bundledSpinSystemDirectory.equals(spinSystemDirectory))) {
                updateBestSpinSystemName(bundledSpinSystemDirectory, normalisedGeneratedName, bestName);
            }

            return bestName[0];
        }

        // results/<file> -> basisset dir -> ilv dir -> spin-systems
        private static File findSpinSystemDirectoryNearResultFile(File resultFile) {
            if (resultFile == null) {
                return null;
            } else {
                // Climbs three levels from the result file and looks for spin-systems there; any
                // missing parent gives null.
                File parent = resultFile.getParentFile();
                parent = parent == null ? null : parent.getParentFile();
                parent = parent == null ? null : parent.getParentFile();
                return parent == null ? null : new File(parent, "spin-systems");
            }
        }

        // Keeps the longest spin-system name that matches the generated name or its suffix
        private static void updateBestSpinSystemName(File spinSystemDirectory, String normalisedGeneratedName, String[] bestName) {
            if (spinSystemDirectory != null && spinSystemDirectory.isDirectory()) {
                File[] files = spinSystemDirectory.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Subdirectories are searched recursively, so spin files at any depth
                        // count.
                        updateBestSpinSystemName(file, normalisedGeneratedName, bestName);
                    } else if (file.getName().toLowerCase(Locale.US).endsWith(".ilvspin")) {
                        String candidateName = stripExtension(file.getName());
                        String normalisedCandidateName = sanitizeTdfdfitComponentName(stripB0Suffix(candidateName));
                        // A candidate counts if it equals the generated name or ends it after '_',
                        // '-' or '.'. For "press_te30_glu_gln", both "gln" and "glu_gln" match and
                        // the longer one wins; on equal length the first found is kept.
                        if (normalisedCandidateName.length() > bestName[0].length() && (normalisedGeneratedName.equals(normalisedCandidateName) || normalisedGeneratedName.endsWith("_" + normalisedCandidateName) || normalisedGeneratedName.endsWith("-" + normalisedCandidateName) || normalisedGeneratedName.endsWith("." + normalisedCandidateName))) {
                            bestName[0] = normalisedCandidateName;
                        }
                    }
                }

            } else {
                return;
            }
        }

        private static String stripExtension(String name) {
            // Requiring dot > 0 keeps names like ".hidden" whole; a null name comes back as null.
            int dot = name == null ? -1 : name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }

        private static String stripB0Suffix(String name) {
            // Removes a trailing field suffix in any case, so "GABA-B0-2p89T" gives "GABA" and
            // "NAA-B3T" gives "NAA".
            return name == null ? "" : name.replaceFirst("(?i)-B0?-?\\d+(?:p\\d+)?T$", "");
        }

        private static String sanitizeTdfdfitComponentName(String text) {
            // Example: " Myo-Inositol (mI) " becomes "myo-inositol (mi)", then
            // "myo-inositol_(mi)", then "myo-inositol_mi". A name that ends up empty becomes
            // "unnamed", so the result is never empty.
            String clean = text == null ? "" : text.trim().toLowerCase(Locale.US);
            clean = clean.replaceAll("\\s+", "_");
            clean = clean.replaceAll("[()\\[\\]{}]+", "");
            clean = clean.replaceAll("[^a-z0-9._-]+", "_");
            clean = clean.replaceAll("_+", "_");
            clean = clean.replaceAll("^[_ .-]+|[_ .-]+$", "");
            return clean.length() == 0 ? "unnamed" : clean;
        }

        /**
         * A blank or unparsable value returns the default, which callers set to NaN to mean
         * "unknown".
         */
        private static double numberValue(Map<String, String> metadata, String key, double defaultValue) {
            String value = metadata.get(key);
            if (value != null && value.trim().length() != 0) {
                try {
                    return Double.parseDouble(value.trim());
                } catch (RuntimeException ex) {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }

        private static boolean isPowerOfTwo(int value) {
            return value > 0 && (value & value - 1) == 0;
        }

        /**
         * Takes the longest run of digits, signs, dots and 'e' or 'E' right after the key:
         * "acquisition_frequency=4000 hz" gives 4000. An empty or malformed run such as "1.2.3"
         * fails to parse and returns the default.
         */
        private static double numberAfter(String text, String key, double defaultValue) {
            int start = text.indexOf(key);
            if (start < 0) {
                return defaultValue;
            } else {
                start += key.length();

                int end;
                for (end = start; end < text.length(); ++end) {
                    char c = text.charAt(end);
                    if ((c < '0' || c > '9') && c != '-' && c != '+' && c != '.' && c != 'e' && c != 'E') {
                        break;
                    }
                }

                try {
                    return Double.parseDouble(text.substring(start, end));
                } catch (RuntimeException ex) {
                    return defaultValue;
                }
            }
        }

        // Only defined for protons: divides the resonance frequency by the 1H gyromagnetic ratio
        private static double expectedB0Tesla(MRSignalProperties signalProperties) {
            // The resonance frequency is in Hz, and a non-positive value means it is unknown.
            long resonanceFrequencyHz = signalProperties.getResonanceFrequency();
            if (resonanceFrequencyHz <= 0L) {
                return Double.NaN;
            } else {
                String nucleusType = signalProperties.getNucleusType();
                // A null nucleus is treated as a proton; for 127.73 MHz the result is about 3.0 T.
                if (nucleusType != null && !nucleusType.equalsIgnoreCase("1H")) {
                    return Double.NaN;
                } else {
                    return resonanceFrequencyHz / 4.257747892E7D;
                }
            }
        }

        private static double spectralWidthToleranceHz(double expectedSpectralWidth) {
            // Allows the larger of 0.01 Hz and one part per million of the expected width.
            return Math.max(0.01D, expectedSpectralWidth * 1.0E-6D);
        }

        private static String formatNumber(double value) {
            // Locale.US keeps '.' as the decimal separator whatever the default locale is.
            return String.format(Locale.US, "%.3f", value);
        }
    }
}
