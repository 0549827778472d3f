/*
 * Wallpaper service that creates a new StarWallpaperEngine for every engine request, passing
 * itself to it.
 */
package com.privalio.android.hoshi;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;

public class HoshiWallpaperService extends WallpaperService {

	/**
	 * Bound to the thread that creates the service.
	 */
	final Handler handler = new Handler();
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new StarWallpaperEngine(this);
	}

}
