/*
 * Runs a screen-by-screen application flow fetched from a configuration module. An AsyncTask
 * downloads the flow behind a progress dialog, then either passes it to a subclass that uses its
 * own XML layout or shows its screens in views built in code. Each screen shows its body text and
 * one or two buttons that carry transitions. A click splits the transition string on underscores
 * into tokens held in static fields shared by every instance: numeric tokens pick a screen or an
 * action, names launch sub-activities for result. Those sub-activities move the token index
 * through a Messenger that wraps mHandler, and a 2000 result from login, email or password jumps
 * to the last token.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratro.android.ama.domain.ApplicationFlow;
import com.renratro.android.ama.domain.ApplicationScreen;
import com.renratro.android.ama.domain.ApplicationTransition;
import com.renratro.android.ama.exception.AppFlowDownloadException;
import com.renratro.android.ama.service.ConfigurationModule;
import com.renratro.android.app.persistent.AppPrefs;
import com.renratro.android.base.BaseResourceBundle;
import com.renratro.android.common.ApplicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Subclasses supply resources, messages and the activity classes behind each named token;
 * getLayout() decides whether the built-in views or the subclass's layout is used.
 */
public abstract class BaseApplicationFlowActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

  private static Logger s_logger = LoggerFactory.getLogger(BaseApplicationFlowActivity.class);
  private static final String TAG = BaseApplicationFlowActivity.class.getSimpleName();
  /**
   * Message.what values handled by mHandler, arriving through the Messenger that
   * startTransitionActivity puts under EXTRA_HANDLER.
   */
  public static final int MESSAGE_TRANSITION_FORWARD = 2001;
  public static final int MESSAGE_TRANSITION_BACKWARD = 2002;

  /**
   * Request codes for startActivityForResult; onActivityResult reacts only to REQUEST_LOGIN,
   * REQUEST_EMAIL and REQUEST_PASSWORD.
   */
  public static final int REQUEST_CHOOSE_PIN = 100;
  public static final int REQUEST_LOGIN = 101;
  public static final int REQUEST_EMAIL = 102;
  public static final int REQUEST_PASSWORD = 103;
  public static final int REQUEST_SECURITY = 104;
  public static final int REQUEST_TANDC = 105;
  public static final int RESULT_SUCCESS = 200;
  /**
   * Checked as the cancel code for REQUEST_EMAIL only; REQUEST_PASSWORD checks
   * Activity.RESULT_CANCELED instead.
   */
  public static final int RESULT_CANCEL = 201;

  /**
   * Screens of the downloaded flow, indexed by mScreenPosition; assigned only on the built-in
   * views path.
   */
  private List<ApplicationScreen> mScreenList;
  /**
   * Tokens of the last clicked transition. Being static, they are shared by all instances and
   * outlive this activity, so onClick clears them before refilling.
   */
  private static final List<String> sTransitions = new ArrayList<String>();
  /**
   * Index into mScreenList of the shown screen; starts at 0, so the first screen appears after
   * download.
   */
  private int mScreenPosition = 0;
  /**
   * Index into sTransitions of the token being processed; moved by mHandler, onClick,
   * resetTransition and processLastTransition.
   */
  private static int sTransitionPosition = 0;
  private TextView mTextView;
  protected RelativeLayout mRootView;
  private ImageView mHeader;
  private ScrollView mScrollView;
  private Button mButtonCenter;
  private Button mButtonLeft;
  private Button mButtonRight;
  private LinearLayout mButtonGroups;
  protected AppPrefs mAppPreferences;
  /**
   * Taken from the "newUser" extra of a successful result (default true) and forwarded to the
   * submit activity.
   */
  private boolean mNewUser = true;
  /**
   * Forwarded as extras to the password activity; subclasses set them.
   */
  protected boolean mUsesEmail = false;
  protected boolean mUsesAccountId = false;

  /**
   * Fixed ids let onClick tell the buttons apart and let the RelativeLayout rules refer to the
   * header and the button group.
   */
  private static final int HEADER_ID = 6000;
  private static final int TEXTVIEW_ID = 6001;
  private static final int BUTTON_CENTER_ID = 6002;
  private static final int BUTTON_LEFT_ID = 6003;
  private static final int BUTTON_RIGHT_ID = 6004;
  private static final int SCROLL_VIEW_ID = 6005;
  private static final int BUTTON_GROUP_ID = 6006;

  /**
   * Result set on this activity by the -5 and -4 tokens.
   */
  public static final int RESULT_CODE_CLOSE = 100;

  public static final String EXTRA_HANDLER = "handler";

  // Used by activities to send messages to the ApplicationFlowActivity
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_TRANSITION_FORWARD:
          // Steps to the next token and runs it with the sender's activity from msg.obj, which
          // must be an Activity. Example: tokens [PASSWORD, SECURITY, -4] at 0; a forward message
          // moves to 1 and launches SECURITY from the password activity.
          ++sTransitionPosition;
          Activity activity = (Activity) msg.obj;
          processTransitionScreen(activity);
          break;

        case MESSAGE_TRANSITION_BACKWARD:
          // Only moves the index back; nothing is shown or launched until the next forward message
          // or click.
          --sTransitionPosition;
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The XML path starts the download at once; mScreenList is never set there, so screen handling
    // relies on appFlowDownloadCompleted.
    if (getLayout() > 0) {
      setContentView(getLayout());
      new ApplicationFlowTask(this).execute();
    } else {
      // No XML layout: build the views in code. The flow is downloaded once the layout is done.
      // Margins need to be adjusted depending on screen density
      prepareViews();
      setContentView(mRootView);
      // The download waits for the first layout pass so the progress dialog is shown over a
      // laid-out window.
      mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    mAppPreferences = new AppPrefs(getApplicationContext());
  }

  @Override
  public void onGlobalLayout() {
    // Removed first, so later layout passes, such as those after manageScreen changes the text,
    // don't start another download.
    mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    new ApplicationFlowTask(this).execute();
  }

  /**
   * The center button and the button group both sit at the bottom with the same margins;
   * manageScreen keeps at most one of them visible.
   */
  protected void prepareViews() {
    // Create the base view
    mRootView = new RelativeLayout(this);
    mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    mRootView.setBackgroundResource(getBackgroundResource());

    // scale is used to properly adjust margins depending on screen density, otherwise we would get margins that are too wide, like
    // 20px on HDPI screens.
    float scale = getResources().getDisplayMetrics().density;

    // Create header
    mHeader = new ImageView(this);
    mHeader.setId(HEADER_ID);
    RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    mHeader.setLayoutParams(headerLayout);

    mHeader.setBackgroundResource(getHeaderImage());
    mRootView.addView(mHeader);

    // Create button groups
    mButtonGroups = new LinearLayout(this);
    mButtonGroups.setId(BUTTON_GROUP_ID);
    mButtonGroups.setVisibility(View.INVISIBLE);

    mButtonGroups.setOrientation(LinearLayout.HORIZONTAL);
    RelativeLayout.LayoutParams buttonGroupsLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    buttonGroupsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    buttonGroupsLayout.setMargins((int) (20 * scale + 0.5f), 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
    mButtonGroups.setLayoutParams(buttonGroupsLayout);
    mButtonGroups.setVisibility(View.INVISIBLE);

    // Create left button
    mButtonLeft = new Button(this);
    mButtonLeft.setId(BUTTON_LEFT_ID);
    mButtonLeft.setBackgroundResource(getButtonBackgroundResource());
    mButtonLeft.setTextColor(getButtonTextColor());
    mButtonLeft.setTextSize(getTextSize());
    LinearLayout.LayoutParams buttonLeftLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Equal weights split the row between the two buttons; their inner 10 dp margins leave a 20 dp
    // gap.
    buttonLeftLayout.weight = 1;
    buttonLeftLayout.setMargins(0, 0, (int) (10 * scale + 0.5f), 0);
    mButtonLeft.setLayoutParams(buttonLeftLayout);
    mButtonGroups.addView(mButtonLeft);

    // Create right button
    mButtonRight = new Button(this);
    mButtonRight.setId(BUTTON_RIGHT_ID);
    mButtonRight.setBackgroundResource(getButtonBackgroundResource());
    mButtonRight.setTextColor(getButtonTextColor());
    mButtonRight.setTextSize(getTextSize());
    LinearLayout.LayoutParams buttonRightLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    buttonRightLayout.weight = 1;
    buttonRightLayout.setMargins((int) (10 * scale + 0.5f), 0, 0, 0);
    mButtonRight.setLayoutParams(buttonRightLayout);
    mButtonGroups.addView(mButtonRight);

    mRootView.addView(mButtonGroups);

    // Create a scrollview to allow scrolling the text if needed
    mScrollView = new ScrollView(this);
    mScrollView.setId(SCROLL_VIEW_ID);
    RelativeLayout.LayoutParams scrollViewLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    // The scroll view is pinned between header and button group; the group is INVISIBLE rather
    // than GONE, so its space stays reserved.
    scrollViewLayout.addRule(RelativeLayout.BELOW, HEADER_ID);
    scrollViewLayout.addRule(RelativeLayout.ABOVE, BUTTON_GROUP_ID);
    mScrollView.setLayoutParams(scrollViewLayout);
    mRootView.addView(mScrollView);

    // Create text view
    mTextView = new TextView(this);
    mTextView.setId(TEXTVIEW_ID);
    LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    mTextView.setLayoutParams(textLayout);

    mTextView.setPadding((int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
    mTextView.setTextSize(getTextSize());
    mTextView.setTextColor(Color.BLACK);
    mTextView.setTypeface(Typeface.SANS_SERIF);
    // Auto-link is applied when setText runs, so each body set by manageScreen gets its links.
    mTextView.setAutoLinkMask(Linkify.ALL);
    mTextView.setVisibility(View.INVISIBLE);
    mScrollView.addView(mTextView);

    // Create center button
    mButtonCenter = new Button(this);
    mButtonCenter.setId(BUTTON_CENTER_ID);
    mButtonCenter.setBackgroundResource(getButtonBackgroundResource());
    mButtonCenter.setTextColor(getButtonTextColor());
    mButtonCenter.setTextSize(getTextSize());
    mButtonCenter.setMinimumWidth((int)(100*scale+0.5f));
    mButtonCenter.setVisibility(View.INVISIBLE);
    RelativeLayout.LayoutParams buttonCenterLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    buttonCenterLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    buttonCenterLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    buttonCenterLayout.setMargins((int) (20 * scale + 0.5f), 0, (int) (20 * scale + 0.5f), (int) (10 * scale + 0.5f));
    mButtonCenter.setLayoutParams(buttonCenterLayout);
    mButtonCenter.setVisibility(View.INVISIBLE);
    mRootView.addView(mButtonCenter);
    // All three buttons share onClick, which reads the transition stored in the clicked button's
    // tag.
    mButtonCenter.setOnClickListener(this);

    // Make sure the button listeners are set
    mButtonLeft.setOnClickListener(this);
    mButtonRight.setOnClickListener(this);
  }

  /**
   * Used as the sp size of the body text and every button; subclasses may override it.
   */
  protected int getTextSize() {
    return 20;
  }

  protected ImageView getHeader() {
    return mHeader;
  }

  protected View getRootView() {
    return mRootView;
  }

  protected abstract int getBackgroundResource();

  protected abstract int getHeaderImage();

  protected abstract int getButtonBackgroundResource();

  protected abstract int getButtonTextColor();

  protected abstract Class<?> getLoginActivityClass();

  protected abstract Class<?> getPasswordActivityClass();

  protected abstract Class<?> getEmailActivityClass();

  protected abstract Class<?> getSubmitActivityClass();

  protected abstract Class<?> getSecurityQuestionActivityClass();

  /**
   * @return the layout resource for the application flow; a value <= 0 makes the views be built in code.
   */
  protected abstract int getLayout();

  protected abstract Class<?> getTandCActivityClass();

  /**
   * Name passed to performAppFlowDownload to choose which flow to fetch.
   */
  protected abstract String getApplicationFlowName();

  protected abstract BaseResourceBundle getSyncResourceBundle();

  /**
   * Progress text shown while the flow downloads; the two methods below supply the failure
   * dialog's text and its button.
   */
  protected abstract String getApplicationFlowDownloadProgressMessage();

  protected abstract String getApplicationFlowDownloadNotFoundMessage();

  protected abstract String getOkButtonString();
  
  /**
   * This method is used to notify subclasses that the application flow has been downloaded successfully.
   * This method is only called if {@link #getLayout()} returns > 0.
   *
   * @param appFlow The completed ApplicationFlow object
   */
  protected void appFlowDownloadCompleted(ApplicationFlow appFlow) {
  }

  /**
   * Requires the views from prepareViews and a non-null mScreenList, so it only works on the
   * built-in views path after the download.
   */
  private void manageScreen() {
    if (mScreenPosition == -2) {
      finish();
    }

    // Get the current screen
    final ApplicationScreen screen = mScreenList.get(mScreenPosition);

    List<ApplicationTransition> transitions = screen.getTransitions();
    String body = screen.getBody();
    // Parsed up front but used only when a tag is found below.
    Spanned bodyTransform = Html.fromHtml(body);

    // Check if there is HTML in the body
    // <[A-Za-z0-9]+> - any word that starts with < &  ends with > & anything with a length of
    // at least 1 character is in between those characters
    Pattern html = Pattern.compile("<[A-Za-z0-9]+>");
    Matcher matcher = html.matcher(body);
    // Set the text for this page as HTML anyway if HTML tags were found
    if (matcher.find()) {
      mTextView.setText(bodyTransform);
    } else {
      // Set the text for this page as plain text
      mTextView.setText(body);
    }
    mTextView.setVisibility(View.VISIBLE);

    // Add the appropriate button options to the screens. Either center or left or right
    int size = transitions.size();
    // One transition goes on the center button, two go left and right in list order, and zero or
    // three-plus leave no button visible.
    if (size == 1) {
      // Center button
      ApplicationTransition appTransition = transitions.get(0);
      mButtonCenter.setText(appTransition.getDescription());
      // The tag carries the transition to onClick.
      mButtonCenter.setTag(appTransition);
      mButtonGroups.setVisibility(View.INVISIBLE);
      mButtonCenter.setVisibility(View.VISIBLE);
    } else if (size == 2) {
      // Left and right buttons
      ApplicationTransition btnLeftTransition = transitions.get(0);
      ApplicationTransition btnRightTransition = transitions.get(1);
      mButtonLeft.setText(btnLeftTransition.getDescription());
      mButtonLeft.setTag(btnLeftTransition);
      mButtonRight.setText(btnRightTransition.getDescription());
      mButtonRight.setTag(btnRightTransition);
      mButtonGroups.setVisibility(View.VISIBLE);
      mButtonCenter.setVisibility(View.INVISIBLE);
    } else {
      // No buttons: the previous screen's transitions must not stay clickable.
      mButtonGroups.setVisibility(View.INVISIBLE);
      mButtonCenter.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * For login, email or password, a 2000 result needs a non-null intent for its "newUser" extra.
   * It marks login complete and jumps to the last token, which then runs. Example: tokens [EMAIL,
   * PASSWORD, -4]; EMAIL returning 2000 runs -4 at once.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    boolean propagateResult = false;
    switch (requestCode) {
      case REQUEST_LOGIN: {
        switch (resultCode) {
          case 2000: {
            mNewUser = intent.getBooleanExtra("newUser", true);
            propagateResult = true;
            mAppPreferences.setLoginComplete(true);
            processLastTransition();
            break;
          }

          default: {
            // Ignore the result code
            break;
          }
        }
        break;
      }

      case REQUEST_EMAIL: {
        switch (resultCode) {
          case 2000: {
            mNewUser = intent.getBooleanExtra("newUser", true);
            propagateResult = true;
            mAppPreferences.setLoginComplete(true);
            processLastTransition();
            break;
          }

          case RESULT_CANCEL: {
            // Returns to the first token and redisplays the current screen so the user can choose
            // again.
            resetTransition();
            break;
          }

          default: {
            // Ignore the result code
            break;
          }
        }
        break;
      }

      case REQUEST_PASSWORD: {
        switch (resultCode) {
          case 2000: {
            mNewUser = intent.getBooleanExtra("newUser", true);
            propagateResult = true;
            mAppPreferences.setLoginComplete(true);
            processLastTransition();
            break;
          }

          case Activity.RESULT_CANCELED: {
            resetTransition();
            break;
          }

          default: {
            // Ignore the result code
            break;
          }
        }
        break;
      }

      default: {
        // Ignore unknown requests
      }
    }

    // Only successful results continue the flow, and they do so from this activity.
    if (propagateResult) {
      processTransitionScreen(this);
    }
  }

  /**
   * Visible buttons always carry a tag from manageScreen; invisible views get no clicks.
   */
  @Override
  public void onClick(View v) {
    ApplicationTransition appTransition = null;

    switch (v.getId()) {
      case BUTTON_CENTER_ID: {
        appTransition = (ApplicationTransition) mButtonCenter.getTag();
        break;
      }
      case BUTTON_LEFT_ID: {
        appTransition = (ApplicationTransition) mButtonLeft.getTag();
        break;
      }
      case BUTTON_RIGHT_ID: {
        appTransition = (ApplicationTransition) mButtonRight.getTag();
        break;
      }
    }

    // Splits on underscores: "EMAIL_PASSWORD_-4" gives [EMAIL, PASSWORD, -4], run from index 0;
    // "3" alone jumps to screen 3.
    String[] transitions = appTransition.getTransition().split("_");
    sTransitions.clear();
    sTransitionPosition = 0;
    for (int i = 0; i < transitions.length; i++) {
      String token = transitions[i];
      sTransitions.add(token);
    }
    processTransitionScreen(this);
  }

  /**
   * Restarts the token list and redraws the current screen; needs the built-in views.
   */
  private void resetTransition() {
    sTransitionPosition = 0;
    refreshScreen();
  }

  /**
   * Only sets the index; the caller runs the token afterwards.
   */
  private void processLastTransition() {
    sTransitionPosition = sTransitions.size() - 1;
  }

  /**
   * sTransitionPosition must index sTransitions. setResult and finish always apply to this flow
   * activity, even when activity is a sub-activity passed in from mHandler.
   */
  private void processTransitionScreen(Activity activity) {
    String nextTransition = sTransitions.get(sTransitionPosition);

    int nextPosition = 0;
    try {
      // Numeric tokens are screen positions or special actions; anything else names an activity
      nextPosition = Integer.parseInt(nextTransition);
      switch (nextPosition) {
        // -5 closes with RESULT_CODE_CLOSE; -4 opens the submit activity and closes with
        // RESULT_CODE_CLOSE; -3 does nothing; -2 opens submit and finishes without a result; -1
        // just finishes.
        case -5: {
          setResult(RESULT_CODE_CLOSE);
          finish();
          break;
        }

        case -4: {

          Intent syncIntent = new Intent(activity, getSubmitActivityClass());
          syncIntent.putExtra("newUser", mNewUser);
          startActivity(syncIntent);
          setResult(RESULT_CODE_CLOSE);
          finish();
          break;
        }

        case -3: {
          break;
        }

        case -2: {
          Intent syncIntent = new Intent(activity, getSubmitActivityClass());
          syncIntent.putExtra("newUser", mNewUser);
          startActivity(syncIntent);
          finish();
          break;
        }

        case -1: {
          finish();
          break;
        }

        default: {
          // Any other number must be a valid index into mScreenList: "0" shows the first screen.
          mScreenPosition = nextPosition;
          refreshScreen();
          break;
        }
      }
    } catch (NumberFormatException nfe) {
      startTransitionActivity(activity, nextTransition);
    }
  }

  private void refreshScreen() {
    manageScreen();
    // Forces a redraw after manageScreen swaps the text and buttons.
    mRootView.invalidate();
  }

  private void startTransitionActivity(Activity activity, String transitionName) {
    Log.d(TAG, "Calling acticity is :" + activity);
    Intent intent = new Intent();
    // Lets the launched activity send MESSAGE_TRANSITION_FORWARD or BACKWARD back to mHandler.
    Messenger messenger = new Messenger(mHandler);
    int request = 0;
    intent.putExtra(EXTRA_HANDLER, messenger);

    if ("PASSWORD".equals(transitionName)) {
      intent.setClass(activity, getPasswordActivityClass());
      intent.putExtra("usesEmail", mUsesEmail);
      intent.putExtra("usesAccountId", mUsesAccountId);

      // look ahead to get the next transition
      String nextTransition = sTransitions.get(sTransitionPosition + 1);
      if ("SECURITY".equals(nextTransition)) {
        intent.putExtra("newUser", true);
      } else {
        intent.putExtra("newUser", false);
      }
      request = REQUEST_PASSWORD;

    } else if ("LOGIN".equals(transitionName)) {
      intent.setClass(activity, getLoginActivityClass());
      request = REQUEST_LOGIN;
    } else if ("EMAIL".equals(transitionName)) {
      intent.setClass(activity, getEmailActivityClass());
      request = REQUEST_EMAIL;
    } else if ("SECURITY".equals(transitionName)) {
      intent.setClass(activity, getSecurityQuestionActivityClass());
      request = REQUEST_SECURITY;
    } else if ("T&C".equals(transitionName)) {
      intent.setClass(activity, getTandCActivityClass());
      request = REQUEST_TANDC;
    }

    // Started from the given activity, so its result goes to that activity; this onActivityResult
    // sees only requests started from here, and it ignores the SECURITY and T&C request codes.
    activity.startActivityForResult(intent, request);
  }

  /**
   * Returns true when the token after the current one is a name rather than an integer. Tokens
   * [PASSWORD, SECURITY, -4] at 0 give true; at 1 give false. An index past the end throws, as
   * that exception is not caught.
   */
  public static boolean getSpecialTransitionScreen() {
    boolean isSpecialScreen = true;
    try {
      Integer.parseInt(sTransitions.get(sTransitionPosition + 1));
      isSpecialScreen = false;
    } catch (NumberFormatException nfe) {
      isSpecialScreen = true;
    }
    return isSpecialScreen;
  }

  /**
   * Downloads the flow off the main thread; the progress dialog and the result handling run on the
   * main thread, with this activity as mContext.
   */
  private class ApplicationFlowTask extends AsyncTask<Void, Object, ApplicationFlow> {
    ProgressDialog mProgressDialog;
    Context mContext;

    public ApplicationFlowTask(Context context) {
      mContext = context;
    }

    protected void onPreExecute() {
      mProgressDialog = ProgressDialog.show(mContext, null, getApplicationFlowDownloadProgressMessage());
    }

    protected ApplicationFlow doInBackground(Void... params) {

      ConfigurationModule configModule = ApplicationManager.getInstance().retrieveModule(ConfigurationModule.class);
      ApplicationFlow appFlow = null;
      try {
        appFlow = configModule.performAppFlowDownload(null, getApplicationFlowName());
      } catch (AppFlowDownloadException e) {
        s_logger.error("Failed to download application flow", e);
      }
      return appFlow;
    }

    protected void onPostExecute(ApplicationFlow result) {

      mProgressDialog.dismiss();
      String errorMessage = null;

      if (result != null) {
        // Check if the download has failed
        AppFlowDownloadException appFlowDownloadException = result.f_exception;
        // A flow can also come back carrying its own failure in f_exception, whose message is
        // shown instead.
        if (appFlowDownloadException != null) {
          errorMessage = appFlowDownloadException.getErrorMessage();
        } else {
          // Successful download - Save the application flow model in the ApplicationManager
          ApplicationManager.getInstance().initializeModule(ApplicationFlow.class, result);

          // Check if the current class uses an XML layout
          if (getLayout() > 0) {
            // This method is also used to initialize the views within the layout
            appFlowDownloadCompleted(result);
          } else {
            // Start the application model with this class
            mScreenList = result.getScreens();
            // Shows screen 0, since mScreenPosition starts at 0.
            manageScreen();
          }
        }
      } else {
        s_logger.fatal("AppFlow is NULL");
        errorMessage = getApplicationFlowDownloadNotFoundMessage();
      }

      // Display an AlertDialog if the application flow could not be downloaded
      if (errorMessage != null) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(errorMessage)
            .setPositiveButton(getOkButtonString(), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                BaseApplicationFlowActivity.this.finish();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                BaseApplicationFlowActivity.this.finish();
              }
            });
        AlertDialog alert = builder.create();
        alert.show();
      }
    }
  }
}
