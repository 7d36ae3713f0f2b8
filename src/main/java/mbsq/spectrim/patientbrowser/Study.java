/*
 * Groups the series of one study by series UID and keeps a second index from caller-supplied
 * integer codes to UIDs. The TreeMap makes getSeries list series in UID order, while
 * getSortedBySeriesNumberSeries builds a new map ordered by the padded series number. A code
 * registered with setSeriesHashcode only resolves once a series with that UID has been added
 * through addSeries.
 */
package mbsq.spectrim.patientbrowser;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Study {
  private String description;
  private String date;
  private String UID;
  private TreeMap<String, Series> series = new TreeMap<String, Series>();
  private HashMap<Integer, String> hashcode2UID = new HashMap<Integer, String>();

  public Study(String description, String UID, String date) {
    this.description = description;
    this.UID = UID;
    this.date = date;
  }

  public Collection<Series> getSeries() {
    return series.values();
  }

  public Collection<Series> getSortedBySeriesNumberSeries() {
    // Builds a fresh map on each call, ordered e.g. 0000002, 0000010, then N.A.
    return sortBySeriesNumberComparator(series, true).values();
  }
    private static Map<String, Series> sortBySeriesNumberComparator(Map<String, Series> unsortMap, final boolean order) {

        // Convert Map to List
        List<Map.Entry<String, Series>> list = new LinkedList<Map.Entry<String, Series>>(unsortMap.entrySet());

        // Sort list with comparator, to compare the Map values
        Collections.sort(list, new Comparator<Map.Entry<String, Series>>() {
            public int compare(Map.Entry<String, Series> o1,
                               Map.Entry<String, Series> o2) {
                // false reverses the comparison, giving descending order.
                if (order) {
                    return o1.getValue().getSeriesNr().compareTo(o2.getValue().getSeriesNr());

                } else {
                    return o2.getValue().getSeriesNr().compareTo(o1.getValue().getSeriesNr());

                }
            }
        });

        // Convert sorted list back to a Map
        Map<String, Series> sortedMap = new LinkedHashMap<String, Series>();
        for (Iterator<Map.Entry<String, Series>> it = list.iterator(); it.hasNext();) {
            Map.Entry<String, Series> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
    /**
     * Prints each entry to standard output using the series' default toString.
     */
    public static void printMap(Map<String, Series> map) {
        for (Map.Entry<String, Series> entry : map.entrySet()) {
            System.out.println("Key : " + entry.getKey()
                    + " Value : " + entry.getValue());
        }
    }
  public void addSeries(Series series) {
    // A series with an existing UID replaces the earlier one; the TreeMap with natural ordering
    // throws on a null UID.
    this.series.put(series.getUID(), series);
  }


  /**
   * The code is chosen by the caller; registering it again points it at the new UID.
   */
  public void setSeriesHashcode(int code, Series series) {
    hashcode2UID.put(code, series.getUID());
  }


  public Series getSeries(String seriesUID) {
    return series.get(seriesUID);
  }


  /**
   * Null for a code that was never registered, as a TreeMap with natural ordering rejects a null
   * key.
   */
  public Series getSeries(int hashcode) {
    return hashcode2UID.containsKey(hashcode) ? series.get(hashcode2UID.get(hashcode)) : null;
  }


  public boolean hasSeries(String seriesUID) {
    return series.containsKey(seriesUID);
  }


  public boolean hasSeries(int hashcode) {
    // True only when the code is registered and its UID is still present in the series map.
    return hashcode2UID.containsKey(hashcode) && series.containsKey(hashcode2UID.get(hashcode));
  }


  public String getDescription() {
    return description;
  }


  public String getUID() {
    return UID;
  }


  public String getDate() {
    return date;
  }

}
