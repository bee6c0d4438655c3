/*
 * Presents a spinner of security questions and an answer field, checks the answer, then sends the
 * chosen question and answer one of three ways. If the subclass names a next activity, they go to
 * it as intent extras. Otherwise the application flow gets a forward message through the Messenger
 * from the "handler" extra, or the pair becomes request headers for a login task run here. The
 * back key and the back button share one exit path, which tells the flow to step backward when a
 * messenger was passed. A handler message with what 1000 from the login task sets result 2001 and
 * takes that same exit.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.common.task.BaseLoginTask;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

public abstract class BaseSecurityQuestionActivity extends Activity {
    private Messenger mAppFlowMessenger;
    private String[] mSecurityQuestions;
    /**
     * Header entries added here are handed to the login task in login(); it is protected so
     * subclasses can add their own entries before a login starts.
     */
    protected HashMap<String, String> mHeaders = new HashMap<String, String>();
    
    private Spinner mSpinnerQuestions;
    private EditText mTextViewAnswer;
    private Button mButtonOk;
    private Button mButtonBack;
    private ArrayAdapter mAdapter;
    
    /**
     * Given to the login task at login(); built with the no-argument constructor on the thread
     * that creates the activity, so its messages are handled on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage (Message m) {
            switch (m.what) {
                case 1000:
                    // 2001 remains the final result only when no flow messenger was passed; with a
                    // messenger, onKeyDown sets RESULT_CANCEL after this.
                    setResult(2001);
                    // Simulate a back button to close this activity
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                default:
                    break;
            }
        }
    };

    protected abstract int getLayout();
    protected abstract Spinner getSpinnerQuestions();
    protected abstract EditText getAnswer();
    protected abstract int getAnswerMinLength();
    protected abstract String[] getSecurityQuestions();
    protected abstract TextView getSecurityQuestionNote();
    protected abstract int getSecurityQuestionTextView();
    protected abstract String getSecurityAnswerWarning();
    protected abstract Button getOkButton();
    protected abstract Button getBackButton();
    protected abstract String getProgressTitle();
    protected abstract Class<?> getNextActivity();
    
    protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog dialog);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        
        // Null when the launching intent carries no "handler" extra; onKeyDown then just finishes.
        mAppFlowMessenger = getIntent().getParcelableExtra("handler");
        mSpinnerQuestions = getSpinnerQuestions();
        mTextViewAnswer = getAnswer();
        mButtonOk = getOkButton();
        mButtonBack = getBackButton();
            
        
        mSecurityQuestions = getSecurityQuestions();
                
        // getSecurityQuestionTextView supplies the row layout resource; the spinner lists the
        // questions in array order, so the selected item read on click is one of these strings.
        mAdapter = new ArrayAdapter(this,getSecurityQuestionTextView(),mSecurityQuestions);
        mSpinnerQuestions.setAdapter(mAdapter);
        
        mButtonOk.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if(properAnswerField()){
                    String question = (String)mSpinnerQuestions.getSelectedItem();
                    String answer = mTextViewAnswer.getText().toString();
                    //if nextActivity is null, hand off to the app flow or do a login here
                    if(getNextActivity()!=null){
                        Intent intent = new Intent(getApplicationContext(), getNextActivity());
                        intent.putExtra("security-question", question);
                        intent.putExtra("security-answer", answer);
                        startActivityForResult(intent, 1000);
                    }else{
                        // The static flag decides whether the application flow owns the next step;
                        // the message carries this activity in obj so the flow receives the sender
                        // itself.
                        if(BaseApplicationFlowActivity.getSpecialTransitionScreen()){
                            Message m = new Message();
                            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
                            m.obj = BaseSecurityQuestionActivity.this;
                            try {
                                mAppFlowMessenger.send(m);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // Same keys as the intent extras above, so a login started here sends
                            // the pair under matching names.
                            mHeaders.put("security-question", question);
                            mHeaders.put("security-answer", answer);
                            login();
                        }
                    }
                    
                }else
                    Toaster.showToast(BaseSecurityQuestionActivity.this, getSecurityAnswerWarning());
            }
        });
        mButtonBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Simulate a back button to close this activity
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean catchInput = false;
        
        // Only the back key is consumed and returns true; other keys return false without calling
        // super.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            catchInput = true;
            if(mAppFlowMessenger != null){
                Message m = new Message();
                m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
                try {
                    mAppFlowMessenger.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the cancel result is set and the screen closes even when
                    // the send throws.
                    setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
                    finish();
                }
            }else{
                finish();                
            }
        }
        return catchInput;
    }
    
    private boolean properAnswerField(){
        String answer = mTextViewAnswer.getText().toString();
        
        // Passes only when the raw length reaches the minimum and the text is not blank; with a
        // minimum of 4, "abc" fails on length, four spaces fail the trim test, and "ab  " passes.
        return !(answer.length()<getAnswerMinLength() || answer.trim().equals(""));
    }

    protected void login(){
        // Show the ProgressDialog on this thread
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while the task runs.
        dialog.setCancelable(false);
        dialog.setTitle(getProgressTitle());
        dialog.setMessage(getProgressTitle());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.show();
  
        // Start lengthy operation in a background thread
        BaseLoginTask loginTask = getLoginTask(this, dialog);
        // Handler and headers are attached before execute so the task already has them when it
        // starts and can report completion back to mHandler.
        loginTask.setHandler(mHandler);
        loginTask.addAdditionalHeaders(mHeaders);
        loginTask.execute();
    }
}
