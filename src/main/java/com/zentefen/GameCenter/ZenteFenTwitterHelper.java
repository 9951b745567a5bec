/*
 * Runs a Twitter OAuth sign-in and a few account calls for an Android app, using twitter4j.
 * authorize fetches a request token on a background task and opens TwitterDialog on the
 * authorization URL. The dialog catches the redirect to the callback URL and passes the verifier
 * to mInnerDialogListener, which exchanges it for an access token on a second background task and
 * hands the token and secret to the caller's listener in a Bundle. Every method uses the one
 * mTwitter field, and the request-token step rebuilds it from the consumer key and secret, so
 * setOAuthConsumer must come before authorize.
 */
package com.zentefen.GameCenter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.R;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class ZenteFenTwitterHelper {

private static final String TAG = "ZenteFenTwitterHelper";
private static final boolean DEBUG_LOG = false;

/**
 * Keys under which the access token and secret reach the caller's onTwitterComplete Bundle;
 * storing them allows a later restore through setOAuthAccessToken(String, String).
 */
public static final String ACCESSTOKEN_TOKEN = "accesstoken_token";
public static final String ACCESSTOKEN_SECRET = "accesstoken_secret";
private static final String OAUTH_VERIFIER = "oauth_verifier";
private static final String DENIED = "denied";
/**
 * Pages with this prefix stay inside the WebView, while any other non-callback link is opened
 * outside the dialog.
 */
private static final String URL_PREFIX_API = "https://api.twitter.com/";

/**
 * Kept so GetTokenAsyncTask can build a fresh Twitter instance for the request-token step.
 */
private String consumer_key;
private String consumer_secret;

enum TokenType {
    RequestToken,
    AccessToken
}

/**
 * The request-token step replaces this instance, so the instance that got the request token is the
 * same one that later exchanges the verifier.
 */
private Twitter mTwitter = new TwitterFactory().getInstance();
/**
 * Set by authorize only after a request token arrives, just before the dialog is shown, so the
 * inner listener always has a target.
 */
private DialogListener mAuthDialogListener;
/**
 * Sits between TwitterDialog and the caller: it forwards cancel and errors, and turns the verifier
 * into an access token before reporting completion.
 */
private final DialogListener mInnerDialogListener = new DialogListener() {
    @Override
    public void onTwitterCancel() {
        mAuthDialogListener.onTwitterCancel();
    }

    @Override
    public void onTwitterComplete(Bundle values) {
        // The exchange runs off the main thread, and onPostExecute delivers the result back on it;
        // a null token means the exchange threw.
        new GetTokenAsyncTask(new GetTokenFinishedListener() {
            @Override
            public void getTokenFinished(Object token) {
                AccessToken accessToken = (AccessToken)token;
                if (accessToken == null) {
                    mAuthDialogListener.onTwitterError();
                    return;
                }
                mTwitter.setOAuthAccessToken(accessToken);
                // The same Bundle is reused: the token and secret are added and the verifier
                // removed, so the caller sees only the two token keys.
                values.putString(ACCESSTOKEN_TOKEN, accessToken.getToken());
                values.putString(ACCESSTOKEN_SECRET, accessToken.getTokenSecret());
                values.remove(OAUTH_VERIFIER);
                mAuthDialogListener.onTwitterComplete(values);
            }
        }).execute(values.getString(OAUTH_VERIFIER), TokenType.AccessToken);
    }

    @Override
    public void onTwitterError() {
        mAuthDialogListener.onTwitterError();
    }

    @Override
    public void onTwitterError2() {
        mAuthDialogListener.onTwitterError2();
    }

};


/**
 * onTwitterError reports a failed token step, and onTwitterError2 reports a page that the WebView
 * failed to load.
 */
public interface DialogListener {
    void onTwitterCancel();

    void onTwitterComplete(Bundle values);

    void onTwitterError();

    void onTwitterError2();
}


public interface GetTokenFinishedListener {
    void getTokenFinished(Object token);
}

/**
 * Takes two params, a string and a TokenType; the string is the callback URL for a request token
 * or the verifier for an access token. Returns the token, or null on TwitterException. As an inner
 * class it reads the consumer fields and writes mTwitter.
 */
class GetTokenAsyncTask extends AsyncTask<Object, Void, Object> {
    private GetTokenFinishedListener listener;
    public GetTokenAsyncTask(GetTokenFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        final String urlCallBack = (String)params[0];
        final TokenType tokenType = (TokenType)params[1];
        if (tokenType == TokenType.RequestToken) {
            try{
                final ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumer_key);
                builder.setOAuthConsumerSecret(consumer_secret);
                final TwitterFactory factory = new TwitterFactory(builder.build());
                // The new instance has no access token, so any session held before authorize is
                // dropped here.
                mTwitter = factory.getInstance();
                return mTwitter.getOAuthRequestToken(urlCallBack);
            } catch (TwitterException e) {
                e.printStackTrace();
                return null;
            }
        } else if (tokenType == TokenType.AccessToken) {
            try{
            return mTwitter.getOAuthAccessToken(urlCallBack);
            } catch (TwitterException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.getTokenFinished(result);
    }
}


/**
 * Full-screen translucent dialog with a WebView; its content stays hidden behind a progress dialog
 * until a page finishes loading.
 */
private static class TwitterDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private static final int TWITTER_BLUE = 0xff4099ff;

    private ProgressDialog mProgressDialog;
    private TextView mTitleTextView;
    private ImageView mCrossImageView;
    private WebView mWebView;
    private ViewGroup mContentRootView;
    private String mUrl;
    private String mCallbackUrl;
    private DialogListener mListener;

    public TwitterDialog(Context context, String url, String callbackUrl, DialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnCancelListener(this);

        setContentView(R.layout.zentefen_webdialog_layout);

        // init views
        mContentRootView = findViewById(R.id.zentefen_webdialog_content_layout);
        mWebView = mContentRootView.findViewById(R.id.zentefen_webdialog_webview);
        mCrossImageView = mContentRootView.findViewById(R.id.zentefen_webdialog_cross_imageview);
        mTitleTextView = mContentRootView.findViewById(R.id.zentefen_webdialog_title_textview);
        // set the title textview colors
        mTitleTextView.setBackgroundColor(TWITTER_BLUE);
        mTitleTextView.setTextColor(Color.WHITE);
        mCrossImageView.setOnClickListener(this);

        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
        // init webView
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setWebViewClient(new TwitterWebViewClient());

        // Shown again in onPageFinished, so the user never sees an empty page while the first load
        // runs.
        mContentRootView.setVisibility(View.INVISIBLE);
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setMessage("Loading...");

        mUrl = url;
        mCallbackUrl = callbackUrl;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts when show() first creates the dialog, not in the constructor.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached from the back key through the cancel listener, or from the cross image; the
        // listener hears the cancel before the dialog closes.
        mListener.onTwitterCancel();
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWebView.destroy();
    }

    @Override
    public void onClick(View v) {
        onCancel(null);
    }


    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            mProgressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mTitleTextView.setText(view.getTitle());
            mContentRootView.setVisibility(View.VISIBLE);

            mProgressDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(mCallbackUrl)) {
                Uri uri = Uri.parse(url);
                String denied = uri.getQueryParameter(DENIED);
                if (denied != null) {
                    mListener.onTwitterCancel();
                } else {
                    final String oauth_verifier = uri.getQueryParameter(OAUTH_VERIFIER);
                    if (oauth_verifier != null) {
                        Bundle values = new Bundle();
                        values.putString(OAUTH_VERIFIER, oauth_verifier);
                        mListener.onTwitterComplete(values);
                    } else {
                        Log(Log.DEBUG, TAG, "callback with = " + url);
                    }
                }
                dismiss();
                return true;
            }

            // API pages load in the WebView, since false is returned; a link such as a help page
            // goes to ACTION_VIEW and the dialog stays on its page.
            if (url.startsWith(URL_PREFIX_API)) {
                // do nothing.
            } else {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any load error closes the whole flow rather than letting the user retry inside the
            // dialog.
            mListener.onTwitterError2();
            dismiss();
        }
    };
}

