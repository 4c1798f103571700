/*
 * Registers frames by tag and broadcasts an action to them.
 */
package ag.a24h.common;

import ag.common.models.JObject;

public interface EventsHandler {
   void addFrame(final String tag, Common frame);
   void callMain(final String action, final long param, final JObject obj);
   void deleteFrame(final String tag);
}
