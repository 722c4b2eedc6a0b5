/*
 * Drives the Twitter screen against a local TwitterServer from stubs, with AsyncTasks run inline
 * and the main looper advanced two seconds after each step. Logging in means pressing button 3 and
 * building OAuthActivity from the intent that press starts. The test then fetches the authorize
 * page it loaded and hands one of its links to the WebView client. The result OAuthActivity sets
 * is fed back to the Twitter screen. The saved account lives in the "token" preferences under the
 * keys token and tokenSecret, and Post is disabled without one.
 */
package jp.co.dranerex.nvsfuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubs.TwitterServer;

/** The Twitter screen against the Twitter/twitpic stand-in; the browser's part is following a link. */
@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
    TwitterServer server;
    File image;
    TwitterActivity twitter;
    LinearLayout container;

    @Before
    public void start() throws Exception {
        // Running each AsyncTask's background work directly on the calling thread means network
        // steps are done before the next line, so idle() only has to deliver what they post.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TwitterServer();
        image = File.createTempFile("photo", ".jpg");
        // The image file is a few fixed bytes; the upload test compares what the server received
        // with them byte for byte.
        Files.write(image.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        open();
    }

    @After
    public void stop() {
        server.stop();
    }

    void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class);
        twitter = Robolectric.buildActivity(TwitterActivity.class, intent.putExtra("media_file", image.getPath())).setup().get();
        container = (LinearLayout) ((android.view.ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
    }

    Button button(int id) {
        return (Button) container.findViewById(id); // 1 Post, 2 Cancel, 3 Log in
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Log in pressed: OAuthActivity, started as TwitterActivity asks, showing the authorize page. */
    OAuthActivity authorize() {
        button(3).performClick();
        Intent login = shadowOf(twitter).getNextStartedActivity();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, login).setup().get();
        idle();
        return oauth;
    }

    /** The browser follows the authorize page's link number index: the WebView is sent there. */
    static void follow(OAuthActivity oauth, int index) throws Exception {
        WebView web = (WebView) ((android.view.ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // The page is read straight from the server at the WebView's last loaded URL, which is the
        // authorization URL OAuthActivity loaded.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        // find() runs index + 1 times, so group(1) is link number index, counting from 0, and
        // &amp; is unescaped as a browser would. shouldOverrideUrlLoading returns true only for a
        // URL that starts with the callback, so the link must lead there.
        for (int i = 0; i <= index; i++) link.find();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
        idle();
    }

    void answer(OAuthActivity oauth) {
        // Passes the code and data OAuthActivity set to the Twitter screen's result handler, as
        // the system would once OAuthActivity finishes.
        shadowOf(twitter).receiveResult(new Intent(twitter, OAuthActivity.class),
                shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    SharedPreferences token() {
        return twitter.getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    @Test
    public void composeCountsCharactersAndNeedsTokenToPost() {
        TextView left = twitter.findViewById(R.id.right_text);
        EditText body = (EditText) container.getChildAt(1);
        assertEquals(" #shakinc", body.getText().toString());
        body.setText("hello #shakinc");
        // A 14-character body leaves 98 on the counter; with no saved token, Post stays disabled.
        assertEquals("98", left.getText().toString());
        assertFalse(button(1).isEnabled());
        button(2).performClick();
        assertTrue(twitter.isFinishing());
        // Without a media_file extra the screen finishes at once.
        assertTrue(Robolectric.buildActivity(TwitterActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loginSavesAccessTokenAndEnablesPost() throws Exception {
        OAuthActivity oauth = authorize();
        follow(oauth, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        answer(oauth);
        // The saved token must be one the server issued, with the matching secret stored under
        // tokenSecret.
        assertTrue(server.accessTokens.containsKey(token().getString("token", "")));
        assertEquals(server.accessTokens.get(token().getString("token", "")), token().getString("tokenSecret", ""));
        assertTrue(button(1).isEnabled());
        assertTrue(((TextView) container.getChildAt(0)).getText().toString().endsWith(TwitterServer.SCREEN_NAME));
    }

    @Test
    public void denyClearsAccountAndFailedExchangeCancels() throws Exception {
        token().edit().putString("token", "t").putString("tokenSecret", "s").commit();
        open();
        server.stop(); // the exchange fails
        // With the server down the request-token fetch returns null, so OAuthActivity shows the
        // network-error toast and finishes with RESULT_CANCELED before any page is shown.
        OAuthActivity oauth = authorize();
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
        assertEquals(twitter.getString(R.string.label_network_error), ShadowToast.getTextOfLatestToast());
        server = new TwitterServer();
        oauth = authorize();
        // Link 1 is the refusal: its callback has no oauth_verifier, so the result code is 1,
        // which clears the saved token to "" and disables Post.
        follow(oauth, 1);
        assertEquals(1, shadowOf(oauth).getResultCode());
        answer(oauth);
        assertEquals("", token().getString("token", null));
        assertFalse(button(1).isEnabled());
    }

    @Test
    public void postUploadsImageThenTweetsBodyWithUrl() throws Exception {
        OAuthActivity oauth = authorize();
        follow(oauth, 0);
        answer(oauth);
        ((EditText) container.getChildAt(1)).setText("my face #shakinc");
        button(1).performClick();
        idle();
        assertArrayEquals(Files.readAllBytes(image.toPath()), server.uploads.get(0));
        assertEquals("my face #shakinc http://twitpic.com/1", server.statuses.get(0));
        assertEquals(twitter.getString(R.string.label_network_finish),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(twitter.isFinishing());
    }

    @Test
    public void refusedUploadOrStatusShowsNetworkErrorAndStays() throws Exception {
        // The server refuses a token it never issued, so the upload fails before anything is
        // stored; the screen shows the error and stays open.
        token().edit().putString("token", "forged").putString("tokenSecret", "s").commit();
        open();
        button(1).performClick();
        idle();
        assertTrue(server.uploads.isEmpty());
        assertEquals(twitter.getString(R.string.label_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(twitter.isFinishing());
        OAuthActivity oauth = authorize();
        follow(oauth, 0);
        answer(oauth);
        server.statusesDown = true; // the upload goes through, the status update does not
        button(1).performClick();
        idle();
        // The stored upload is kept even though the error dialog appears, and the screen does not
        // finish.
        assertEquals(1, server.uploads.size());
        assertEquals(twitter.getString(R.string.label_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(twitter.isFinishing());
    }
}
