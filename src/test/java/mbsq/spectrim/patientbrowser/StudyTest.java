/*
 * Checks how Study orders series by series number, replaces a series that has the same UID and
 * looks series up only by hash codes registered with it.
 */
package mbsq.spectrim.patientbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StudyTest {

  private static Series series(String number, String uid) {
    // Only the number and UID vary; the description is "d" plus the number, and the other
    // arguments are fixed.
    return new Series("d" + number, number, uid, "20260101", 0, false, 0);
  }

  @Test
  void sortsPaddedNumbersNumericallyWithNotAvailableLast() {
    Study study = new Study("Brain", "1.1", "20260101");
    study.addSeries(series("N.A.", "a"));
    study.addSeries(series("100", "b"));
    study.addSeries(series("42", "c"));
    // " 7 " has spaces around it, yet it comes back as "0000007", zero-padded to seven digits like
    // the others.
    study.addSeries(series(" 7 ", "d"));
    List<String> numbers = study.getSortedBySeriesNumberSeries().stream().map(Series::getSeriesNr)
        .collect(Collectors.toList());
    // The sort is numeric, so 7 < 42 < 100, and "N.A." comes after every number.
    assertEquals(List.of("0000007", "0000042", "0000100", "N.A."), numbers);
  }

  @Test
  void sameUidReplacesAndCodesLookUpRegisteredSeriesOnly() {
    Study study = new Study("Brain", "1.1", "20260101");
    Series first = series("1", "1.1.1");
    Series second = series("2", "1.1.1");
    study.addSeries(first);
    // second has the same UID, so it replaces first instead of being added beside it.
    study.addSeries(second);
    assertEquals(1, study.getSeries().size());
    assertSame(second, study.getSeries("1.1.1"));

    // 17 is registered by hand and 18 never is, so 18 gives false and null.
    study.setSeriesHashcode(17, second);
    assertTrue(study.hasSeries(17));
    assertSame(second, study.getSeries(17));
    assertFalse(study.hasSeries(18));
    assertNull(study.getSeries(18));
  }
}
