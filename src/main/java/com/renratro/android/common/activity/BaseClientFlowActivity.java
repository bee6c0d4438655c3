/*
 * Drives one screen of a multi-screen setup flow whose navigation belongs to another component,
 * reached through a Messenger passed in the launching intent. The left and right intent strings
 * each hold a target screen digit followed by a bracketed, comma-separated list of action names.
 * onCreate parses them, and a button click runs those actions in order before posting the target
 * screen back through the messenger. A LOGIN action starts LoginTask, which is handed on through
 * configuration changes by the retained non-configuration instance and ends by storing session
 * data and reporting setup completion. A broadcast receiver closes the screen when the flow
 * signals completion or a global finish.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.renratro.android.ama.exception.LoginException;
import com.renratro.android.ama.service.AccountModule;
import com.renratro.android.ama.service.authentication.LoginResultsWrapper;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.common.ApplicationManager;
import com.renratro.android.widget.Toaster;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This is a base class implementation for client flow activities (i.e:
 * ActivateActivity etc). This base class provides functionality for handling
 * user specific actions and handling of the next and previous screens based on
 * the actions. It also takes care of sending messages back to the app flow
 * messenger.
 * 
 */
public abstract class BaseClientFlowActivity extends Activity implements View.OnClickListener {
    
    private static final Logger s_logger = LoggerFactory.getLogger(BaseClientFlowActivity.class);

    /**
     * Id used by showDialog and onCreateDialog for the progress spinner shown while LoginTask
     * runs.
     */
    private static final int DIALOG_IN_PROGRESS = 1000;

    /**
     * Action names that may appear inside the brackets of a transition string. processAction
     * compares them exactly and case-sensitively, so a space after a comma in the list keeps a
     * name from matching.
     */
    private static final String CLIENT_ACTION_FINISH_SELF = "FINISH_SELF";
    private static final String CLIENT_ACTION_VALIDATE = "VALIDATE";
    private static final String CLIENT_ACTION_LOGIN = "LOGIN";
    private static final String CLIENT_ACTION_COMPLETE = "COMPLETE";
    private static final String CLIENT_ACTION_FINISH_ALL = "FINISH_ALL";

    protected AppPrefs mAppPrefs;
    private BroadcastReceiver mReceiver;
    protected Message mMessage;
    /**
     * Sent as arg1 of the completion message (1 when true). It starts true and LoginTask clears it
     * when the server reports that the account or endpoint already exists.
     */
    protected boolean mNewUser = true;

    protected Messenger mMessenger;

    /**
     * Raw transition strings from the intent extras, for example "3(VALIDATE,LOGIN)". The first
     * character is the target screen and the bracketed part fills the matching action list.
     */
    private String mLeftTransition;
    private String mRightTransition;
    private ArrayList<String> mLeftActions = new ArrayList<String>();
    private ArrayList<String> mRightActions = new ArrayList<String>();
    /**
     * Non-null only while a login is in flight. onRetainNonConfigurationInstance hands it to the
     * recreated activity, and onPostExecute resets it to null.
     */
    private LoginTask mLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform only accepts window features before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        Intent intent = getIntent();
        if (intent != null) {
            // Every message this screen posts goes through mMessenger, so the launching intent
            // must carry the messenger extra.
            mMessenger = intent.getParcelableExtra("messenger");
            mLeftTransition = intent.getStringExtra("left");
            mRightTransition = intent.getStringExtra("right");
        }

        mAppPrefs = new AppPrefs(this);
        // define our receiver to handle end of setup process
        mReceiver = new FinishActivityReceiver();

        // Both actions reach FinishActivityReceiver, which finishes this screen. onDestroy undoes
        // the registration.
        IntentFilter intentFilter = new IntentFilter("com.renratro.android.intent.setup.complete");
        intentFilter.addAction("com.renratro.android.intent.finish.all.activity");
        registerReceiver(mReceiver, intentFilter);
        
