/*
 * Shows the splash layout, then either reports a failed connection through Dialog or, when a
 * network is connected, pauses two seconds on a background thread before opening MainActivity and
 * finishing.
 */
package hk.obvotix.yyproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class SplashScreen extends Activity {
    Thread mSplashThread;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        final SplashScreen splashScreen = this;
        mSplashThread = new Thread(){

            @Override
            public void run(){

                try{
                    synchronized(this){
                        // Waiting on the thread's own monitor, which nothing notifies, gives a
                        // timed pause. An interrupt cuts it short, and the catch lets startup go
                        // on.
                        wait(2000);
                    }

                }catch(InterruptedException ex){

                }

                Intent intent = new Intent();
                intent.setClass(splashScreen, MainActivity.class);
                startActivity(intent);

                SplashScreen.this.finish();
            }
        };

        if (!checkInternetConnection()) {
            Dialog.connectionFailed(this);
        }
        else {
            mSplashThread.start();
        }
    }


    /**
     * Short-circuiting checks the null that getActiveNetworkInfo returns when no network is active
     * before the other two calls are made.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected();
    }
}
