/*
 * Lets the user type a short message and post the image file named by an intent extra together
 * with it. onCreate reads the file path and any stored OAuth token from shared preferences, then
 * builds the editor and three buttons, enabling posting only when a token is held. Pressing post
 * reads the whole file into memory and starts PostTwitpicTask, whose background call to
 * postTwitpic signs a verify-credentials request to build an OAuth Echo header, uploads a
 * multipart body to the image host, and pulls the returned url from the XML reply. It then sends a
 * second, signed request that posts the message plus that url as a status. The login button opens
 * OAuthActivity, and onActivityResult stores or clears the token it returns.
 */
package jp.co.dranerex.nvsfuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity is the click listener for all three buttons, so onClick tells them apart by
 * comparing the view against the stored button fields.
 */
public class TwitterActivity extends Activity implements OnClickListener{
	/**
	 * One size for both buffered streams and the chunk array in copy: 65536 bytes.
	 */
	public static final int IO_BUFFER_SIZE = 65536;
	/**
	 * Intent extra key for the file system path of the image; without it onCreate finishes at
	 * once.
	 */
	public static final String MEDIA_FILE = "media_file";
	/**
	 * Request code passed to startActivityForResult in intentOAuth and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_OAUTH = 1;

	private static final String CALLBACK =						"myapp://mainactivity";
	private static final String REQUEST_TOKEN_ENDPOINT_URL = 	"https://twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_ENDPOINT_URL = 	"https://twitter.com/oauth/access_token";
	private static final String AUTHORIZATION_WEBSITE_URL = 	"https://twitter.com/oauth/authorize";
	
	/**
	 * The same key and secret build the consumer here and are handed to OAuthActivity, so the
	 * token it obtains matches this consumer.
	 */
	private static final String CONSUMER_KEY = 					"YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = 				"YOUR_CONSUMER_SECRET";
	
	/**
	 * Status update endpoint, called only after the upload returns a url.
	 */
	private static final String TWITTER_STATUSES_UPDATE =		"http://twitter.com/statuses/update.xml";
	private static final String TWITPIC_UPLOAD =				"http://api.twitpic.com/2/upload.xml";  
	private static final String TWITPIC_API_KEY =				"YOUR_TWITPIC_API_KEY";
	/**
	 * This URL is signed but never fetched; the signature becomes the OAuth Echo header, and the
	 * URL itself is sent as the service provider header so the image host can check it.
	 */
	private static final String TWITTER_VERIFY_CREDENTIALS =	"https://api.twitter.com/1/account/verify_credentials.json";
	
	private static final String OAUTH_ECHO_AUTH =				"X-Verify-Credentials-Authorization";
	private static final String X_AUTH_SERVICE_PROVIDER =		"X-Auth-Service-Provider";
	private static final String ENCODING =						"UTF-8";
	/**
	 * Boundary alphabet of 62 letters and digits, so any index from 0 to 61 is valid.
	 */
	private static final String ALLOWED_CHARS =					"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Cap enforced by the editor's LengthFilter; the remaining count shown in the title is this
	 * value minus the current length.
	 */
	private static final int mLimitChars = 112;

	/**
	 * Null until a token is known; while null, the post button stays disabled, so onClick never
	 * posts with a null consumer through the UI.
	 */
	private CommonsHttpOAuthConsumer consumer;
	private TextView text;
	private TextView accountText;

	/**
	 * Kept up to date by the text watcher after every edit.
	 */
	private int mCurrentChars;

	private EditText editBody;

	private Button postButton;

	private Button logonButton;

	private Button cancelButton;
	private String mediafile;
	private String screenName;

	/**
	 * Runs the upload off the UI thread, shows a spinner meanwhile, and reports the outcome
	 * through a handler so the dialog appears no sooner than one second after start.
	 */
	class PostTwitpicTask extends AsyncTask<Void, Void, Void> {

