/*
 * Shows the static hot picks layout and does nothing else beyond setting its content view.
 */
package com.evnevo.citibankccoffer;

import android.app.Activity;
import android.os.Bundle;

// Screen for Hot picks
public class ActivityHotPicks extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotpicks);
    }
}
