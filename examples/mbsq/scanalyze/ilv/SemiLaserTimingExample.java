/*
 * Builds an eleven-sector semiLASER timeline and passes that one definition object to the
 * semiLASER timing adapter for echo times of 40, 60 and 30 ms. After each call it prints every
 * sector duration, the stored teMs and the adapter's echo balance error, or prints the message of
 * the IOException the adapter throws. The adapter rewrites the definition in place, so each echo
 * time is applied to the timing that the previous iteration left behind, not to the timeline as
 * first built.
 */
package mbsq.scanalyze.ilv;

import java.io.IOException;

/**
 * Adapts a tagged semiLASER definition to two echo times, then asks for one below the minimum.
 */
public class SemiLaserTimingExample {

    public static void main(String[] args) {
        ILVSequenceDefinition definition = semiLaserDefinition();
        ILVSemiLaserSequenceTimingAdapter adapter = new ILVSemiLaserSequenceTimingAdapter();
        // The order is fixed, so the 30 ms request comes last and acts on the timeline already
        // adapted for 60 ms.
        for (double te : new double[] {40.0, 60.0, 30.0}) {
            try {
                // Durations and teMs are rewritten in the shared definition; for 40 ms on this
                // timeline the test asserts gaps of 6.000 and a tau-prime delay of 3.000.
                adapter.adaptEchoTime(definition, te);
                StringBuilder durations = new StringBuilder();
                for (ILVSequenceDefinition.Sector sector : definition.sectors) {
                    durations.append(' ').append(sector.durationMs);
                }
                System.out.println("TE " + te + ": sectors [ms]" + durations + "; teMs=" + definition.teMs
                        + "; echoBalanceErrorMs=" + adapter.echoBalanceErrorMs(definition));
            } catch (IOException e) {
                // A refused echo time does not end the loop.
                System.out.println("TE " + te + " refused: " + e.getMessage());
            }
        }
    }

    /**
     * Excitation, four AFPs with the tau2 and tau4 gaps and the tau-prime delay tagged, then the ADC.
     */
    static ILVSequenceDefinition semiLaserDefinition() {
        ILVSequenceDefinition definition = new ILVSequenceDefinition();
        definition.name = "semiLASER";
        definition.sequenceClass = "semiLASER";
        definition.variant = "example";
        // Left empty here, because the adapter writes teMs as text, such as "40.000".
        definition.teMs = "";
        add(definition, "RF", "sinc", "2.000", "rf excitation");
        add(definition, "Delay", "", "3.000", "delay; spoiler");
        add(definition, "RF", "AFP", "4.000", "rf afp1");
        // The notes tags mark the sectors the adapter may resize: the two gaps and the tau-prime
        // delay.
        add(definition, "Delay", "", "1.000", "delay; semilaser_tau2_gap");
        add(definition, "RF", "AFP", "4.000", "rf afp2");
        add(definition, "Delay", "", "5.000", "delay; spoiler");
        add(definition, "RF", "AFP", "4.000", "rf afp3");
        add(definition, "Delay", "", "1.000", "delay; semilaser_tau4_gap");
        add(definition, "RF", "AFP", "4.000", "rf afp4");
        add(definition, "Delay", "", "1.000", "delay; semilaser_tau_prime");
        add(definition, "Acquisition", "", "1024.000", "adc");
        return definition;
    }

    private static void add(ILVSequenceDefinition definition, String type, String rfType, String durationMs, String notes) {
        ILVSequenceDefinition.Sector sector = new ILVSequenceDefinition.Sector();
        sector.type = type;
        sector.rfType = rfType;
        // The sectors carry no RF phase, and each declares one time point.
        sector.rfPhase = "";
        sector.durationMs = durationMs;
        sector.notes = notes;
        sector.declaredTimePoints = 1;
        definition.sectors.add(sector);
    }
}
