/*
 * Builds an about screen on a black AbsoluteLayout with a background image, a close button, a
 * license button, a version label and a WebView showing a bundled HTML asset. Every view is placed
 * with coordinates for a 480x800 canvas, scaled to fit the display and centred with letterbox
 * offsets. The license button reads a raw text resource into a fullscreen alert dialog, and
 * showingLicense keeps a second dialog from opening until OK or cancel clears it. onDestroy drops
 * the drawables and tears down the WebView.
 */
package jp.co.dranerex.nvsfuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class InfoActivity extends Activity
{
	private ImageButton closeButton;
	private ImageButton licenseButton;
	private ImageView image;
	private TextView label;
	private WebView webView;
	/**
	 * Set true by the license button just before showLicense runs, and set false again only by the
	 * dialog's OK or cancel listener.
	 */
	private boolean showingLicense;
	private ProgressDialog progressDialog;
	private long uptimeMillis;
	
	/**
	 * readLine strips line terminators, so each line gets a "\n" back. If an IOException occurs,
	 * the dialog still opens with whatever text was read before it, which may be nothing.
	 */
	private void showLicense() {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		InputStream is = null;
		try {
			Resources res = getResources();
			
			try {
				is = res.openRawResource(R.raw.license);
				br = new BufferedReader(new InputStreamReader(is), 16384);
				
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				
			} finally {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			}
			
		} catch (IOException e) {
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("License");
		dialogBuilder.setMessage(sb.toString());
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showingLicense = false;
			}
		});
		// Dismissing with the back key cancels the dialog without pressing OK. Without this
		// listener showingLicense would stay true and the license button would stop opening the
		// dialog.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showingLicense = false;
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		
		Window dialog_window = dialog.getWindow();
		// The flag is set on the dialog's own window before show(), so the dialog also hides the
		// status bar.
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		dialog.show();
	}
	
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		AbsoluteLayout layout = new AbsoluteLayout(this);
		layout.setBackgroundColor(0xFF000000);
		setContentView(layout);
		
		// Calc aspect
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Per-axis ratios of the display to the 480x800 design, for example 480x854 gives x=1.0
		// and y=1.0675.
		float x = disp.getWidth() / 480.0f;
		float y = disp.getHeight() / 800.0f;
		
		int offx = 0;
		int offy = 0;
		float scale;
		if (x < y) {
			scale = x;
			// The narrower ratio wins and the spare height is split top and bottom in integer
			// maths. For 480x854: scale=1.0, offy=(854-800*480/480)/2=27.
			offy = (disp.getHeight() - 800 * disp.getWidth() / 480) / 2;
		} else if (y < x) {
			scale = y;
			// For 540x800: x=1.125, y=1.0, so scale=1.0 and offx=(540-480)/2=30.
			offx = (disp.getWidth() - 480 * disp.getHeight() / 800) / 2;
		} else {
			// Equal ratios fill the display exactly, so both offsets stay 0.
			scale = x;
		}
		
		// BG用のImageView生成
		image = new ImageView(this);
		image.setImageResource(R.drawable.about_base);
		// The background covers the whole scaled canvas, and each later view uses the same scale
		// and offsets so it lines up with this image.
		image.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(480.0f * scale), (int)(800.0f * scale), offx, offy));
		layout.addView(image);
		
		closeButton = new ImageButton(this);
		closeButton.setBackgroundResource(R.drawable.common_bt_cancel);
		// Width, height and position are design pixels times scale, with the letterbox offset
		// added to the position.
		closeButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
				(int)(55.0f * scale),
				(int)(56.0f * scale),
				(int)(424.0f * scale)+offx,
				(int)(4.0f * scale)+offy
				));
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps in the pressed image on down and restores it on up before closing.
				// Returning false lets the button's own touch handling run as well.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.common_bt_cancel_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.common_bt_cancel);
					finish();
				}
				return false;
			}
		});
		layout.addView(closeButton);
		
		licenseButton = new ImageButton(this);
		licenseButton.setBackgroundResource(R.drawable.license);
		licenseButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
				(int)(67.0f * scale),
				(int)(36.0f * scale),
				(int)(402.0f * scale)+offx,
				(int)(124.0f * scale)+offy
				));
		licenseButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.license_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.license);
					// Ignores taps while a license dialog is already open.
					if (!showingLicense) {
						showingLicense = true;
						showLicense();
					}
				}
				return false;
			}
		});
		layout.addView(licenseButton);
		
		// Version
		String ver = "";
		try {
			// If the lookup throws, ver stays empty and the label reads just "Ver ".
			ver = getPackageManager().getPackageInfo("jp.co.dranerex.nvsfuri", PackageManager.GET_META_DATA).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		label = new TextView(this);
		String locale = Locale.getDefault().getLanguage();
		// Only the language code is compared, so every Japanese-language locale gets the Japanese
		// title.
		if (locale.equals(Locale.JAPANESE.getLanguage())) {
			label.setText("フルット・カワール\nVer " + ver );
		} else {
			label.setText("SHAKIN'Change!\nVer " + ver );
		}
		label.setTextColor(0xFFFFFFFF);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setLayoutParams(new AbsoluteLayout.LayoutParams(
				(int)(348.0f * scale), 
				(int)(80.0f * scale), 
				(int)(112.0f * scale)+offx, 
				(int)(20.0f * scale)+offy
				));
		layout.addView(label);
		
		// WebView
		webView = new WebView(this);
		// LOAD_NO_CACHE makes the WebView read index.html again instead of using a cached copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				(int)(444.0f * scale),
				(int)(602.0f * scale),
				(int)(18.0f * scale)+offx,
				(int)(179.0f * scale)+offy
				));
		layout.addView(webView);
		// Load html
		webView.loadUrl("file:///android_asset/index.html");
		
		showingLicense = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the drawables and view references so the images are not held after the activity
		// ends.
		image.setImageDrawable(null);
		image.setBackgroundDrawable(null);
		image = null;
		licenseButton.setImageDrawable(null);		
		licenseButton.setBackgroundDrawable(null);
		licenseButton = null;
		closeButton.setImageDrawable(null);		
		closeButton.setBackgroundDrawable(null);
		closeButton = null;
		label = null;
		
		// Stops loading and detaches the clients before destroy(); the WebView must not be used
		// after this.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
		webView = null;
	}
}