        // Action lists are parsed only for buttons the subclass supplies. A null button leaves its
        // list empty and gets no listener.
        if (getLeftButton() != null) {
            extractActions(mLeftTransition, mLeftActions);
            getLeftButton().setOnClickListener(this);
        }

        if (getRightButton() != null) {
            extractActions(mRightTransition, mRightActions);
            getRightButton().setOnClickListener(this);
        }

        // Check to see if a login task is currently running. We do this by reusing
        // the non-config instance data.
        mLoginTask = (LoginTask) getLastNonConfigurationInstance();

        // A retained task means the previous instance was destroyed mid-login, for example on
        // rotation. Pointing the task at this instance lets onPostExecute update the live screen,
        // and the spinner is shown again because the old dialog went away with the old window.
        if (mLoginTask != null) {
            mLoginTask.mActivity = this;
            showDialog(DIALOG_IN_PROGRESS);
        }

        // Runs last so subclasses can relabel views of the layout that has already been inflated.
        customizeUI();
    }

    /**
     * Allow client to customize any necessary labels on the UI. 
     */
    protected void customizeUI() {
    	
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns null when no login is running, so the next onCreate finds nothing to resume.
        return mLoginTask;
    }    

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Override this method to use the proper layout for a particular screen.
     */
    protected abstract int getLayout();

    /**
     * Override this method to return the button that needs to support
     * processing the left button action.
     */
    protected abstract Button getLeftButton();

    /**
     * Override this method to return the button that needs to support
     * processing the right button action.
     */
    protected abstract Button getRightButton();

    /**
     * Override this method to define the id of the layout that contains the
     * button to be used for processing the left button action.
     */
    protected abstract int getLeftButtonId();

    /**
     * Override this method to define the id of the layout that contains the
     * button to be used for processing the right button action.
     */
    protected abstract int getRightButtonId();

    protected abstract String getProgressMessage();

    /**
     * Puts up a spinner indicating that we're talking to the servers
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_IN_PROGRESS:
            // The dialog is not cancelable, so the user cannot dismiss it while the login runs.
            // onPostExecute dismisses it by id. Any other id returns null.
            ProgressDialog pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage(getProgressMessage());
            dialog = pd;
            break;
        }
        return dialog;
    }

    /*
     * Check if the form has been filled out correctly.
     */
    protected abstract boolean formValidated();

    /**
     * Override this method to make specific changes to system properties before
     * the setup completion is reported.
     */
    protected void setupProperties() {
    	
    }

    /**
     * Override this method to clear any fields.
     */
    protected void clearFields() {
    	
    }
    
    /**
     * Override this to react to the login results. 
     */
    protected void notifyLoginComplete(LoginResultsWrapper loginResults) {
    	// Called from doInBackground, so overrides run on the background thread and must not touch
    	// views.
    	s_logger.debug("Login Complete: " + loginResults);
    }

    protected void forwardButtonClicked() {
        // Unlike backwardButtonClicked, the forward message is only sent when the form validates.
        if (formValidated()) {
            // post a forward move message back to the
            // app flow messenger
            mMessage = new Message();
            mMessage.what = 2001;
            try {
                mMessenger.send(mMessage);
            } catch (RemoteException e) {
                s_logger.error("Problem sending message back to the app flow activity", e);
            }
        }
    }

    protected void backwardButtonClicked() {
        mMessage = new Message();
        mMessage.what = 2002;
        try {
            mMessenger.send(mMessage);
        } catch (RemoteException e) {
            s_logger.error("Problem sending message back to the app flow activity", e);
        }
    }

    /**
     * Fills actionList from the text between the first "(" and the last ")" of transition, so
     * "3(VALIDATE,LOGIN)" yields VALIDATE and then LOGIN. A null transition, or one missing either
     * bracket, leaves the list empty and only logs.
     */
    private void extractActions(String transition, ArrayList<String> actionList) {
        String actions = null;

        int bracketPos = -1;
        int endBracketPos = -1;

        if (transition != null) {
            bracketPos = transition.indexOf("(");
            endBracketPos = transition.lastIndexOf(")");
        }

        if (bracketPos > -1 && endBracketPos > -1) {
            actions = transition.substring(bracketPos + 1, endBracketPos);
            if (actions != null) {
                // An empty pair of brackets still yields one empty name, and processAction treats
                // that as an unknown action.
                String[] actionNames = actions.split(",");
                int size = actionNames.length;
                for (int i = 0; i < size; i++)
                    actionList.add(actionNames[i]);
            }
        } else {
            s_logger.info("There was no actions that need be performed for this screen");
        }
    }

    /**
     * Returns true only for FINISH_SELF and for VALIDATE on a valid form. LOGIN always returns
     * false because LoginTask reports completion later. COMPLETE, FINISH_ALL and unknown names
     * also return false. Each false ends the action loop in onClick before any transition is
     * posted.
     */
    private boolean processAction(String action) {
        // returns whether processing of the remaining actions should continue
        boolean result = false;
        if (action.equals(CLIENT_ACTION_FINISH_SELF)) {
            // finish() only schedules teardown, so the loop carries on and the transition message
            // is still sent.
            finish();
            result = true;
        } else if (action.equals(CLIENT_ACTION_VALIDATE)) {
            result = formValidated();
        } else if (action.equals(CLIENT_ACTION_LOGIN)) { // Making the login (authentication call) asynchronous
            result=login();
        } else if (action.equals(CLIENT_ACTION_COMPLETE)) {
            setupComplete();
        } else if (action.equals(CLIENT_ACTION_FINISH_ALL)) {
            // Every flow activity registered for this action receives it and finishes, this one
            // included.
            sendBroadcast(new Intent("com.renratro.android.intent.finish.all.activity"));
            finish();
        }

        return result;
    }

    /**
     * Lets subclasses write properties through setupProperties before the completion message is
     * posted. Its arg1 is 1 for a new user and 0 otherwise.
     */
    protected void setupComplete() {
        setupProperties();
        // post message back to the app flow messenger
        mMessage = new Message();
        mMessage.what = 2004;
        mMessage.arg1 = mNewUser ? 1 : 0;
        try {
            mMessenger.send(mMessage);
        } catch (RemoteException e) {
            s_logger.error("Problem sending message back to the app flow activity", e);
        }
    }

    /**
     * Execute the login process including application specific pre-login setup.
     */    
    protected boolean login() {
        // An invalid form starts nothing. The return is false either way, so the click's action
        // loop always stops here.
        if (formValidated()) {        
            mLoginTask = new LoginTask();
            mLoginTask.execute();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back is consumed and turned into the backward message, leaving the flow component to
        // choose the next screen. Other keys return false and are not handled here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mMessage = new Message();
            mMessage.what = 2002;
            try {
                mMessenger.send(mMessage);
            } catch (RemoteException e) {
                s_logger.error("Problem sending message back to the app flow activity", e);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        ArrayList<String> actions = null;
        // The default "*" remains when the clicked view matches neither id. It fails parseInt, so
        // no transition is posted.
        String next = "*";
        int id = view.getId();
        if (getLeftButtonId() == id) {
            actions = mLeftActions;
            // Only the first character is taken as the screen number, so targets are limited to a
            // single digit from 0 to 9.
            next = mLeftTransition.substring(0, 1);
        } else if (getRightButtonId() == id) {
            // Dismisses the soft keyboard before the right-hand actions run.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(findViewById(id).getWindowToken(), 0);
            actions = mRightActions;
            next = mRightTransition.substring(0, 1);
        }

        if (actions != null) {
            int actionsSize = actions.size();
            // Actions run in list order, and the first false result abandons the click. A failed
            // VALIDATE therefore stops both the later actions and the transition.
            for (int i = 0; i < actionsSize; i++) {
                String action = actions.get(i);
                if (!processAction(action))
                    return;
            }
        }

        // process the next transition
        try {
            // A first character that is not a digit, as with "*", lands in the
            // NumberFormatException handler and is only logged.
            int nextScreen = Integer.parseInt(next);
            // post forward move message back to the
            // app flow messenger, it will handle the
            // transition
            mMessage = new Message();
            // arg1 carries the parsed screen number, for example 3 for "3(VALIDATE)".
            mMessage.what = 2003;
            mMessage.arg1 = nextScreen;
            try {
                mMessenger.send(mMessage);
            } catch (RemoteException e) {
                s_logger.error("Problem sending message back to the app flow activity", e);
            }
        } catch (NumberFormatException nfe) {
            s_logger.error(nfe.getMessage(), nfe);
        }
    }

    /**
     * Asynchronous login handler.  Actually performs the authentication and 
     * handles the user interface.
     */
    private class LoginTask extends AsyncTask<Void, Void, LoginResultsWrapper> {
        // The activity shown now; a configuration change hands the task to the new one.
        private BaseClientFlowActivity mActivity = BaseClientFlowActivity.this;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread of the activity that started the task, before doInBackground.
            showDialog(DIALOG_IN_PROGRESS);
        }
        
        @Override
        protected LoginResultsWrapper doInBackground(Void... params) {
            // Runs off the UI thread. The account module's performLogin authenticates using the
            // flow's optional parameters.
            AccountModule accountModule = ApplicationManager.getInstance().retrieveModule(
                    AccountModule.class);

            LoginResultsWrapper loginResultsWrapper = new LoginResultsWrapper();
            
            try {
                loginResultsWrapper.loginResults = accountModule.performLogin(true, MyApplicationFlowActivity.getAllOptionalParameters());
            } catch (LoginException e) {
                s_logger.error("Failed to login", e);
                loginResultsWrapper.errorMessage = e.getMessage();
            }
            
            notifyLoginComplete(loginResultsWrapper);
            
            return loginResultsWrapper;
        }
        
        protected void onPostExecute(final LoginResultsWrapper loginResultWrapper) {
            // Everything below goes through mActivity rather than the outer instance. After a
            // rotation, the current screen's dialog, prefs and flag are the ones updated.
            mActivity.dismissDialog(DIALOG_IN_PROGRESS);
            

            if (loginResultWrapper.loginResults != null) {
                if (loginResultWrapper.loginResults.authenticated) {
                    // A null subscription level keeps the stored one, while the session id is
                    // always overwritten.
                    if(loginResultWrapper.loginResults.subscriptionLevel != null) {
                        mActivity.mAppPrefs.setSubLevel(loginResultWrapper.loginResults.subscriptionLevel);
                    }

                    mActivity.mAppPrefs.setSessionId(loginResultWrapper.loginResults.securitySessionId);

                    // If there's already a cloud contacts back up for this new user, flag this device for restore
                    if (loginResultWrapper.loginResults.accountAlreadyExists
                            || loginResultWrapper.loginResults.endpointAlreadyExists) {
                        mActivity.mAppPrefs.setCloudContactsRestoreInstruction(true);
                        mActivity.mNewUser = false;
                    }
                    mActivity.setupComplete();
                } else {
                    // An unauthenticated result with no error message ends with only this log, and
                    // the dialog is already gone.
                    s_logger.info("Request not authenticated");
                }
            }
            
            // Checked separately from the block above. On a failed login the message is toasted
            // and subclasses may clear their fields.
            if(loginResultWrapper.errorMessage != null) {
                Toaster.showToast(mActivity.getApplicationContext(), loginResultWrapper.errorMessage);
                mActivity.clearFields();
            }
            
            // Clearing the reference means a later rotation retains nothing and does not show the
            // spinner again.
            mActivity.mLoginTask = null;
        }

    };

    /**
     * Finishes this activity for any broadcast that reaches it. The filter registered in onCreate
     * limits these to the setup-complete and finish-all actions.
     */
    private class FinishActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renratro.android.intent.finish.all.activity".equals(action)) {
            } else if ("com.renratro.android.intent.setup.complete".equals(action)) {
            }

            // Close this activity whether the setup is complete or it's a final activity
            finish();
        }
    }
}
