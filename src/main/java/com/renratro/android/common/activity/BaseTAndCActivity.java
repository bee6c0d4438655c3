/*
 * Shows a terms screen with yes and no buttons inside the application flow, which it reaches
 * through the Messenger passed in the "handler" extra. Yes sends a forward-transition message
 * carrying this activity, but only when the flow's special-transition flag is set; otherwise the
 * click does nothing. No acts like the back key: it sends a backward-transition message, sets
 * RESULT_CANCEL and finishes. A result of 2000 from a REQUEST_EMAIL child is passed up unchanged,
 * and this screen then closes.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.renratro.android.app.persistent.AppPrefs;

public abstract class BaseTAndCActivity extends Activity {
    private static final String TAG = BaseTAndCActivity.class.getSimpleName();
    
    private Messenger mAppFlowMessenger;
    private Button mNoButton;
    private Button mYesButton;
    private AppPrefs mPref;

    protected abstract int getLayout();
    protected abstract Button getNoButton();
    protected abstract Button getYesButton();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Adjust-resize makes the layout shrink instead of being covered when the soft keyboard
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(getLayout());

        Log.d(TAG, "Parent activity: "+getCallingActivity());

        mAppFlowMessenger = getIntent().getParcelableExtra("handler");
        mPref = new AppPrefs(this);
        
        mNoButton = getNoButton();
        mYesButton = getYesButton(); 

        mNoButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Routes through onKeyDown so the no button and the hardware back key
                        // share one cancel path.
                        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    }
                });

        mYesButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if(BaseApplicationFlowActivity.getSpecialTransitionScreen()){
                            Message m = new Message();
                            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
                            m.obj = BaseTAndCActivity.this;
                            try {
                                mAppFlowMessenger.send(m);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }                        
                    }
                });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case BaseApplicationFlowActivity.REQUEST_EMAIL:
                switch(resultCode) {
                    case 2000:
                        // allows result to flow through
                        setResult(resultCode, data);
                        // we're done here
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean catchInput = false;
        
        // Only back is consumed; other keys return false and skip super.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            catchInput = true;
            Message m = new Message();
            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
            try {
                mAppFlowMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // In finally, so the cancel result and finish happen even if the send throws.
                setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
                finish();
            }
        }
        return catchInput;
    }
}
