package mbsq.scanalyze.tdfdfit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * Sets the model's signal properties and opens the ILV basis-set import dialog over a frame; given
 * result files as arguments, converts them without the dialog.
 */
public class ILVBasisSetImportExample {

    public static void main(String[] args) throws IOException {
        MRSignalProperties properties = MRSignalProperties.getInstance();
        properties.setNumberOfSamplePoints(2048);
        properties.setAcquistitionBandwidth(4000.0);
        properties.setNucleusType("1H");
        properties.setResonanceFrequency(127740000L);

        if (args.length > 0) {
            File[] files = Arrays.stream(args).map(File::new).toArray(File[]::new);
            System.out.println("written: " + Arrays.toString(ILVBasisSetNumericPatternImportDialog.convertILVResponseFiles(files)));
            return;
        }

        JFrame frame = new JFrame("ILV basis-set import example");
        frame.setSize(300, 100);
        frame.setVisible(true);
        ILVBasisSetNumericPatternImportDialog dialog = new ILVBasisSetNumericPatternImportDialog(frame);
        dialog.setVisible(true);
        System.out.println("converted: " + Arrays.toString(dialog.getConvertedPatternFiles()));
        frame.dispose();
    }
}
