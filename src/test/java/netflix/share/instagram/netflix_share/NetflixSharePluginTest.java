/*
 * Runs each channel method through FlutterHostExample.Host, which registers the plugin and hands
 * every call to the handler it kept under the channel's name. host.call returns whatever the
 * plugin passed to its Result, or the strings "not implemented" and "error code: message". Tests
 * then read the activities the plugin started from the activity's Robolectric shadow, and the
 * SDK's app events from its log through FlutterHostExample.createdEvents.
 */
package netflix.share.instagram.netflix_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Each job through the plugin as the host registers it. */
@RunWith(RobolectricTestRunner.class)
public class NetflixSharePluginTest {
  /**
   * A fresh host per test, so started activities and the SDK's log begin empty.
   */
  private FlutterHostExample.Host host;

  @Before
  public void start() throws Exception {
    // FileProvider keeps its roots for the process, and Robolectric gives each test a new data dir.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    host = new FlutterHostExample.Host();
  }

  @Test
  public void registeredChannelRepliesWithThePlatformVersion() {
    assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    // The plugin has no handler for this method, so the host's Result records notImplemented.
    assertEquals("not implemented", host.call("shareVideo", "a.mp4"));
  }

  @Test
  public void shareFileStartsTheChooserAroundASendOfTheCachedFile() {
    // The exact reply, trailing space included, is part of what the Dart side receives.
    assertEquals("ShareFile ", host.call("shareFile", "a.jpg"));
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpg", send.getType());
    assertEquals(Uri.parse("content://netflix_share/cache/a.jpg"),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void postInstagramStoryStartsAddToStoryForAResult() {
    host.installStoryApp();
    assertEquals("postInstagramStory ", host.call("postInstagramStory", "b.jpg"));
    IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(0, started.requestCode);
    assertEquals("com.instagram.share.ADD_TO_STORY", started.intent.getAction());
    assertEquals(Uri.parse("content://netflix_share/cache/b.jpg"), started.intent.getData());
    assertEquals("image/jpg", started.intent.getType());
    // An exact match: the read grant is the only flag set.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.intent.getFlags());
  }

  @Test
  public void postInstagramStoryStartsNothingWithoutAStoryApp() {
    // With no activity filtering ADD_TO_STORY, nothing is started, yet the reply is the same as
    // when one is.
    assertEquals("postInstagramStory ", host.call("postInstagramStory", "b.jpg"));
    assertNull(shadowOf(host.activity).getNextStartedActivity());
  }

  @Test
  public void fileOutsideTheCachePathIsRefused() {
    host.installStoryApp();
    for (String method : new String[] {"shareFile", "postInstagramStory"}) {
      // The host does not catch, so the exception reaches the caller; "../x.jpg" resolves outside
      // the cache directory.
      assertThrows(IllegalArgumentException.class, () -> host.call(method, "../x.jpg"));
    }
    // Neither refused call started anything.
    assertNull(shadowOf(host.activity).getNextStartedActivity());
  }

  @Test
  public void trackingStateFollowsTheLastSwitch() {
    // Both switches reply true; only the state query reflects which one came last.
    assertEquals(true, host.call("enableFacebookTracking", null));
    assertEquals(true, host.call("getFacebookTrackingState", null));
    assertEquals(true, host.call("disableFacebookTracking", null));
    assertEquals(false, host.call("getFacebookTrackingState", null));
  }

  @Test
  public void customEventIsLoggedAsViewedContent() throws Exception {
    assertEquals(true, host.call("trackCustomFacebookEvent", "Stranger Things"));
    assertEquals("Stranger Things", createdEvent("fb_mobile_content_view").getString("fb_content"));
  }

  @Test
  public void interactionEventIsLoggedWithItsName() throws Exception {
    assertEquals(true, host.call("logFacebookInteractionEvent", "play"));
    assertEquals("play", createdEvent("interaction").getString("interactionName"));
  }

  /** The app event of that name that the SDK logged when it created it. */
  private static JSONObject createdEvent(String name) throws Exception {
    for (String log : FlutterHostExample.createdEvents()) {
      // The event's JSON sits between the first '{' and the last '}' of the log message.
      JSONObject event = new JSONObject(log.substring(log.indexOf('{'), log.lastIndexOf('}') + 1));
      if (name.equals(event.getString("_eventName"))) {
        return event;
      }
    }
    // fail throws, so the return below only satisfies Java's rule that the method return a value.
    fail("no app event " + name + " was created");
    return null;
  }
}
