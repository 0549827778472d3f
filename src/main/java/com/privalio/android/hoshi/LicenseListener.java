/*
 * Receives the three outcomes of a license check and forwards them to the engine. One outcome sets
 * renderer state 1; the other two report failure and set -1.
 */
package com.privalio.android.hoshi;

import com.android.vending.licensing.l;

final class LicenseListener implements l {
    final StarWallpaperEngine engine;
    
    LicenseListener(StarWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void a() {
    	// ライセンス確認の結果(1)を描画側へ渡す
    	if (engine.starRenderer != null) engine.starRenderer.setLicenseState(1);
		// Every callback ends by calling a() on the engine's license checker.
		engine.licenseChecker.a();
    	
    }
    
    @Override
    public final void b()
    {
    	engine.onLicenseFailed();
    	// The null check covers callbacks that arrive before the renderer exists.
    	if (engine.starRenderer != null) engine.starRenderer.setLicenseState(-1);
    	engine.licenseChecker.a();
    }
    
    @Override
    public final void c()
    {
    	engine.onLicenseFailed();
    	if (engine.starRenderer != null) engine.starRenderer.setLicenseState(-1);
    	engine.licenseChecker.a();
    }
}
