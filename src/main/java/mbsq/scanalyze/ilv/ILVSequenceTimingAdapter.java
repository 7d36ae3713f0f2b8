package mbsq.scanalyze.ilv;

import java.io.IOException;

/**
 * Sequence-specific echo-time adaptation of an ILV sequence definition.
 */
public interface ILVSequenceTimingAdapter {

    /**
     * Rewrites the definition's timing so that its echo time becomes targetTeMs, or throws
     * IOException when the sequence cannot reach it.
     */
    void adaptEchoTime(ILVSequenceDefinition definition, double targetTeMs) throws IOException;

    /**
     * Timing error of the echo in ms; 0 for a balanced sequence, NaN when it cannot be measured.
     */
    double echoBalanceErrorMs(ILVSequenceDefinition definition);

    String echoBalanceErrorDescription();
}
