package jp.co.dranerex.nvsfuri;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Signs in with the endpoints, consumer and callback that TwitterActivity.intentOAuth puts. The
 * request token is fetched off the main thread and the authorization page is shown in a WebView.
 * When the page sends the WebView to the callback, its oauth_verifier is exchanged for the access
 * token, returned as RESULT_OK with token, token_secret and screen_name. A callback without a
 * verifier (the user refused) returns 1. A failed exchange shows label_network_error and returns
 * RESULT_CANCELED, as Back does.
 */
public class OAuthActivity extends Activity {
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	private String callback;
	private WebView webView;

	class OAuthTask extends AsyncTask<String, Void, String> {
		private boolean access;

		// With no verifier it fetches the request token and returns the authorization URL; with
		// one, it fetches the access token.
		@Override
		protected String doInBackground(String... verifier) {
			access = verifier.length > 0;
			try {
				if (access) {
					provider.retrieveAccessToken(consumer, verifier[0]);
					return consumer.getToken();
				}
				return provider.retrieveRequestToken(consumer, callback);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(OAuthActivity.this, R.string.label_network_error, Toast.LENGTH_LONG).show();
				finish();
			} else if (access) {
				Intent data = new Intent();
				data.putExtra("token", consumer.getToken());
				data.putExtra("token_secret", consumer.getTokenSecret());
				data.putExtra("screen_name", provider.getResponseParameters().getFirst("screen_name"));
				setResult(RESULT_OK, data);
				finish();
			} else {
				webView.loadUrl(result);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		consumer = new CommonsHttpOAuthConsumer(intent.getStringExtra("consumer_key"), intent.getStringExtra("consumer_secret"));
		provider = new CommonsHttpOAuthProvider(intent.getStringExtra("request_token_endpoint_url"),
				intent.getStringExtra("access_token_endpoint_url"), intent.getStringExtra("authorization_website_url"));
		callback = intent.getStringExtra("callback");

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(callback)) {
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					setResult(1);
					finish();
				} else {
					new OAuthTask().execute(verifier);
				}
				return true;
			}
		});
		setContentView(webView);

		new OAuthTask().execute();
	}
}
