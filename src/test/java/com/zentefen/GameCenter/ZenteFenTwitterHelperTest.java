/*
 * Exercises ZenteFenTwitterHelper's OAuth sign-in dialog and its API calls against a
 * TwitterApiStandIn instance, with twitter4j's endpoints redirected to it through system
 * properties. Class setup registers three users. Alice (1001) gets followers 5000–5249, bob (2001)
 * gets the first 100 of them, and carol (2002) gets none. Each test builds a fresh activity and
 * helper with the same consumer key, runs AsyncTasks inline and records listener callbacks in
 * calls. Sessions come either from the dialog flow (openDialog, answer, follow) or from a token
 * issued directly by TwitterApiStandIn (useToken).
 */
package com.zentefen.GameCenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylelor.activity.GameInstance;
import com.zentefen.ToolBox.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenTwitterHelperTest {
    /**
     * The consumer pair the API is created with, and the callback URL the dialog's redirect must
     * start with.
     */
    private static final String KEY = "game-key", SECRET = "game-secret", CALLBACK = "sylelor://twitter";
    // twitter4j's own settings, pointed at the stand-in
    private static final String[][] URLS = {{"restBaseURL", "1.1/"}, {"oauth.requestTokenURL", "oauth/request_token"},
            {"oauth.authorizationURL", "oauth/authorize"}, {"oauth.accessTokenURL", "oauth/access_token"}};
    /**
     * One instance for the whole class, created in startApi and stopped in stopApi.
     */
    private static TwitterApiStandIn api;

    private GameInstance game;
    private ZenteFenTwitterHelper helper;
    /**
     * Listener callbacks in the order they fired; values keeps the bundle given to
     * onTwitterComplete.
     */
    private final List<String> calls = new ArrayList<>();
    private Bundle values;
    private final ZenteFenTwitterHelper.DialogListener listener = new ZenteFenTwitterHelper.DialogListener() {
        public void onTwitterCancel() { calls.add("cancel"); }
        public void onTwitterComplete(Bundle b) { calls.add("complete"); values = b; }
        public void onTwitterError() { calls.add("error"); }
        public void onTwitterError2() { calls.add("error2"); }
    };

    @BeforeClass
    public static void startApi() throws IOException {
        api = new TwitterApiStandIn(KEY, SECRET);
        for (String[] url : URLS) {
            // Each pair becomes a twitter4j property, for example twitter4j.oauth.accessTokenURL
            // set to api.url() plus "oauth/access_token"; they are set before any helper is
            // created.
            System.setProperty("twitter4j." + url[0], api.url() + url[1]);
        }
        TwitterApiStandIn.User alice = api.addUser(1001, "alice", "Alice");
        TwitterApiStandIn.User bob = api.addUser(2001, "bob", "Bob");
        api.addUser(2002, "carol", "Carol");
        for (long id = 5000; id < 5250; id++) {
            alice.followerIds.add(id);
            if (id < 5100) bob.followerIds.add(id);
        }
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
        for (String[] url : URLS) {
            // Clearing them gives later test classes twitter4j's defaults again.
            System.clearProperty("twitter4j." + url[0]);
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameInstance.class).setup().get();
        // Runs AsyncTask background work synchronously on the calling thread, so authorize's
        // network steps are done before the looper flush that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        helper = new ZenteFenTwitterHelper();
        helper.setOAuthConsumer(KEY, SECRET);
    }

    private WebView openDialog() {
        // The looper flush lets authorize show its dialog, and the web view inside it holds the
        // authorization page as its last loaded URL.
        helper.authorize(game, CALLBACK, listener);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.zentefen_webdialog_webview);
    }

    /** The user answers the sign-in form the dialog shows; returns where the page redirects. */
    private String answer(WebView page, String form) throws IOException {
        // Posts the form straight to the page's URL without following redirects, so the 302
        // Location carrying the callback and verifier can be returned.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes());
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private boolean follow(WebView page, String url) {
        // Hands a URL to the dialog's WebViewClient as a navigation; true means the client took
        // the URL over instead of loading it.
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private void useToken(long userId) {
        // issueAccessToken returns {token, secret} for that user.
        String[] token = api.issueAccessToken(userId);
        helper.setOAuthAccessToken(token[0], token[1]);
    }

    @Test
    public void signInThroughDialogGivesSession() throws Exception {
        assertFalse(helper.isSessionValid());
        WebView page = openDialog();
        // Allowing sign-in redirects to CALLBACK; handing that URL to the client closes the dialog
        // and completes once, with a token prefixed by the user id, 1001-.
        String location = answer(page, "screen_name=alice&allow=1");
        assertTrue(location.startsWith(CALLBACK));
        assertTrue(follow(page, location));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("complete"), calls);
        assertTrue(values.getString(ZenteFenTwitterHelper.ACCESSTOKEN_TOKEN).startsWith("1001-"));
        assertNotNull(values.getString(ZenteFenTwitterHelper.ACCESSTOKEN_SECRET));
        // The verifier is used up inside the helper and not passed on in the completion bundle.
        assertFalse(values.containsKey("oauth_verifier"));
        assertTrue(helper.isSessionValid());
        // The tweet is recorded as alice's, showing the new token is the one in use.
        helper.tweet("Joined the game");
        assertEquals(1001, api.tweets.get(api.tweets.size() - 1).senderId);

        helper.logout(game);
        assertFalse(helper.isSessionValid());
    }

    @Test
    public void sessionFromVerifierOrSavedToken() throws Exception {
        String location = answer(openDialog(), "screen_name=bob&allow=1");
        // Exchanging the verifier from the redirect gives a session; a wrong verifier throws
        // without dropping the session already held.
        helper.setOAuthAccessToken(Uri.parse(location).getQueryParameter("oauth_verifier"));
        assertTrue(helper.isSessionValid());
        assertThrows(TwitterException.class, () -> helper.setOAuthAccessToken("wrong-verifier"));
        assertTrue(helper.isSessionValid());

        ZenteFenTwitterHelper later = new ZenteFenTwitterHelper();
        later.setOAuthConsumer(KEY, SECRET);
        // An empty token does not make a session.
        later.setOAuthAccessToken("", "secret");
        assertFalse(later.isSessionValid());
        String[] saved = api.issueAccessToken(2002);
        later.setOAuthAccessToken(saved[0], saved[1]);
        // Null values leave the token set just before in place, so the session stays valid.
        later.setOAuthAccessToken(null, null);
        assertTrue(later.isSessionValid());
    }

    @Test
    public void refusalPageErrorOrBadConsumerGiveNoSession() throws Exception {
        WebView page = openDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Denying also ends on a URL the client handles, and the dialog is dismissed.
        assertTrue(follow(page, answer(page, "screen_name=alice&deny=1")));
        assertFalse(dialog.isShowing());

        page = openDialog();
        dialog = ShadowDialog.getLatestDialog();
        // A load error on the page also dismisses the dialog.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable",
                shadowOf(page).getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        assertFalse(helper.isSessionValid());

        // With a wrong consumer secret no new dialog appears, and the three steps in this test
        // leave the listener calls cancel, error2, error in that order.
        ZenteFenTwitterHelper stranger = new ZenteFenTwitterHelper();
        stranger.setOAuthConsumer(KEY, "wrong-secret");
        stranger.authorize(game, CALLBACK, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(List.of("cancel", "error2", "error"), calls);
        assertFalse(stranger.isSessionValid());
    }

    @Test
    public void followerIdsComeInChunksOfHundred() throws Exception {
        useToken(1001);
        // Ids come in arrays of at most 100: alice's 250 give 100, 100 and 50 in id order, from
        // 5000 through 5249.
        long[][] chunks = helper.getFollowerIDs();
        assertEquals(3, chunks.length);
        assertArrayEquals(new int[] {100, 100, 50}, new int[] {chunks[0].length, chunks[1].length, chunks[2].length});
        assertEquals(5000, chunks[0][0]);
        assertEquals(5249, chunks[2][49]);

        useToken(2001);
        // Bob's exactly 100 fit in one chunk with no trailing empty one; carol, with none, gets a
        // zero-length array.
        chunks = helper.getFollowerIDs();
        assertEquals(1, chunks.length);
        assertEquals(5099, chunks[0][99]);
        useToken(2002);
        assertEquals(0, helper.getFollowerIDs().length);
    }

    @Test
    public void lookupTweetAndDirectMessageReachTheApi() throws Exception {
        useToken(1001);
        // Here the results follow the order of the requested ids.
        ResponseList<User> users = helper.lookupUsers(new long[] {2001, 2002});
        assertEquals("bob", users.get(0).getScreenName());
        assertEquals("Carol", users.get(1).getName());

        // Text containing '&' must reach the API unchanged, which checks the request encoding end
        // to end.
        helper.tweet("Reached level 30 & won a chest!");
        TwitterApiStandIn.Post tweet = api.tweets.get(api.tweets.size() - 1);
        assertEquals(1001, tweet.senderId);
        assertEquals("Reached level 30 & won a chest!", tweet.text);

        // sendDirectMessage takes the text first, then the recipient id.
        helper.sendDirectMessage("Here is a gift", 2002);
        TwitterApiStandIn.Post message = api.messages.get(api.messages.size() - 1);
        assertEquals(1001, message.senderId);
        assertEquals(2002, message.recipientId);
        assertEquals("Here is a gift", message.text);
    }

    @Test
    public void callsWithUnissuedTokenAreRefused() {
        // A token the API never issued: writes throw and add nothing to the stored tweets or
        // messages, and reads fail with HTTP 401.
        helper.setOAuthAccessToken("1001-forged", "guess");
        int tweets = api.tweets.size(), messages = api.messages.size();
        assertThrows(TwitterException.class, () -> helper.tweet("spam"));
        assertThrows(TwitterException.class, () -> helper.sendDirectMessage("spam", 2001));
        assertEquals(tweets, api.tweets.size());
        assertEquals(messages, api.messages.size());
        try {
            helper.getFollowerIDs();
            fail();
        } catch (TwitterException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
