package mbsq.spectrim.main;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * The application icon images, shipped as resources beside this class. The one shipped now is a
 * blank placeholder.
 */
final class SpectrImApplicationIcon {
  private static final String[] ICON_RESOURCES = { "SpectrImQMRSIcon.png" };

  private SpectrImApplicationIcon() {
  }

  /**
   * Returns the largest icon image by area, or null when none loads.
   */
  static Image loadLargestIcon() {
    Image largest = null;
    for (String resource : ICON_RESOURCES) {
      try (InputStream in = SpectrImApplicationIcon.class.getResourceAsStream(resource)) {
        Image image = in == null ? null : ImageIO.read(in);
        if (image != null && (largest == null
            || image.getWidth(null) * image.getHeight(null) > largest.getWidth(null) * largest.getHeight(null))) {
          largest = image;
        }
      } catch (IOException e) {
        // An icon that does not load is left out.
      }
    }
    return largest;
  }
}
