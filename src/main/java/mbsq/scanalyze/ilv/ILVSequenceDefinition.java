package mbsq.scanalyze.ilv;

import java.util.ArrayList;
import java.util.List;

/**
 * An ILV sequence: its names, its echo time and its timeline of sectors. Numbers are kept as the
 * text of the sequence file.
 */
public class ILVSequenceDefinition {
    public String name;
    public String sequenceClass;
    public String variant;
    public String teMs;
    public List<Sector> sectors = new ArrayList<Sector>();

    /**
     * One sector of the timeline: a delay, an RF pulse or an acquisition.
     */
    public static class Sector {
        public String type;
        public String rfType;
        public String rfPhase;
        public String durationMs;
        public String notes;
        public int declaredTimePoints;
    }
}
