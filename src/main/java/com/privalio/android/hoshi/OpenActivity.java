/*
 * Shows a layout whose button, after a centered long toast, opens the system live wallpaper
 * chooser and closes this activity.
 */
package com.privalio.android.hoshi;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class OpenActivity extends Activity {
    
    // ライブ壁紙選択画面へ移動するボタン
    public void onClickChooserButton(View view){
    	// 表示用のトースト
		Toast toast =Toast.makeText(getApplicationContext(), getString(R.string.chooserinfo), Toast.LENGTH_LONG);
		// Built from the application context, so the toast can outlive this activity after finish.
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
    	
    	Intent intent = new Intent();
    	intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
    	
    	startActivity(intent);
    	// Finishing here means returning from the chooser does not come back to this screen.
    	finish();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open);
    }
}
