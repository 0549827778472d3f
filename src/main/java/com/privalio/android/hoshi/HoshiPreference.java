/*
 * Settings screen built from an XML preference resource. On creation it points the help entry at a
 * web page and loads each seek-bar preference's stored integer from the default shared
 * preferences, setting an offset or a unit on some of them. Keys come from string resources, so
 * they must match the keys in the XML. A boolean flag is written true on resume and false on
 * pause, so the stored flag is true only while this screen is in the foreground. On destroy every
 * seek-bar releases its views and all references are dropped.
 */
package com.privalio.android.hoshi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class HoshiPreference extends PreferenceActivity {
	
	private SharedPreferences preferences;
	/**
	 * Created once in onCreate and reused by onPause and onResume to write the flag.
	 */
	private SharedPreferences.Editor editor;
	
	private PreferenceScreen helpScreen;
	private SeekBarDialogPreference starMeiansa;
	private SeekBarDialogPreference starSeizasen;
	private SeekBarDialogPreference meteorKazu;
	private SeekBarDialogPreference meteorAkarusa;
	private SeekBarDialogPreference meteorHayasa;
	private SeekBarDialogPreference meteorKieruhayasa;
	private SeekBarDialogPreference meteorTimeeventBairitsu;
	private SeekBarDialogPreference otherBairitsu;
	private SeekBarDialogPreference expertOverload;
	private SeekBarDialogPreference otherMarginTop;
	private SeekBarDialogPreference backgroundBack;
	private SeekBarDialogPreference backgroundKumoSpeed;
	private SeekBarDialogPreference backgroundKumoAlpha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource must be loaded before the findPreference calls; a key missing from the XML
		// would return null, and the following setValue call would then throw
		// NullPointerException.
		addPreferencesFromResource(R.xml.hoshipreferencemain);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = preferences.edit();
		
		// ヘルプページのリンク
		helpScreen = (PreferenceScreen)findPreference(getText(R.string.key_help));
		helpScreen.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
		
		// 設定画面生成
		starMeiansa = (SeekBarDialogPreference)findPreference(getText(R.string.key_star_meiansa));
		// When the key has never been saved, -1 is passed to setValue unchanged, and that class
		// decides how to show it.
		starMeiansa.setValue(preferences.getInt(getString(R.string.key_star_meiansa), -1));
		starSeizasen = (SeekBarDialogPreference)findPreference(getText(R.string.key_star_seizasen));
		starSeizasen.setValue(preferences.getInt(getString(R.string.key_star_seizasen), -1));
		meteorKazu = (SeekBarDialogPreference)findPreference(getText(R.string.key_meteor_kazu));
		meteorKazu.setValue(preferences.getInt(getString(R.string.key_meteor_kazu), -1));
		// 流星の明るさ
		meteorAkarusa = (SeekBarDialogPreference)findPreference(getText(R.string.key_meteor_akarusa));
		meteorAkarusa.setValue(preferences.getInt(getString(R.string.key_meteor_akarusa), -1));
		// 流星の速さ
		meteorHayasa = (SeekBarDialogPreference)findPreference(getText(R.string.key_meteor_hayasa));
		// For each preference with an offset, the minimum from integer resources is set before the
		// stored value is loaded.
		meteorHayasa.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_meteor_hayasa));
		meteorHayasa.setValue(preferences.getInt(getString(R.string.key_meteor_hayasa), -1));
		// 流星が消える速さ
		meteorKieruhayasa = (SeekBarDialogPreference)findPreference(getText(R.string.key_meteor_kieruhayasa));
		meteorKieruhayasa.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_meteor_kieruhayasa));
		meteorKieruhayasa.setValue(preferences.getInt(getString(R.string.key_meteor_kieruhayasa), -1));
		// 倍率
		otherBairitsu = (SeekBarDialogPreference)findPreference(getText(R.string.key_other_bairitsu));
		otherBairitsu.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_bairitsu));
		otherBairitsu.setValue(preferences.getInt(getString(R.string.key_other_bairitsu), -1));
		// 上級者向け：オーバーロード値
		expertOverload = (SeekBarDialogPreference)findPreference(getText(R.string.key_expert_overload));
		expertOverload.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_overload));
		expertOverload.setValue(preferences.getInt(getString(R.string.key_expert_overload), -1));
		// Only the overload and top-margin preferences get a unit suffix.
		expertOverload.setUnit(" %");
		// 時間イベントの流星の倍率
		meteorTimeeventBairitsu = (SeekBarDialogPreference)findPreference(getText(R.string.key_meteor_timeevent_bairitsu));
		meteorTimeeventBairitsu.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_meteortimeevent_bairitsu));
		meteorTimeeventBairitsu.setValue(preferences.getInt(getString(R.string.key_meteor_timeevent_bairitsu), -1));
		// 上余白
		otherMarginTop = (SeekBarDialogPreference)findPreference(getText(R.string.key_other_margin_top));
		otherMarginTop.setValue(preferences.getInt(getString(R.string.key_other_margin_top), -1));
		otherMarginTop.setUnit(" px");
		backgroundBack = (SeekBarDialogPreference)findPreference(getText(R.string.key_background_back));
		backgroundBack.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_background_back));
		backgroundBack.setValue(preferences.getInt(getString(R.string.key_background_back), -1));
		// 雲の流れる速さ
		backgroundKumoSpeed = (SeekBarDialogPreference)findPreference(getText(R.string.key_background_kumo_speed));
		// Like the star items and the top margin, cloud speed gets no offset.
		backgroundKumoSpeed.setValue(preferences.getInt(getString(R.string.key_background_kumo_speed), -1));
		// 雲の透過度
		backgroundKumoAlpha = (SeekBarDialogPreference)findPreference(getText(R.string.key_background_kumo_alpha));
		backgroundKumoAlpha.setOffset(getResources().getInteger(R.integer.ValueTextMinimum_background_kumoalpha));
		backgroundKumoAlpha.setValue(preferences.getInt(getString(R.string.key_background_kumo_alpha), -1));
		
	}

	@Override
	protected void onDestroy() {
		// clearViews runs on each of the 13 seek-bar preferences before their fields are nulled;
		// in the reverse order there would be nothing left to call it on.
		starMeiansa.clearViews();
		starSeizasen.clearViews();
		meteorKazu.clearViews();
		meteorAkarusa.clearViews();
		meteorHayasa.clearViews();
		meteorKieruhayasa.clearViews();
		meteorTimeeventBairitsu.clearViews();
		otherBairitsu.clearViews();
		expertOverload.clearViews();
		otherMarginTop.clearViews();
		backgroundBack.clearViews();
		backgroundKumoSpeed.clearViews();
		backgroundKumoAlpha.clearViews();
		
		// Fields are cleared before super.onDestroy; onPause has already run by then, and any
		// later use of editor in this instance would throw NullPointerException.
		preferences = null;
		editor = null;
		
		helpScreen = null;
		starMeiansa = null;
		starSeizasen = null;
		meteorKazu = null;
		meteorAkarusa = null;
		meteorHayasa = null;
		meteorKieruhayasa = null;
		meteorTimeeventBairitsu = null;
		otherBairitsu = null;
		expertOverload = null;
		otherMarginTop = null;
		backgroundBack = null;
		backgroundKumoSpeed = null;
		backgroundKumoAlpha = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The flag goes false whenever the screen leaves the foreground.
		editor.putBoolean(getString(R.string.key_check_preference), false);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set true on every resume, including the first one after onCreate.
		editor.putBoolean(getString(R.string.key_check_preference), true);
		editor.commit();
	}

}