		/**
		 * what 1 means success and shows a dialog whose OK closes the activity; what 0 means
		 * failure and leaves the activity open so the user can try again. The spinner is dismissed
		 * first in both cases.
		 */
		class MyHandler extends Handler {
			public void handleMessage(Message msg) {
				dismissdialog();
				switch (msg.what) {
				case 1:
					{
						//結果のためのAlertDialogを生成
						AlertDialog.Builder ad = new AlertDialog.Builder(TwitterActivity.this);
						ad.setTitle(R.string.app_name);
						ad.setMessage(R.string.label_network_finish);
						ad.setPositiveButton(R.string.label_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										TwitterActivity.this.finish();
									}
								});
						ad.setCancelable(false);
						ad.create();
						ad.show();
					}
					break;
				case 0:
					{
						//結果のためのAlertDialogを生成
						AlertDialog.Builder ad = new AlertDialog.Builder(TwitterActivity.this);
						ad.setTitle(R.string.app_name);
						ad.setMessage(R.string.label_network_error);
						ad.setPositiveButton(R.string.label_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
						ad.setCancelable(false);
						ad.create();
						ad.show();
					}
					break;
				}
			}
		};
	    /**
	     * Built when the task is constructed, which happens in onClick on the main thread, so
	     * handleMessage runs on the main looper and may touch views.
	     */
	    final Handler handler = new MyHandler();
		private CommonsHttpOAuthConsumer consumer;
		private byte[] attachment;
		private String message;
		/**
		 * Reset to false in onPreExecute; it only becomes true when postTwitpic returns true, so
		 * any thrown exception ends as the failure dialog.
		 */
		private boolean result;
		/**
		 * Uptime at start; messages are timed for start plus 1000 ms, so a quick upload still
		 * shows the spinner for about a second, while a slower one delivers at once because that
		 * time has passed.
		 */
		private long uptimeMillis;
		private ProgressDialog progressDialog;

