/*
 * Tests for the semiLASER timing adapter on definitions built from short strings. They check that
 * tagged gaps and the tau-prime delay are set for a 40 ms echo time. They check that other sectors
 * between the AFPs are taken out of the gaps. They check that without tags the difference is
 * spread over the te_adjust sectors. They also check the refusals.
 */
package mbsq.scanalyze.ilv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ILVSemiLaserSequenceTimingAdapterTest {

    private final ILVSemiLaserSequenceTimingAdapter adapter = new ILVSemiLaserSequenceTimingAdapter();

    /** Each sector as "type|rfType|durationMs|notes". */
    private static ILVSequenceDefinition definition(String... sectors) {
        ILVSequenceDefinition definition = new ILVSequenceDefinition();
        definition.name = "semiLASER";
        for (String text : sectors) {
            // The limit of -1 keeps empty fields, so "Delay||1|x" gives four parts with an empty
            // rfType.
            String[] parts = text.split("\\|", -1);
            ILVSequenceDefinition.Sector sector = new ILVSequenceDefinition.Sector();
            sector.type = parts[0];
            sector.rfType = parts[1];
            sector.durationMs = parts[2];
            sector.notes = parts[3];
            // rfPhase and declaredTimePoints keep their defaults, null and 0.
            definition.sectors.add(sector);
        }
        return definition;
    }

    /** Excitation centre to AFP1 centre 6 ms, AFP2 to AFP3 centre 9 ms, as in the adapter's comments. */
    private static ILVSequenceDefinition tagged(String afpMs) {
        // Durations are given as integers, so a sector the adapter leaves alone keeps its text,
        // such as "4", while a rewritten sector comes back with three decimals.
        String afp = "RF|AFP|" + afpMs + "|rf afp";
        return definition("RF|sinc|2|rf excitation", "Delay||3|delay", afp, "Delay||1|semilaser_tau2_gap", afp,
                "Delay||5|delay", afp, "Delay||1|semilaser_tau4_gap", afp, "Delay||1|semilaser_tau_prime",
                "Acquisition||1024|adc");
    }

    private static List<String> durations(ILVSequenceDefinition definition) {
        return definition.sectors.stream().map(s -> s.durationMs).collect(Collectors.toList());
    }

    @Test
    void taggedDefinitionGetsGapsAndTauPrimeForTheEchoTime() throws IOException {
        ILVSequenceDefinition definition = tagged("4");
        adapter.adaptEchoTime(definition, 40.0);
        // Gaps 10 - 2 - 2 = 6 ms; tau-prime 10 - 9 + 10 - 6 = 5 ms from the AFP4 centre, 3 ms of delay.
        assertEquals(List.of("2", "3", "4", "6.000", "4", "5", "4", "6.000", "4", "3.000", "1024"), durations(definition));
        // teMs is written with three decimals.
        assertEquals("40.000", definition.teMs);
        assertEquals(0.0, adapter.echoBalanceErrorMs(definition), 1e-9);
    }

    @Test
    void gapsLeaveRoomForOtherSectorsBetweenTheAfps() throws IOException {
        String afp = "RF|AFP|4|rf afp";
        // The crushers, of 1 and 1.5 ms, sit right after the tau2 gap and right before the tau4
        // gap.
        ILVSequenceDefinition definition = definition("RF|sinc|2|rf excitation", "Delay||3|delay", afp,
                "Delay||1|semilaser_tau2_gap", "Delay||1|crusher", afp, "Delay||5|delay", afp, "Delay||1.5|crusher",
                "Delay||1|semilaser_tau4_gap", afp, "Delay||1|semilaser_tau_prime", "Acquisition||1024|adc");
        adapter.adaptEchoTime(definition, 40.0);
        // Each gap gives up the crusher's time: 6 - 1 = 5 and 6 - 1.5 = 4.5 ms.
        assertEquals(List.of("2", "3", "4", "5.000", "1", "4", "5", "4", "1.5", "4.500", "4", "3.000", "1024"),
                durations(definition));
        assertEquals(0.0, adapter.echoBalanceErrorMs(definition), 1e-9);
    }

    @Test
    void untaggedDefinitionSpreadsTheDifferenceOverTheTeAdjustSectors() throws IOException {
        String afp = "RF|AFP|4|rf afp";
        // There are no gap or tau-prime tags; the only sectors marked for adjustment are the two
        // semilaser_te_adjust delays of 3 and 5 ms.
        ILVSequenceDefinition definition = definition("RF|sinc|2|rf excitation", "Delay||3|semilaser_te_adjust", afp,
                "Delay||1|delay", afp, "Delay||5|semilaser_te_adjust", afp, "Delay||1|delay", afp, "Delay||1|delay",
                "Acquisition||1024|adc");
        adapter.adaptEchoTime(definition, 40.0);
        // TE was 29 - 1 = 28 ms: each of the two sectors gets 6 ms more.
        assertEquals("9.000", definition.sectors.get(1).durationMs);
        assertEquals("11.000", definition.sectors.get(5).durationMs);
        assertEquals("40.000", definition.teMs);
    }

    @Test
    void refusesShortTeMissingAfpsAndAfpsTooLongForTheTe() {
        // With this timeline, 30 ms is refused.
        assertThrows(IOException.class, () -> adapter.adaptEchoTime(tagged("4"), 30.0));
        ILVSequenceDefinition threeAfps = tagged("4");
        // Index 8 is the fourth AFP, so three remain.
        threeAfps.sectors.remove(8);
        assertThrows(IOException.class, () -> adapter.adaptEchoTime(threeAfps, 40.0));
        // With 12 ms AFPs, the gap arithmetic of the first test gives 10 - 6 - 6 = -2 ms.
        assertThrows(IOException.class, () -> adapter.adaptEchoTime(tagged("12"), 40.0));
    }
}
