/*
 * Rewrites the delay sectors of a semiLASER sequence definition so that the time from the
 * excitation pulse centre to the first acquisition point equals a requested echo time, and
 * measures how far a definition is from echo balance. When sectors tagged in their notes for the
 * tau2 gap, tau4 gap and tau-prime delay are all present, the gaps are set so that tau2 and tau4
 * each equal TE/4, and the tau-prime delay is then solved from the resulting pulse centres.
 * Otherwise any sectors tagged as TE-adjust are shifted by equal amounts. Timing is derived from a
 * start-time array summed from the sectors' textual durations, and each rewrite stores durations
 * back as three-decimal text, so centres must be recomputed after every change.
 */
package mbsq.scanalyze.ilv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * semiLASER-specific timing adaptation for ILV sequence definitions.
 *
 * <p>The adapter expects one excitation pulse followed by four refocusing (AFP) pulses
 * before the acquisition, with tagged tau2/tau4 gap sectors and a tagged tau-prime delay.
 * Definitions without these tags fall back to evenly adjusting TE-adjust sectors.</p>
 */
final class ILVSemiLaserSequenceTimingAdapter implements ILVSequenceTimingAdapter {

   /**
    * Allowed difference between the requested and the measured excitation-to-ADC time, sized to
    * absorb the rounding to three decimals that each rewritten duration gets.
    */
   private static final double TE_TOLERANCE_MS = 0.002;
   /**
    * Shortest TE this adapter accepts; shorter requests are rejected before any sector is touched.
    */
   private static final double MINIMUM_TE_MS = 40.000;

