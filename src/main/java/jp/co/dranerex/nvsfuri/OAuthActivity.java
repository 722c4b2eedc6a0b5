package jp.co.dranerex.nvsfuri;

import android.app.Activity;

public class OAuthActivity extends Activity {
}
