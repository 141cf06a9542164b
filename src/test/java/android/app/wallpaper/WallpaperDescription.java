package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in
 * its method signatures, so on SDK 35 (which lacks it) any use of WallpaperManager fails with
 * NoClassDefFoundError unless the class can be loaded. It is never instantiated.
 */
public final class WallpaperDescription {
}