    @Override
    public void adaptEchoTime(ILVSequenceDefinition definition, double targetTeMs) throws IOException {
        // A null definition or a non-finite or non-positive target leaves the definition unchanged
        // without an error.
        if (definition == null || !Double.isFinite(targetTeMs) || targetTeMs <= 0.0) {
            return;
        }
        // The 1e-6 slack keeps a target that is only a rounding error below the minimum from being
        // rejected.
        if (targetTeMs < MINIMUM_TE_MS - 0.000001) {
            throw new IOException("Cannot adapt semiLASER TE: requested TE "
                    + formatMsText(targetTeMs) + " ms is shorter than the "
                    + formatMsText(MINIMUM_TE_MS) + " ms prototype minimum.");
        }

        // Positions of the RF sectors that come before the first acquisition sector, in sequence
        // order; index 0 is taken as the excitation pulse and indices 1 to 4 as the AFP pulses.
        List<Integer> rfIndices = rfSectorIndicesBeforeAcquisition(definition);
        int adcIndex = acquisitionSectorIndex(definition);
        if (rfIndices.size() < 5 || adcIndex <= rfIndices.get(4)) {
            throw new IOException("Cannot adapt semiLASER TE: expected one excitation and four refocusing RF sectors.");
        }

        // Tags are matched case-insensitively anywhere in a sector's notes, and the first matching
        // sector wins.
        ILVSequenceDefinition.Sector tau2Gap = findTaggedSector(definition, "semilaser_tau2_gap");
        ILVSequenceDefinition.Sector tau4Gap = findTaggedSector(definition, "semilaser_tau4_gap");
        ILVSequenceDefinition.Sector tauPrimeDelay = findTaggedSector(definition, "semilaser_tau_prime");

        // If any one of the three tags is missing, the legacy TE-adjust path is used instead, and
        // the result is still checked against the target.
        if (tau2Gap == null || tau4Gap == null || tauPrimeDelay == null) {
            alignLegacyDelaysToTe(definition, targetTeMs);
            validateEchoTime(definition, targetTeMs);
            return;
        }

        // The tagged sectors are about to be overwritten as plain delays, so an RF or acquisition
        // sector here is refused rather than destroyed.
        requireRfFreeDelayLike(tau2Gap, "tau2 gap");
        requireRfFreeDelayLike(tau4Gap, "tau4 gap");
        requireRfFreeDelayLike(tauPrimeDelay, "tau-prime delay");

        ILVSequenceDefinition.Sector afp1 = definition.sectors.get(rfIndices.get(1));
        ILVSequenceDefinition.Sector afp2 = definition.sectors.get(rfIndices.get(2));
        ILVSequenceDefinition.Sector afp3 = definition.sectors.get(rfIndices.get(3));
        ILVSequenceDefinition.Sector afp4 = definition.sectors.get(rfIndices.get(4));

        // tau2 and tau4 are each fixed at TE/4, measured centre to centre. Each gap is that span
        // minus half of each neighbouring AFP and any other sector between them. Example: TE 40
        // with 4 ms AFPs gives a gap of 10 - 2 - 2 = 6 ms, or 5 ms beside a 1 ms crusher.
        double tau2Ms = targetTeMs / 4.0;
        double tau4Ms = targetTeMs / 4.0;
        double tau2GapMs = tau2Ms
                - durationMs(afp1, "first AFP pulse") / 2.0
                - durationMs(afp2, "second AFP pulse") / 2.0
                - otherSectorsBetweenMs(definition, rfIndices.get(1), rfIndices.get(2), tau2Gap);
        double tau4GapMs = tau4Ms
                - durationMs(afp3, "third AFP pulse") / 2.0
                - durationMs(afp4, "fourth AFP pulse") / 2.0
                - otherSectorsBetweenMs(definition, rfIndices.get(3), rfIndices.get(4), tau4Gap);

        // Gaps a hair below zero from floating-point error are clamped to zero below; anything
        // more negative means the pulses alone exceed TE/4.
        if (tau2GapMs < -1.0e-6 || tau4GapMs < -1.0e-6) {
            throw new IOException("Cannot adapt semiLASER TE: AFP pulses are too long for the requested echo time.");
        }

        setDelayDurationMs(tau2Gap, Math.max(0.0, tau2GapMs));
        setDelayDurationMs(tau4Gap, Math.max(0.0, tau4GapMs));

        // Start times are taken after the two gaps were rewritten, so tau1 and tau3 reflect the
        // new gap durations.
        double[] starts = sectorStartTimesMs(definition);
        double excitationCenter = centerMs(definition, starts, rfIndices.get(0));
        double afp1Center = centerMs(definition, starts, rfIndices.get(1));
        double afp2Center = centerMs(definition, starts, rfIndices.get(2));
        double afp3Center = centerMs(definition, starts, rfIndices.get(3));
        double afp4Center = centerMs(definition, starts, rfIndices.get(4));
        double tau1Ms = afp1Center - excitationCenter;
        double tau3Ms = afp3Center - afp2Center;
        // Worked example for TE 40: with tau1 5, tau2 10, tau3 10 and tau4 10, tau-prime is 10 -
        // 10 + 10 - 5 = 5, so the five intervals sum to 40.
        double tauPrimeMs = tau4Ms - tau3Ms + tau2Ms - tau1Ms;

        starts = sectorStartTimesMs(definition);
        afp4Center = centerMs(definition, starts, rfIndices.get(4));
        double currentTauPrimeDelayMs = durationMs(tauPrimeDelay, "tau-prime delay");
        // Time from the fourth AFP centre to the ADC start that the tau-prime delay does not
        // cover, found by subtracting its current duration. Example: with half the AFP 2 ms, a 1
        // ms crusher and a 2 ms delay, the ADC starts 5 ms after the centre, so 3 ms is fixed and
        // a 5 ms tau-prime needs a 2 ms delay.
        double fixedAfterAfp4CenterMs = starts[adcIndex] - afp4Center - currentTauPrimeDelayMs;
        double tauPrimeDelayMs = tauPrimeMs - fixedAfterAfp4CenterMs;
        if (tauPrimeDelayMs < -1.0e-6) {
            throw new IOException("Cannot adapt semiLASER TE: tau-prime delay would become negative. "
                    + "AFP/gap timing is not echo-balanced.");
        }
        setDelayDurationMs(tauPrimeDelay, Math.max(0.0, tauPrimeDelayMs));
        // TE is stored as three-decimal text, matching the rounding of the rewritten delays.
        definition.teMs = formatMsText(targetTeMs);
        validateEchoTime(definition, targetTeMs);
    }

