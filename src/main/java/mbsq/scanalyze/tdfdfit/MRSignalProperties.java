/*
 * Stores four signal properties of the current model in one lazily created instance that all
 * callers share. Each getter returns what its setter last stored, and returns 0 or null before
 * that.
 */
package mbsq.scanalyze.tdfdfit;

/**
 * Signal properties of the current TDFDFit model, one instance. Zero or null means unknown.
 */
public class MRSignalProperties {

    private MRSignalProperties() {
    }

    public static MRSignalProperties getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (theInstance == null) {
            theInstance = new MRSignalProperties();
        }
        return theInstance;
    }

    /** Resonance frequency in Hz. */
    public long getResonanceFrequency() {
        return m_resonanceFrequency;
    }

    /**
     * This is a whole number in Hz; the import example sets 127740000.
     */
    public void setResonanceFrequency(long resonanceFrequency) {
        m_resonanceFrequency = resonanceFrequency;
    }

    /** Nucleus, e.g. "1H". */
    public String getNucleusType() {
        return m_nucleusType;
    }

    public void setNucleusType(String nucleusType) {
        m_nucleusType = nucleusType;
    }

    public int getNumberOfSamplePoints() {
        return m_numberOfSamplePoints;
    }

    public void setNumberOfSamplePoints(int numberOfSamplePoints) {
        m_numberOfSamplePoints = numberOfSamplePoints;
    }

    /** Acquisition bandwidth (spectral width) in Hz. */
    public double getAcquistitionBandwidth() {
        return m_acquisitionBandwidth;
    }

    /**
     * The method name is spelled this way, and callers must use it as written.
     */
    public void setAcquistitionBandwidth(double acquisitionBandwidth) {
        m_acquisitionBandwidth = acquisitionBandwidth;
    }

    private long m_resonanceFrequency;
    private String m_nucleusType;
    private int m_numberOfSamplePoints;
    private double m_acquisitionBandwidth;
    /**
     * This static field holds the shared instance that getInstance returns.
     */
    private static MRSignalProperties theInstance = null;
}
