/*
 * A clickable text span that, on click, asks its stored accessibility node to perform its stored
 * action, passing the span id in a bundle under a fixed key.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityClickableSpan extends ClickableSpan {
  public final int spanId;
  public final AccessibilityNodeInfo performer;
  public final int actionId;
  
  public AccessibilityClickableSpan(int spanId, AccessibilityNodeInfo performer, int actionId) {
    this.spanId = spanId;
    this.performer = performer;
    this.actionId = actionId;
  }

  @Override
  public void onClick(View widget) {
    Bundle args = new Bundle();
    args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    // The view passed to onClick is not used; the action always goes to the node given at
    // construction.
    performer.performAction(actionId, args);
  }
}
