/*
 * Holds the descriptive fields of one imaging series and the file paths added to it, storing the
 * series number as a zero-padded string so it sorts as text.
 */
package mbsq.spectrim.patientbrowser;

import java.util.LinkedList;

public class Series {

  public Series(String name, String number, String UID, String date, int modality, boolean isSpectrum, int orientation) {
    description = name;
    // Only the exact text N.A. skips parsing; any other value must parse as an int after trimming,
    // otherwise NumberFormatException is thrown. As text, N.A. sorts after every padded number.
    if (number.compareTo("N.A.") != 0) {

      int seriesNumber = Integer.parseInt(number.trim());
      // Zero-pads to seven digits so string comparison matches numeric order, e.g. 42 becomes
      // "0000042" and sorts before "0000100". Numbers of eight or more digits are kept unpadded.
      if (seriesNumber < 10)
        seriesNr = "000000" + seriesNumber;
      else if (seriesNumber < 100)
        seriesNr = "00000" + seriesNumber;
      else if (seriesNumber < 1000)
        seriesNr = "0000" + seriesNumber;
      else if (seriesNumber < 10000)
        seriesNr = "000" + seriesNumber;
      else if (seriesNumber < 100000)
        seriesNr = "00" + seriesNumber;
      else if (seriesNumber < 1000000)
        seriesNr = "0" + seriesNumber;
      else
        seriesNr = "" + seriesNumber;
    } else {
      seriesNr = "N.A.";
    }

    this.UID = UID;
    this.date = date;
    this.modality = modality;
    this.orientation = orientation;
    isSpectroscopy = isSpectrum;
  }

  /**
   * Returns the live list, so changes made by callers alter this series.
   */
  public LinkedList<String> getFiles() {
    return files;
  }


  public void addFile(String file) {
    files.add(file);
  }


  public String getDescription() {
    return description;
  }


  public String getSeriesNr() {
    return seriesNr;
  }


  public String getUID() {
    return UID;
  }


  public String getDate() {
    return date;
  }


  public int getModality() {
    return modality;
  }


  public int getOrientation() {
    return orientation;
  }


  public boolean isSpectroscopy() {
    return isSpectroscopy;
  }


  private String description;
  private String seriesNr;
  private String date;
  private String UID;
  private int modality;
  private int orientation;
  private boolean isSpectroscopy;
  /**
   * Keeps insertion order and allows the same path to be added twice.
   */
  private LinkedList<String> files = new LinkedList<String>();

}