		/**
		 * Nulling the field makes a second call a no-op.
		 */
		private void dismissdialog(){
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		public PostTwitpicTask(CommonsHttpOAuthConsumer consumer, byte[] attachment, String message){
			this.consumer = consumer;
			this.attachment = attachment;
			this.message = message;
			// Created here because it needs the activity as context; it is configured and shown in
			// onPreExecute.
			this.progressDialog = new ProgressDialog(TwitterActivity.this);
		}

	    @Override
	    protected Void doInBackground(Void... param) {
			// Each checked exception is printed and swallowed, leaving result false.
			try {
				result = postTwitpic(consumer, attachment, message);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null; 
	    } 
		
	    
		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Maps the boolean to the handler's message codes 1 and 0.
			handler.sendMessageAtTime(handler.obtainMessage(result ? 1 : 0), uptimeMillis + 1000);
		}
	        
		@Override
		protected void onCancelled() {
			// Cancellation is always reported as a failure.
			handler.sendMessageAtTime(handler.obtainMessage(0), uptimeMillis + 1000);
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			result = false;
			uptimeMillis = SystemClock.uptimeMillis();
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.label_network_waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	};
	
	@Override 
	public void  onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		System.setProperty("debug", "debug");

		// Must run before setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		//メディアファイルの名称を取得
		mediafile = getIntent().getStringExtra(MEDIA_FILE);
		
		// When the path is missing the rest of setup is skipped, so the views and buttons are
		// never built.
		if(mediafile == null){
			//メディアファイルの指定が無い場合は処理を中止する。
			finish();
		}else{
			// Missing keys read as empty strings, which is also what logout writes, so both cases
			// leave posting disabled below.
			SharedPreferences pref = getSharedPreferences("token", MODE_PRIVATE);
			String token = pref.getString("token", "");
			String tokenSecret = pref.getString("tokenSecret", "");
			screenName = pref.getString("screenName", "");

			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
	
			setContentView(container);
			
			//タイトルの設定
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_1);
			// The remaining-character label inside the custom title, captured as final for use in
			// the watcher.
			final TextView rightText = (TextView)findViewById(R.id.right_text);
	
	
			//アカウント表示TextView

			accountText = makeLabel(getString(R.string.labal_twitter_account) + (screenName.length()==0 ? getString(R.string.labal_twitter_account_none) : screenName));
			container.addView(accountText);
	
			//本文入力エディター
			editBody = makeEditor("", LayoutParams.FILL_PARENT);
		        // 入力最大文字数を設定
		        editBody.setFilters(new InputFilter[] {
		                new InputFilter.LengthFilter(mLimitChars)
		                }
		        );
	        // テキストの変更通知を受けるリスナー
	        editBody.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				// For example 12 characters typed shows 100; the LengthFilter stops input at 112,
				// so the count never drops below zero.
				public void afterTextChanged(Editable s) {
					// 現在の文字カウントを更新
	                mCurrentChars = s.length();
	                // 残り文字数カウントを描画し直す
	                rightText.setText(String.valueOf(mLimitChars - mCurrentChars));
					
				}
			});

	        //本文入力エディターのレイアウトパラメーターを設定
	        LinearLayout.LayoutParams editbodylp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        // Weight 1 lets the editor take all vertical space the button row leaves.
	        editbodylp.weight = 1.0f;
	        editBody.setLayoutParams(editbodylp);
	        
			// Prefills a tag after a leading space; selecting all and then collapsing to 0 puts
			// the cursor at the very start, so typed text lands before the tag.
			editBody.setText(" #shakinc", TextView.BufferType.NORMAL);
			editBody.setSelection(0, editBody.getText().length());
			editBody.setSelection(0);
			container.addView(editBody);
			
			//３ボタン設定
			RelativeLayout buttonLayout = new RelativeLayout(this);
			postButton = new Button(this);
			// The ids 1, 2 and 3 feed the RelativeLayout rules; cancel is placed LEFT_OF id 1, so
			// the post button must keep that id.
			postButton.setId(1);
			postButton.setText(R.string.label_twitter_post);
			postButton.setOnClickListener(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			postButton.setLayoutParams(rlp);
			
			cancelButton = new Button(this);
			cancelButton.setId(2);
			cancelButton.setText(R.string.label_twitter_cancel);
			cancelButton.setOnClickListener(this);
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.LEFT_OF, 1);
			cancelButton.setLayoutParams(rlp);
			
			logonButton = new Button(this);
			logonButton.setId(3);
			logonButton.setText(R.string.label_twitter_login);
			logonButton.setOnClickListener(this);
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			logonButton.setLayoutParams(rlp);
			
			buttonLayout.addView(postButton);
			buttonLayout.addView(cancelButton);
			buttonLayout.addView(logonButton);
			container.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	
			// A consumer is made only when both token and secret are non-empty; otherwise the user
			// must log in before posting.
			if(token.length() > 0 && tokenSecret.length() > 0){
				this.consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				consumer.setTokenWithSecret(token, tokenSecret);
			}else{
				postButton.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_OAUTH:
			if (resultCode == RESULT_OK) {
				String token = data.getStringExtra("token");
				String tokenSecret = data.getStringExtra("token_secret");
				String screenName = data.getStringExtra("screen_name");
				// Reuses an existing consumer so only its token and secret are swapped.
				if(consumer == null) consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				consumer.setTokenWithSecret(token, tokenSecret);
				
				accountText.setText(getString(R.string.labal_twitter_account) + (screenName.length()==0 ? getString(R.string.labal_twitter_account_none) : screenName));
				
				postButton.setEnabled(true);

				SharedPreferences pref = getSharedPreferences("token", MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putString("token", token);
				editor.putString("tokenSecret", tokenSecret);
				editor.putString("screenName", screenName);
				// commit writes synchronously, so a later onCreate reads the new values.
				editor.commit();
			} else if (resultCode == 1) {
				// アカウント情報の削除
				SharedPreferences pref = getSharedPreferences("token", MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putString("token", "");
				// Empty strings rather than removal, matching the empty defaults onCreate tests
				// for.
				editor.putString("tokenSecret", "");
				editor.putString("screenName", "");
				editor.commit();

				accountText.setText(getString(R.string.labal_twitter_account) + getString(R.string.labal_twitter_account_none));

				postButton.setEnabled(false);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Writes only the count actually read each pass and stops when read returns -1 at end of
     * stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Returns null for a null uri or when opening or reading fails, otherwise every byte of the
     * content. Both streams are closed in finally with close errors ignored, and the array is
     * taken after the finally block, once the buffered output has been flushed into dataStream.
     */
    byte[] readImageByte(Uri uri) {
    	byte[] result;
        BufferedOutputStream output = null;
        if (uri == null) {
            result = null;
        }else {
        	ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            InputStream input = null;
            try {
                input = new BufferedInputStream(getContentResolver().openInputStream(uri), IO_BUFFER_SIZE);
                output = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                copy(input, output);
                output.flush();
            } catch (FileNotFoundException fnfe) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }                
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
            result = dataStream.toByteArray();
        }
        return result;
    }

	public void onClick(View v) {
		if (v == postButton) {
			File f = new File(mediafile);
			// The whole file is held in memory; if it cannot be read the attachment is null and
			// the upload body carries no media part.
			byte[] jpegimage =  readImageByte(Uri.fromFile(f));
			// A new task each time, since an AsyncTask instance may execute only once.
			PostTwitpicTask task = new PostTwitpicTask(consumer, jpegimage, editBody.getText().toString());
			task.execute();
		} else if (v == cancelButton) {
			finish();
		} else if (v == logonButton) {
			intentOAuth();
		}
	}

	private TextView makeLabel(String text) {
		TextView editor = new TextView(this);
		editor.setText(text);
		editor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return editor;
	}
	
	/**
	 * Top-left gravity and no horizontal scrolling make long text wrap downward from the top.
	 */
	private EditText makeEditor(String text, int height) {
		EditText editor = new EditText(this);
		editor.setText(text, TextView.BufferType.NORMAL);
		editor.setGravity(Gravity.TOP | Gravity.LEFT);
		editor.setHorizontallyScrolling(false);
		editor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height));
		return editor;
	}

	/**
	 * Hands the endpoints, consumer credentials and callback to OAuthActivity; its answer comes
	 * back through onActivityResult under REQUEST_OAUTH.
	 */
	private void intentOAuth() {
		Intent intent = new Intent(this, OAuthActivity.class);
		intent.putExtra("request_token_endpoint_url", REQUEST_TOKEN_ENDPOINT_URL);
		intent.putExtra("access_token_endpoint_url", ACCESS_TOKEN_ENDPOINT_URL);
		intent.putExtra("authorization_website_url", AUTHORIZATION_WEBSITE_URL);
		intent.putExtra("consumer_key", CONSUMER_KEY);
		intent.putExtra("consumer_secret", CONSUMER_SECRET);
		intent.putExtra("callback", CALLBACK);
		startActivityForResult(intent, REQUEST_OAUTH);
	}

    /**
     * Returns true only for HTTP 200; any exception, from encoding, signing or the network, yields
     * false.
     */
    private static boolean updateStatus(CommonsHttpOAuthConsumer consumer, String message) {
        try {
            HttpPost post = new HttpPost(TWITTER_STATUSES_UPDATE);
            
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("status", message));
            
            post.setEntity(new UrlEncodedFormEntity(postParams, ENCODING));

            // Makes the client send the body at once instead of waiting for a 100 Continue reply.
            post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
            
            // sign the request
            consumer.sign(post);
            
            // send the request
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(post);
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } finally {
                // Shuts the client down whether execute returned or threw.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each of the length characters is picked at random; Math.random is below 1, so the index
     * stays in 0 to 61. postTwitpic asks for 20.
     */
    private static String generateBoundaryString(int length) {

        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append(ALLOWED_CHARS.charAt((int) (Math.random() * ALLOWED_CHARS.length())));
        }
        return buffer.toString();
    }
    
    /**
     * Signs a GET that is never executed and rewrites its Authorization header for OAuth Echo. The
     * header is split on spaces and only the token containing the case-sensitive word OAuth, the
     * scheme name, is dropped; parameters like oauth_nonce stay because their prefix is lowercase.
     * So OAuth a="1", b="2" becomes the realm part followed by a="1", b="2" and a trailing space.
     */
    private static String getVerifyCredentialsAuthString(CommonsHttpOAuthConsumer consumer) 
                throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
        
        HttpGet verifyget = new HttpGet(TWITTER_VERIFY_CREDENTIALS);
            
        // sign the request
        consumer.sign(verifyget);
        
        // get the header string
        String hstring = verifyget.getHeaders("Authorization")[0].getValue();
        String[] str = hstring.split(" ");

        // construct the result
        StringBuilder result = new StringBuilder();
        result.append("OAuth realm=\"http://api.twitter.com/\", ");
        for (String t : str) {
            if (!t.contains("OAuth")) {
                result.append(t); 
                result.append(' ');
            }
        }

        return result.toString();
    }

    /**
     * Builds the multipart body by hand: an opening delimiter, then each field as a disposition
     * line, a blank line and the value followed by a CRLF delimiter, then the media part closed by
     * the final delimiter. Field order follows HashMap iteration, not insertion order. When
     * attachment is null or of another type, the body ends after the last field's delimiter.
     */
    private static byte[] generatePostBody(Map<String, String> map, Object attachment, String boundary)
            throws UnsupportedEncodingException, IOException {
        
        StringBuilder sb;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        sb = new StringBuilder("--");
        sb.append(boundary).append("\r\n");
        String BOUNDARY_STRING = sb.toString();
            
        sb = new StringBuilder("\r\n--");
        sb.append(boundary).append("\r\n");
        String SPLIT_STRING = sb.toString();

        sb = new StringBuilder("\r\n--");
        sb.append(boundary).append("--\r\n");
        String END_STRING = sb.toString();

        bos.write(BOUNDARY_STRING.getBytes(ENCODING));

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb = new StringBuilder();
            sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n\r\n");
            bos.write(sb.toString().getBytes(ENCODING));
            bos.write(value.getBytes(ENCODING));
            bos.write(SPLIT_STRING.getBytes(ENCODING));
        }

        String contentType;
        String disposition;
        if (attachment != null) {
            if (attachment instanceof Bitmap) {
                disposition = "Content-Disposition: form-data; name=\"media\"; filename=\"media\"\r\n";
                contentType = "Content-Type: image/png\r\n\r\n";
                
                Bitmap image = (Bitmap) attachment;
                bos.write(disposition.getBytes(ENCODING));
                bos.write(contentType.getBytes(ENCODING));
                
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 0, bos);
                bos.write(END_STRING.getBytes(ENCODING));
            } else if (attachment instanceof byte[]){
                disposition = "Content-Disposition: form-data; name=\"media\"; filename=\"media\"\r\n";
                contentType = "Content-Type: image/jpeg\r\n\r\n";
                
                byte[] image = (byte[]) attachment;
                bos.write(disposition.getBytes(ENCODING));
                bos.write(contentType.getBytes(ENCODING));
                
                // The raw file bytes go out unchanged under the jpeg content type.
                bos.write(image);
                bos.write(END_STRING.getBytes(ENCODING));
            }
        }
        return bos.toByteArray();
    }
    /**
     * Returns true only when the upload reply yields a url and the following status update gets
     * HTTP 200. Signing and body-building exceptions propagate to the caller; failures while
     * reading the reply are swallowed and give false.
     */
    public static boolean postTwitpic(CommonsHttpOAuthConsumer consumer, byte[] attachment, String message) 
                throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, UnsupportedEncodingException, IOException {

        String boundary = generateBoundaryString(20);
        boolean result;
    	
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(TWITPIC_UPLOAD);
        		// Socket read, connect, and connection-manager wait times are each 15000 ms.
        		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
        		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        		ConnManagerParams.setTimeout(httpClient.getParams(), 15000);
        		httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

        // 1. generate the authentication header string
        String verifyAuth = getVerifyCredentialsAuthString(consumer);
        httpPost.addHeader(OAUTH_ECHO_AUTH, verifyAuth);
        httpPost.addHeader(X_AUTH_SERVICE_PROVIDER, TWITTER_VERIFY_CREDENTIALS);

        // 2. add the post body
        httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        Map<String, String> twitpicFields = new HashMap<String, String>();
        twitpicFields.put("key", TWITPIC_API_KEY);
        twitpicFields.put("message", message);
        byte[] postbody = generatePostBody(twitpicFields, attachment, boundary);
        httpPost.setEntity(new ByteArrayEntity(postbody));
        // 3. execute the request
        HttpResponse response = httpClient.execute(httpPost);
        String url = null;
        try {
            InputStream in = response.getEntity().getContent();
            XmlPullParser xmlpullparser = Xml.newPullParser();
            xmlpullparser.setInput(new InputStreamReader(in));

            int et;
            String tag = null;
            // Tracks the most recent start tag; a non-blank text event while that tag is url
            // becomes the result, so a reply holding url with text U gives U.
            while((et = xmlpullparser.next()) != XmlPullParser.END_DOCUMENT){
            	switch(et){
            	case XmlPullParser.END_TAG: break;
            	case XmlPullParser.START_TAG: tag = xmlpullparser.getName(); break;
            	case XmlPullParser.TEXT:
            		// Skips whitespace-only text between elements so it cannot overwrite a value
            		// already found.
            		if(xmlpullparser.getText().trim().length() != 0){
	            		if(tag.equals("url")){
	            			url = xmlpullparser.getText();
	            		}
            		}
            		break;
            	case XmlPullParser.START_DOCUMENT: case XmlPullParser.END_DOCUMENT: break;
            	}
            }
            in.close();
        } catch (Exception e) {
        } finally {
            // Releases the upload client's connections; updateStatus builds its own client.
            httpClient.getConnectionManager().shutdown();
        }
        if(url == null){
        	result = false;			
        }else{
        	// With message M and url U the posted status is M, a space, then U.
        	result = updateStatus(consumer, message + " " + url);
        }
        
        return result;
    }
}