/**
 * Also set on the current instance, so API calls that restore a saved token work without
 * authorize.
 */
public void setOAuthConsumer(String ConsumerKey, String ConsumerSecret) {
    consumer_key = ConsumerKey;
    consumer_secret = ConsumerSecret;
    mTwitter.setOAuthConsumer(ConsumerKey, ConsumerSecret);
}

/**
 * Restores a saved session with no network call, and does nothing if either value is null or
 * empty. If the constructor throws, null is set as the token, which clears it.
 */
public void setOAuthAccessToken(String ACCESS_TOKEN, String ACCESS_TOKEN_SECRET) {
    if (ACCESS_TOKEN != null && ACCESS_TOKEN.length() > 0
             && ACCESS_TOKEN_SECRET != null && ACCESS_TOKEN_SECRET.length() > 0) {
        AccessToken accessToken = null;
        try{
            accessToken = new AccessToken(ACCESS_TOKEN, ACCESS_TOKEN_SECRET);
        }catch(Exception e){}

        mTwitter.setOAuthAccessToken(accessToken);
    }
}

/**
 * Needs mTwitter to still hold the request token from authorize, because twitter4j matches the
 * verifier against it.
 */
public void setOAuthAccessToken(String oauth_verifier) throws TwitterException {

    if (oauth_verifier != null && oauth_verifier.length() > 0) {
        // Network call on the calling thread; if the exchange fails, it throws to the caller and
        // the current token stays.
        AccessToken accessToken = mTwitter.getOAuthAccessToken(oauth_verifier);
        mTwitter.setOAuthAccessToken(accessToken);
    }
}

