/*
 * Static pass-throughs that set an accessibility record's maximum horizontal and vertical scroll
 * offsets by forwarding each value unchanged to the record.
 */
package accessibility;

import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordHelper {
  public static void setMaxScrollX(AccessibilityRecord record, 
      int maxScrollX) {
    record.setMaxScrollX(maxScrollX);
  }

  public static void setMaxScrollY(AccessibilityRecord record, 
      int maxScrollY) {
    record.setMaxScrollY(maxScrollY);
  }
}
