package org.calranor.geea.spark2;

import android.content.Intent;
import android.os.Bundle;

/**
 * A consumer of the game activity's lifecycle, fanned out by SignalManager.
 */
public interface ISignal
{
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onRestart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onWindowFocusChanged(boolean hasFocus);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
