package netflix.share.instagram.netflix_share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Flutter host app under Robolectric. It starts an activity, registers the
 * plugin as Flutter's generated registrant does, then invokes on the channel {@code netflix_share}
 * each call of the property {@code calls} ("method" or "method=argument", space-separated) as the
 * Dart side would, and prints each reply, each intent started and each app event created.
 * The device has an app that takes Instagram stories unless {@code -DstoryApp=none}.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

  /** The host: the engine's messenger and the registrar that the plugin is handed. */
  static final class Host implements BinaryMessenger, Registrar {
    final Map<String, MethodCallHandler> channels = new HashMap<>();
    final Activity activity;

    Host() {
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      // As the app's manifest and the SDK's init provider would. Without a Google Play service the
      // SDK's bind for the advertising id never returns, so the device refuses it.
      shadowOf(activity.getApplication())
          .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
      FacebookSdk.setApplicationId("1234567890");
      FacebookSdk.setClientToken("example-client-token");
      FacebookSdk.setIsDebugEnabled(true);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
      FacebookSdk.sdkInitialize(activity.getApplicationContext());
      NetflixSharePlugin.registerWith(this);
    }

    /** Installs an app that takes stories, as a phone with Instagram has. */
    void installStoryApp() {
      ComponentName story = new ComponentName("com.instagram.android", "StoryActivity");
      IntentFilter filter = IntentFilter.create("com.instagram.share.ADD_TO_STORY", "image/*");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(activity.getPackageManager()).addActivityIfNotPresent(story);
      shadowOf(activity.getPackageManager()).addIntentFilterForActivity(story, filter);
    }

    /** Invokes a method on the channel as the Dart side does, and gives the reply. */
    Object call(String method, Object argument) {
      Object[] reply = {"no reply"};
      channels.get("netflix_share").onMethodCall(new MethodCall(method, argument), new Result() {
        @Override
        public void success(Object result) {
          reply[0] = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
          reply[0] = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
          reply[0] = "not implemented";
        }
      });
      return reply[0];
    }

    @Override
    public Activity activity() {
      return activity;
    }

    @Override
    public Context context() {
      return activity.getApplicationContext();
    }

    @Override
    public BinaryMessenger messenger() {
      return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodCallHandler handler) {
      channels.put(channel, handler);
    }
  }

  static String describe(Intent intent) {
    StringBuilder text = new StringBuilder("act=" + intent.getAction() + " type=" + intent.getType()
        + " data=" + intent.getData() + " flags=0x" + Integer.toHexString(intent.getFlags()));
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        text.append(' ').append(key).append('=')
            .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
      }
    }
    return text.toString();
  }

  /** The log lines in which the SDK reports each app event it created. */
  static List<String> createdEvents() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
      if (log.msg.contains("Created app event")) {
        events.add(log.msg.trim());
      }
    }
    return events;
  }

  @Test
  public void run() {
    Host host = new Host();
    if (!"none".equals(System.getProperty("storyApp"))) {
      host.installStoryApp();
    }
    for (String call : System.getProperty("calls", "getPlatformVersion").trim().split("\\s+")) {
      String[] parts = call.split("=", 2);
      System.out.println(call + " -> " + host.call(parts[0], parts.length > 1 ? parts[1] : null));
      IntentForResult started;
      while ((started = shadowOf(host.activity).getNextStartedActivityForResult()) != null) {
        System.out.println("  started (request " + started.requestCode + "): "
            + describe(started.intent));
      }
      for (String event : createdEvents()) {
        System.out.println("  " + event);
      }
      ShadowLog.reset();
    }
  }
}