/**
 * Any exception while reading the token counts as no session, and a token whose user id is -1 also
 * counts as invalid.
 */
public boolean isSessionValid() {
    AccessToken accessToken = null;
    try{
        accessToken = mTwitter.getOAuthAccessToken();
    }catch(Exception e){}
     return (accessToken != null) && (accessToken.getUserId() != -1);

}

/**
 * Failures during the token step call listener.onTwitterError; an exception while starting the
 * task is only logged, and the listener is not called.
 */
public void authorize(final Activity activity, final String callbackUrl,
        final DialogListener listener) {
    try{
            new GetTokenAsyncTask(new GetTokenFinishedListener() {
                @Override
                 public void getTokenFinished(Object token) {
                    final RequestToken requestToken = (RequestToken)token;
                    if (requestToken == null) {
                        listener.onTwitterError();
                        return;
                    }
                    String url = requestToken.getAuthorizationURL();
                    mAuthDialogListener = listener;
                    new TwitterDialog(activity, url, callbackUrl, mInnerDialogListener).show();
                 }

            }).execute(callbackUrl, TokenType.RequestToken);
        } catch (Exception e) {
            Log(Log.ERROR, TAG, e.getLocalizedMessage());
        }
}

public void logout(Context context) {
    // Only the access token is cleared; the consumer key stays set, so authorize can run again.
    mTwitter.setOAuthAccessToken(null);
}

private final int IDS_PER_REQUEST = 100;
/**
 * Fetches one page of follower IDs (cursor -1) for the signed-in user and splits it into chunks of
 * at most IDS_PER_REQUEST.
 */
public long[][] getFollowerIDs() throws TwitterException {

    final long userID = mTwitter.getOAuthAccessToken().getUserId();
    IDs followers = mTwitter.getFollowersIDs(userID, -1);
    long[] IDs = followers.getIDs();
    int iFollowerCount = IDs.length;

    // Ceiling division: 250 IDs give 2 + 1 = 3 chunks, 200 give 2, and 0 give an empty outer
    // array.
    final int iTotal = iFollowerCount / IDS_PER_REQUEST + (iFollowerCount % IDS_PER_REQUEST > 0 ? 1 : 0);
    long[][] result = new long[iTotal][];
    int pos = 0;
    for (int i = 0; i < iTotal; i++) {
        // The remaining count takes the full size unless 100 or fewer are left. For 250 IDs the
        // chunks are 100, 100 and 50; a remainder of exactly 100 still takes 100.
        final int iEachCount = (iFollowerCount - IDS_PER_REQUEST) > 0 ? IDS_PER_REQUEST : iFollowerCount;
        long[] inner = new long[iEachCount];
        System.arraycopy(IDs, pos, inner, 0, iEachCount);
        result[i] = inner;
        pos += IDS_PER_REQUEST;
        iFollowerCount -= IDS_PER_REQUEST;
    }
    return result;
}

public ResponseList<User> lookupUsers(long[] IDs) throws TwitterException {
    return mTwitter.lookupUsers(IDs);
}

public void sendDirectMessage(String message, long followerID) throws TwitterException {
    // twitter4j takes the recipient first and the text second, the reverse of this method's
    // parameters.
    mTwitter.sendDirectMessage(followerID, message);
}

public void tweet(String message) throws TwitterException {
    mTwitter.updateStatus(message);
}

/**
 * The body is empty, so every log call in this class discards its message.
 */
public static void Log(int priority, String tag, String log) {
}
}