    /**
     * Returns NaN when fewer than five RF sectors precede the acquisition. A positive result means
     * tau-prime is longer than the balance rule requires. Unparseable durations turn into NaN here
     * instead of throwing, unlike in adaptEchoTime.
     */
    @Override
    public double echoBalanceErrorMs(ILVSequenceDefinition definition) {
        List<Integer> rfIndices = rfSectorIndicesBeforeAcquisition(definition);
        int adcIndex = acquisitionSectorIndex(definition);
        if (rfIndices.size() < 5 || adcIndex <= rfIndices.get(4)) {
            return Double.NaN;
        }

        double[] starts = sectorStartTimesMs(definition);
        double excitationCenter = starts[rfIndices.get(0)] + parseDouble(definition.sectors.get(rfIndices.get(0)).durationMs) / 2.0;
        double afp1Center = starts[rfIndices.get(1)] + parseDouble(definition.sectors.get(rfIndices.get(1)).durationMs) / 2.0;
        double afp2Center = starts[rfIndices.get(2)] + parseDouble(definition.sectors.get(rfIndices.get(2)).durationMs) / 2.0;
        double afp3Center = starts[rfIndices.get(3)] + parseDouble(definition.sectors.get(rfIndices.get(3)).durationMs) / 2.0;
        double afp4Center = starts[rfIndices.get(4)] + parseDouble(definition.sectors.get(rfIndices.get(4)).durationMs) / 2.0;
        double tau1Ms = afp1Center - excitationCenter;
        double tau2Ms = afp2Center - afp1Center;
        double tau3Ms = afp3Center - afp2Center;
        double tau4Ms = afp4Center - afp3Center;
        double tauPrimeMs = starts[adcIndex] - afp4Center;
        return tauPrimeMs - (tau4Ms - tau3Ms + tau2Ms - tau1Ms);
    }

    @Override
    public String echoBalanceErrorDescription() {
        return "tau-prime differs from tau4 - tau3 + tau2 - tau1";
    }

    /**
     * True when the class, name or variant text names semiLASER, or when all three timing tags are
     * present even under another name.
     */
    boolean isTimingDefinition(ILVSequenceDefinition definition) {
        return definition != null
                && (isSemiLaserSequence(definition)
                || (findTaggedSector(definition, "semilaser_tau2_gap") != null
                && findTaggedSector(definition, "semilaser_tau4_gap") != null
                && findTaggedSector(definition, "semilaser_tau_prime") != null));
    }

    /**
     * Fallback for definitions without tagged delays: spreads the TE difference evenly
     * over all TE-adjust sectors.
     */
    private void alignLegacyDelaysToTe(ILVSequenceDefinition definition, double targetTeMs) throws IOException {
        // Every TE-adjust sector is validated before any is changed, so a rejected sector leaves
        // the definition untouched.
        List<ILVSequenceDefinition.Sector> adjustable = new ArrayList<ILVSequenceDefinition.Sector>();
        for (ILVSequenceDefinition.Sector sector : definition.sectors) {
            if (isTeAdjustSector(sector)) {
                requireRfFreeDelayLike(sector, "legacy TE-adjust sector");
                adjustable.add(sector);
            }
        }
        // With no TE-adjust sectors nothing changes, and the caller's validation then decides
        // whether the current timing already matches.
        if (adjustable.isEmpty()) {
            return;
        }

        double actualTeMs = echoTimeFromExcitationToAdcMs(definition);
        if (!Double.isFinite(actualTeMs) || actualTeMs <= 0.0) {
            throw new IOException("Cannot adapt semiLASER TE: excitation-to-ADC timing could not be determined.");
        }

        // The TE difference is split equally, for example a measured 38 ms against a target of 40
        // ms over two sectors adds 1 ms to each. A negative difference shortens them instead.
        double increment = (targetTeMs - actualTeMs) / adjustable.size();
        for (ILVSequenceDefinition.Sector sector : adjustable) {
            double duration = durationMs(sector, "legacy TE-adjust sector");
            double adaptedDuration = duration + increment;
            // Sectors handled before a throw here have already been rewritten.
            if (adaptedDuration < -1.0e-6) {
                throw new IOException("Cannot adapt semiLASER TE: a TE-adjust delay would become negative.");
            }
            setDelayDurationMs(sector, Math.max(0.0, adaptedDuration));
        }
        definition.teMs = formatMsText(targetTeMs);
    }

    private void validateEchoTime(ILVSequenceDefinition definition, double targetTeMs) throws IOException {
        double actualTeMs = echoTimeFromExcitationToAdcMs(definition);
        // When the excitation-to-ADC time cannot be measured, for example with no RF sector before
        // the ADC, the check is skipped and no error is raised.
        if (!Double.isFinite(actualTeMs)) {
            return;
        }
        if (Math.abs(actualTeMs - targetTeMs) > TE_TOLERANCE_MS) {
            throw new IOException("TE timing mismatch: midpoint of excitation pulse to first acquisition point is "
                    + formatMsText(actualTeMs) + " ms, but sequence TE is " + formatMsText(targetTeMs) + " ms.");
        }
    }

