/*
 * Connects a Flutter method channel to Android image sharing and Facebook app-event logging.
 * registerWith creates the channel and installs one handler that holds the registrar and an
 * AppEventsLogger built from the registrar's activity. onMethodCall dispatches on the method name.
 * The two sharing paths resolve a file name against the app cache directory, turn it into a
 * content URI through FileProvider with the authority "netflix_share", and start an activity. The
 * tracking paths switch or read the SDK's automatic event logging, or log single events through
 * the shared logger.
 */
package netflix.share.instagram.netflix_share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;

public class NetflixSharePlugin implements MethodCallHandler {

  private final PluginRegistry.Registrar mRegistrar;
  private final AppEventsLogger appEventsLogger;

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    // Dart callers must use this channel name, and every call on it reaches onMethodCall.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "netflix_share");
    channel.setMethodCallHandler(new NetflixSharePlugin(registrar));
  }

  private NetflixSharePlugin(Registrar registrar) {
    mRegistrar = registrar;
    // The logger is created once here and reused for both custom event methods.
    appEventsLogger = AppEventsLogger.newLogger(registrar.activity());
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("shareFile")) {
      // The argument is cast to String and names a file already in the cache directory; success is
      // reported once the intent is started, not when sharing finishes.
      shareFile((String) call.arguments);
      result.success("ShareFile ");
    } else if (call.method.equals("postInstagramStory")) {
      // Success is returned even if no app handles the story action, since postInstagramStory then
      // does nothing.
      postInstagramStory((String) call.arguments);
      result.success("postInstagramStory ");
    } else if (call.method.equals("enableFacebookTracking")) {
      enableFacebookTracking();
      result.success(true);
    } else if (call.method.equals("disableFacebookTracking")) {
      disableFacebookTracking();
      result.success(true);
    } else if (call.method.equals("getFacebookTrackingState")) {
      result.success(getFacebookTrackingState());
    } else if (call.method.equals("trackCustomFacebookEvent")) {
      result.success(trackCustomFacebookEvent((String) call.arguments));
    } else if (call.method.equals("logFacebookInteractionEvent")) {
      result.success(logFacebookInteractionEvent((String) call.arguments));
    } else {
      result.notImplemented();
    }
  }

  private boolean trackCustomFacebookEvent(String eventName) {
    Bundle parameters = new Bundle();
    parameters.putString("fb_content", eventName);
    // The name goes into the fb_content parameter of the standard viewed-content event; for
    // example "home" logs ViewedContent with fb_content=home.
    appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, parameters);
    return true;
  }

  public boolean logFacebookInteractionEvent(String content) {
    Bundle bundle = new Bundle();
    bundle.putString("interactionName", content);
    appEventsLogger.logEvent("interaction", bundle);
    return true;
  }

  private boolean enableFacebookTracking() {
    FacebookSdk.setAutoLogAppEventsEnabled(true);
    return true;
  }

  private boolean disableFacebookTracking() {
    FacebookSdk.setAutoLogAppEventsEnabled(false);
    return true;
  }

  private boolean getFacebookTrackingState() {
    return FacebookSdk.getAutoLogAppEventsEnabled();
  }

  private void postInstagramStory(String fileName) {
    Activity activity = mRegistrar.activity();
    // getUriForFile throws IllegalArgumentException unless this cache path lies in a root
    // configured for the provider authority.
    File file = new File(activity.getApplicationContext().getCacheDir(), fileName);
    Uri mediaPath =
            FileProvider.getUriForFile(
                    mRegistrar.context(), "netflix_share", file
            );

    Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");

    storiesIntent.setDataAndType(mediaPath, "image/jpg");

    // The read grant lets the receiving app open the content URI.
    storiesIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    PackageManager packageManager = activity.getPackageManager();
    // Checking resolveActivity first avoids ActivityNotFoundException when no installed app
    // handles this action.
    if (packageManager.resolveActivity(storiesIntent, 0) != null) {
      activity.startActivityForResult(storiesIntent, 0);
    }
  }

  private void shareFile(String fileName) {
    File imageFile = new File(mRegistrar.context().getApplicationContext().getCacheDir(), fileName);
    Uri uriFile = FileProvider.getUriForFile(mRegistrar.context(), "netflix_share", imageFile);
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/jpg");
    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
    // The chooser shows the app picker with this title on each share.
    mRegistrar.activity().startActivity(Intent.createChooser(shareIntent, "Share image using"));
  }
}
