package com.talbedex.yewang.n1.main;

import android.content.Intent;

/**
 * Receives the activity results of N1UnityPlayerActivity, after the activity itself.
 */
public interface IActivityListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