    /**
     * Rejects null sectors, sectors that count as RF pulses and sectors that count as
     * acquisitions.
     */
    private void requireRfFreeDelayLike(ILVSequenceDefinition.Sector sector, String label) throws IOException {
        if (sector == null || isTrueRfPulseSector(sector)) {
            throw new IOException("Cannot adapt semiLASER TE: " + label + " is not an RF-free delay/gradient sector.");
        }
        if (isAcquisitionSector(sector)) {
            throw new IOException("Cannot adapt semiLASER TE: " + label + " is not an RF-free delay/gradient sector.");
        }
    }

    private ILVSequenceDefinition.Sector findTaggedSector(ILVSequenceDefinition definition, String tag) {
        if (definition == null || tag == null) {
            return null;
        }
        String lowerTag = tag.toLowerCase(Locale.US);
        for (ILVSequenceDefinition.Sector sector : definition.sectors) {
            String notes = sector.notes == null ? "" : sector.notes.toLowerCase(Locale.US);
            if (notes.contains(lowerTag)) {
                return sector;
            }
        }
        return null;
    }

    /**
     * Empty when the definition has no acquisition sector, which callers treat as fewer than five
     * pulses.
     */
    private List<Integer> rfSectorIndicesBeforeAcquisition(ILVSequenceDefinition definition) {
        List<Integer> indices = new ArrayList<Integer>();
        int adcIndex = acquisitionSectorIndex(definition);
        if (adcIndex < 0) {
            return indices;
        }
        for (int i = 0; i < adcIndex; i++) {
            if (isTrueRfPulseSector(definition.sectors.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    private int acquisitionSectorIndex(ILVSequenceDefinition definition) {
        for (int i = 0; i < definition.sectors.size(); i++) {
            if (isAcquisitionSector(definition.sectors.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The type must be Acquisition, ignoring case, and the notes must read as an ADC or
     * acquisition entry. Notes beginning with delay; or carrying the tau-prime tag are excluded
     * first, so a tagged delay is never taken as the ADC.
     */
    private boolean isAcquisitionSector(ILVSequenceDefinition.Sector sector) {
        if (sector == null) {
            return false;
        }
        String notes = sector.notes == null ? "" : sector.notes.trim().toLowerCase(Locale.US);
        if (notes.startsWith("delay;") || notes.contains("semilaser_tau_prime")) {
            return false;
        }
        return "Acquisition".equalsIgnoreCase(sector.type)
                && (notes.equals("adc")
                || notes.startsWith("adc;")
                || notes.equals("acquisition")
                || notes.startsWith("acquisition;")
                || notes.contains("acquisition_frequency="));
    }

    /**
     * A sector counts as RF if it has a non-blank RF type or notes starting with rf and a space,
     * ignoring case. A rewritten delay loses its RF type, so it then counts as RF only through its
     * notes.
     */
    private boolean isTrueRfPulseSector(ILVSequenceDefinition.Sector sector) {
        if (sector == null) {
            return false;
        }
        String rfType = sector.rfType == null ? "" : sector.rfType.trim();
        String notes = sector.notes == null ? "" : sector.notes.trim();
        return rfType.length() > 0 || notes.toLowerCase(Locale.US).startsWith("rf ");
    }

    private boolean isTeAdjustSector(ILVSequenceDefinition.Sector sector) {
        if (sector == null) {
            return false;
        }
        String notes = sector.notes == null ? "" : sector.notes.toLowerCase(Locale.US);
        return notes.contains("semilaser_te_adjust") || notes.contains("semilaser te adjust");
    }

    private boolean isSemiLaserSequence(ILVSequenceDefinition definition) {
        if (definition == null) {
            return false;
        }
        // Null fields become the text null in this concatenation, so they never match a keyword.
        String text = (definition.sequenceClass + " " + definition.name + " " + definition.variant)
                .toLowerCase(Locale.US);
        return text.contains("semilaser") || text.contains("semi-laser") || text.contains("slaser");
    }

    /**
     * The excitation is the first RF sector before the ADC; the result is NaN when the ADC is the
     * first sector or has no RF sector ahead of it.
     */
    private double echoTimeFromExcitationToAdcMs(ILVSequenceDefinition definition) {
        int adcIndex = acquisitionSectorIndex(definition);
        if (adcIndex <= 0) {
            return Double.NaN;
        }
        int excitationIndex = -1;
        for (int i = 0; i < adcIndex; i++) {
            ILVSequenceDefinition.Sector sector = definition.sectors.get(i);
            if (isTrueRfPulseSector(sector)) {
                excitationIndex = i;
                break;
            }
        }
        if (excitationIndex < 0) {
            return Double.NaN;
        }

        double[] starts = sectorStartTimesMs(definition);
        double excitationCenter = starts[excitationIndex] + parseDouble(definition.sectors.get(excitationIndex).durationMs) / 2.0;
        return starts[adcIndex] - excitationCenter;
    }

    /**
     * Each start is the running sum of the earlier durations, with negatives counted as zero. An
     * unparseable duration gives NaN, which Math.max keeps, so every later start becomes NaN.
     */
    private double[] sectorStartTimesMs(ILVSequenceDefinition definition) {
        double[] starts = new double[definition.sectors.size()];
        double time = 0.0;
        for (int i = 0; i < definition.sectors.size(); i++) {
            starts[i] = time;
            time += Math.max(0.0, parseDouble(definition.sectors.get(i).durationMs));
        }
        return starts;
    }

    /**
     * Time of the sectors strictly between two RF sectors, leaving out the gap that is rewritten.
     * Negative durations count as zero, as on the timeline.
     */
    private double otherSectorsBetweenMs(ILVSequenceDefinition definition, int fromIndex, int toIndex,
            ILVSequenceDefinition.Sector gap) {
        double time = 0.0;
        for (int i = fromIndex + 1; i < toIndex; i++) {
            if (definition.sectors.get(i) != gap) {
                time += Math.max(0.0, parseDouble(definition.sectors.get(i).durationMs));
            }
        }
        return time;
    }

    /**
     * Unlike the inline centres in echoBalanceErrorMs, this throws for a missing, negative or
     * unparseable duration; the label counts sectors from 1.
     */
    private double centerMs(ILVSequenceDefinition definition, double[] starts, int sectorIndex) throws IOException {
        return starts[sectorIndex] + durationMs(definition.sectors.get(sectorIndex), "RF sector " + (sectorIndex + 1)) / 2.0;
    }

    private double durationMs(ILVSequenceDefinition.Sector sector, String label) throws IOException {
        double duration = parseDouble(sector == null ? null : sector.durationMs);
        if (!Double.isFinite(duration) || duration < 0.0) {
            throw new IOException("Cannot adapt semiLASER TE: invalid duration for " + label + ".");
        }
        return duration;
    }

    /**
     * Turns the sector into a single-time-point Delay with RF fields cleared and mirrors the same
     * value into its durationMs= and dwellMs= notes, so the field and the notes agree.
     */
    private void setDelayDurationMs(ILVSequenceDefinition.Sector sector, double durationMs) {
        String formatted = formatMsText(durationMs);
        sector.type = "Delay";
        sector.rfType = "";
        sector.rfPhase = "";
        sector.durationMs = formatted;
        sector.declaredTimePoints = 1;
        sector.notes = replaceOrAppendNumericNote(sector.notes, "durationMs=", formatted);
        sector.notes = replaceOrAppendNumericNote(sector.notes, "dwellMs=", formatted);
    }

    /**
     * Finds the first occurrence of the key ignoring case and replaces the run of number
     * characters after it, keeping the surrounding text. Example: adc; durationMs=1.5; x with
     * 2.000 gives adc; durationMs=2.000; x. A missing key is appended after a semicolon, or stands
     * alone when the notes are empty.
     */
    private String replaceOrAppendNumericNote(String notes, String key, String value) {
        String text = notes == null ? "" : notes;
        String lower = text.toLowerCase(Locale.US);
        String lowerKey = key.toLowerCase(Locale.US);
        int start = lower.indexOf(lowerKey);
        if (start < 0) {
            return text.length() == 0 ? key + value : text + "; " + key + value;
        }

        int valueStart = start + key.length();
        int valueEnd = valueStart;
        while (valueEnd < text.length()) {
            char ch = text.charAt(valueEnd);
            if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E') {
                valueEnd++;
            } else {
                break;
            }
        }
        return text.substring(0, valueStart) + value + text.substring(valueEnd);
    }

    /**
     * Null, blank and unparseable text all give NaN, which callers test with Double.isFinite.
     */
    private double parseDouble(String text) {
        try {
            return Double.parseDouble(text == null ? "" : text.trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * Uses a fixed US locale so the decimal separator is always a dot, for example 6.0 becomes
     * 6.000.
     */
    private String formatMsText(double value) {
        return String.format(Locale.US, "%.3f", value);
    }
}
