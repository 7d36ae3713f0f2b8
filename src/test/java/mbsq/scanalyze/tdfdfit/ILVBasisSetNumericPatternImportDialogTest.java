/*
 * Checks that ILV basis-set responses become TDFDFit numeric pattern files, both through the
 * static converter and through the import dialog. Before each test, user.dir points at a fresh
 * folder holding ilv/basissets/results and models. The MRSignalProperties singleton is set to 8
 * samples, 4000 Hz, 1H and 127740000 Hz, which are the values the compatibility messages compare
 * against. result() writes small little-endian responses with matching model files. The converter
 * test checks the manifest order and one spectrum, and the dialog test checks each row's status
 * and that only ticked, compatible rows are written. user.dir is process-wide, so it is put back
 * after each test.
 */
package mbsq.scanalyze.tdfdfit;

import static mbsq.SwingTestSupport.all;
import static mbsq.SwingTestSupport.button;
import static mbsq.SwingTestSupport.clickAndCloseDialog;
import static mbsq.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ILVBasisSetNumericPatternImportDialogTest {

    /**
     * JUnit makes a new folder for each test, so no files carry over between the two tests.
     */
    @TempDir
    Path work;

    private final String userDir = System.getProperty("user.dir");
    private Path basissets;

    @BeforeEach
    void makeBasisSetFolder() throws IOException {
        // Everything below is written under work/ilv/basissets, and the outputs are read from
        // there, so the code under test must resolve this folder from user.dir.
        System.setProperty("user.dir", work.toString());
        basissets = work.resolve("ilv/basissets");
        Files.createDirectories(basissets.resolve("results"));
        Files.createDirectories(basissets.resolve("models"));
        // The singleton is shared by the whole process, so each test sets every value the dialog's
        // checks read.
        MRSignalProperties properties = MRSignalProperties.getInstance();
        properties.setNumberOfSamplePoints(8);
        properties.setAcquistitionBandwidth(4000.0);
        properties.setNucleusType("1H");
        properties.setResonanceFrequency(127740000L);
    }

    @AfterEach
    void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    /** Header (type 1, samples, traces), then pairs of exp(i 2 pi n / 8); the model holds the given lines. */
    private File result(String name, int samples, int traces, int pairs, String... modelLines) throws IOException {
        // Three header ints take 12 bytes and each complex pair takes two doubles, or 16 bytes, so
        // 8 pairs need 12 + 128 = 140 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(12 + 16 * pairs).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1).putInt(samples).putInt(traces);
        for (int n = 0; n < pairs; n++) {
            // Pair n is exp(i 2 pi n / 8), one full turn over 8 samples; for example, n = 2 gives
            // (0, 1).
            buffer.putDouble(Math.cos(2 * Math.PI * n / 8)).putDouble(Math.sin(2 * Math.PI * n / 8));
        }
        // A response is named <stem>_td.bin, and its model is models/<stem>.ilvmodel; with no
        // model lines the model file is empty.
        Path file = basissets.resolve("results/" + name + "_td.bin");
        Files.write(file, buffer.array());
        Files.write(basissets.resolve("models/" + name + ".ilvmodel"), List.of(modelLines));
        return file.toFile();
    }

    @Test
    void convertWritesOnePatternPerResponseAndTheManifestInAnchorOrder() throws IOException {
        // The inputs are given as glu, cre, naa, cho, but the manifest must list naa, cho, cre,
        // glu, so its order comes from the code and not from the input.
        File[] files = {result("glu", 8, 1, 8), result("cre", 8, 1, 8), result("naa", 8, 1, 8), result("cho", 8, 1, 8)};
        File[] written = ILVBasisSetNumericPatternImportDialog.convertILVResponseFiles(files);

        Path out = basissets.resolve("tdfdfit-patterns");
        assertEquals(4, written.length);
        List<String> components = new ArrayList<>();
        // Each manifest line is tab-separated, and column index 4 holds the component name.
        for (String line : Files.readAllLines(out.resolve("last-ilv-import.txt"))) {
            components.add(line.split("\t")[4]);
        }
        assertEquals(List.of("naa", "cho", "cre", "glu"), components);

        // The conjugate of exp(i 2 pi n / 8) peaks at bin 7; shifted it is bin 3, reversed bin 4.
        ByteBuffer pattern = ByteBuffer.wrap(Files.readAllBytes(out.resolve("naa_ilv_numeric_pattern.bin")))
                .order(ByteOrder.LITTLE_ENDIAN);
        // 64 bytes are 16 floats, or 8 complex bins with real and imaginary parts interleaved, so
        // bin 4's real part is float index 8.
        assertEquals(64, pattern.capacity());
        float[] spectrum = new float[16];
        pattern.asFloatBuffer().get(spectrum);
        float[] expected = new float[16];
        // Eight unit-magnitude samples that add in phase give 8 in a single bin, and every other
        // float is 0.
        expected[8] = 8f;
        assertArrayEquals(expected, spectrum, 1e-5f);
    }

    @Test
    void dialogShowsEachCompatibilityErrorAndImportsOnlyCompatibleTickedResponses() throws Exception {
        // Each response breaks one rule: b0 gives a 7 T field, nuc gives nucleus 31P, odd has 6
        // samples, sw gives a 2000 Hz bandwidth and two has 2 traces, while ok matches.
        result("b0", 8, 1, 8, "ilv_gui_b0_tesla: 7.0");
        result("nuc", 8, 1, 8, "ilv_gui_nucleus: 31P");
        result("odd", 6, 1, 6);
        result("ok", 8, 1, 8, "sequence_file: ok.seq");
        // The key is found in mixed case, mid-line and before a semicolon, and sw.seq's lower-case
        // key is read too.
        Files.writeString(basissets.resolve("models/ok.seq"), "sector 9 Acquisition_Frequency=4000; adc\n");
        result("sw", 8, 1, 8, "sequence_file: sw.seq");
        Files.writeString(basissets.resolve("models/sw.seq"), "acquisition_frequency=2000\n");
        result("two", 8, 2, 16);

        // The table is filled during construction, so the rows can be read straight away.
        ILVBasisSetNumericPatternImportDialog dialog = onEdt(() -> new ILVBasisSetNumericPatternImportDialog(null));
        TableModel table = all(dialog, JTable.class).get(0).getModel();
        List<String> status = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 8 holds the status, which is either "ready" or a message starting with the
            // response name.
            status.add((String) table.getValueAt(row, 8));
        }
        assertEquals(List.of("b0 / ILV: B0 7.000 T, current model implies 3.000 T.",
                "nuc / ILV: nucleus 31P, current model expects 1H.",
                "odd / ILV: 6 samples is not a power of two.",
                "ready",
                "sw / ILV: SW 2000.000 Hz, current model expects 4000.000 Hz.",
                "two / ILV: contains 2 traces; TDFDFit numeric patterns require one 1D response."), status);
        // The bandwidth taken from ok.seq appears in column 4 with three decimals.
        assertEquals("4000.000", table.getValueAt(3, 4));

        Path out = basissets.resolve("tdfdfit-patterns");
        // Nothing is ticked at first, so the first click only shows a message.
        assertEquals("Select at least one ILV response.", clickAndCloseDialog(button(dialog, "Import selected")));
        // Ticking only sw, an incompatible row in column 0, makes the import refuse with a
        // mismatch message and write nothing, not even the output folder.
        onEdt(() -> table.setValueAt(Boolean.TRUE, 4, 0));
        assertTrue(clickAndCloseDialog(button(dialog, "Import selected")).contains("do not match"));
        assertFalse(Files.exists(out));

        // The row changes and the click run in one EDT task, and this path opens no dialog.
        onEdt(() -> {
            table.setValueAt(Boolean.FALSE, 4, 0);
            table.setValueAt(Boolean.TRUE, 3, 0);
            button(dialog, "Import selected").doClick();
        });
        File pattern = out.resolve("ok_ilv_numeric_pattern.bin").toFile();
        // getConvertedPatternFiles lists exactly the one pattern written for the ticked row.
        assertArrayEquals(new File[] {pattern}, dialog.getConvertedPatternFiles());
        assertTrue(pattern.isFile());
    }
}
