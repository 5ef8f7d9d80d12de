// Stand-in for Unity's player activity: the engine is not rebuilt here, the
// game's plug-in only needs an Activity to extend.
package com.unity3d.player;

import android.app.Activity;

/**
 * Creates no Unity player, unlike Unity's activity.
 */
public class UnityPlayerActivity extends Activity {
}
