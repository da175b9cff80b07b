// Stand-in for media3's marker of its unstable API.
package androidx.media3.common.util;

public @interface UnstableApi {
}
