/*
 * Runs the app's entry flow: a splash screen, two intro screens, sign-in or sign-up forms, a
 * welcome "last step" screen, an update check, and finally the tab activity. Work starts in
 * realStart, which waits until both the splash has ended (by touch or timer) and the service has
 * connected. Sign-in and sign-up calls run on background threads and report back to Handlers,
 * which swap views and dialogs. The welcome step, the setup broadcast receiver and the sign-in
 * callback all post to LastStepHandler, which either checks for updates or shows an alert.
 * mCurrentViewId and mCurrentView record the screen on show, and mCurrentViewId survives
 * recreation through the saved instance state.
 */
package com.elrador.droid.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.DebugSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.DialogManager.DialogType;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.utils.DeviceUtils;

public class ZumoMainActivity extends ZumoActivity {

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentViewId so a recreated activity
     * reopens the same screen.
     */
    private static final String INSTANCE_STATE_CURRENT_VIEW_ID_KEY = "com.elrador.droid.ZumoMainActivity.currentViewId";

    private static final String TAG = ZumoMainActivity.class.getSimpleName();

    /**
     * View ids and sign-in/up message codes share values such as 1 and 2, but they go to different
     * switches and handlers, so the overlap does not clash.
     */
    private static final int INTRO_SCREEN_1_ID = 1;

    private static final int INTRO_SCREEN_2_ID = 2;

    /**
     * Message.what codes: SignInThreader and SignUpThreader set them, and only SignInHandler or
     * SignUpHandler reads them.
     */
    private static final int SIGN_IN_SUCCESS = 1;

    private static final int SIGN_IN_FAILURE = 2;

    private static final int SIGN_IN_OFFLINE = 3;

    private static final int SIGN_UP_SUCCESS = 4;

    private static final int SIGN_UP_FAILURE = 5;

    private static final int SIGN_UP_OFFLINE = 6;

    /**
     * Splash delay in milliseconds, passed to postDelayed.
     */
    private static final int SPLASH_TIME = 2500;

    /**
     * View ids read by setContentViewId; any id not listed in its switch, including 0 and 3, falls
     * to the first intro screen.
     */
    private static final int WELCOME_VIEW_ID = 6;

    private static final int SIGN_IN_VIEW_ID = 4;

    private static final int SIGN_UP_VIEW_ID = 5;

    private LayoutInflater mLayoutInflater;

    /**
     * The view on screen now; editor and click listeners look up fields through it rather than
     * through the view they were built with.
     */
    View mCurrentView;

    /**
     * Id of the screen on show; it gates the listeners, the back key and the options menu, and is
     * saved across recreation.
     */
    private int mCurrentViewId;

    private SignInHandler mSignInHandler;

    private SignUpHandler mSignUpHandler;

    /**
     * Built with the activity, so its messages are handled on the thread that constructs the
     * activity, whichever thread sends them.
     */
    private LastStepHandler mLastStepHandler = new LastStepHandler();

    /**
     * Registered only between onResume and onPause, so a setup-complete broadcast counts only
     * while the activity is in front.
     */
    private BroadcastReceiver setupReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before posting so LastStepHandler goes on to checkForUpdates and not to the
            // "last step" alert.
            hasSeenServer = true;
            mLastStepHandler.sendMessage(new Message());
        }
    };

    /**
     * True once the setup broadcast arrives or the service reports the user as set up;
     * LastStepHandler and the welcome button branch on it.
     */
    private boolean hasSeenServer = false;

    /**
     * realStart goes past its gate only when both hasSplashFinished and hasZumoServiceConnected
     * are true.
     */
    private boolean hasSplashFinished = false;

    private boolean hasZumoServiceConnected = false;

    private Handler mSplashTimerHandler = new Handler();

    /**
     * Guards startTabActivity so the tab activity is launched once, even when several paths reach
     * it.
     */
    private boolean hasStartedTabActivity = false;

    /**
     * True while the indeterminate progress dialog is showing, so dismissProgress acts only when
     * there is something to close.
     */
    private boolean showingProgress = false;

    /**
     * Closes any progress dialog first so only one is open, then shows a new one with the given
     * message; the lock is shared with dismissProgress so the flag and dialog stay in step.
     */
    private synchronized void showProgress(int messageId) {
        dismissProgress();
        DialogManager.setMessage(this, messageId);
        DialogManager.showDialog(this, DialogType.INDETERMINATE_PROGRESS);
        showingProgress = true;
    }

    private synchronized void dismissProgress() {
        if (showingProgress) {
            DialogManager.dismissDialog(this, DialogType.INDETERMINATE_PROGRESS);
            showingProgress = false;
        }
    }

    /**
     * Restores the saved screen id, then either shows the splash (first intro screen) or skips it
     * when a later screen was restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set on the application context before super.onCreate runs.
        getApplicationContext().setTheme(R.style.ZumoTheme);
        super.onCreate(savedInstanceState);
        synchronized(this) {
            hasStartedTabActivity = false;
        }
        // Window features must be requested before any content view is set, so this comes before
        // the splash setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        restoreSavedInstanceState(savedInstanceState);

        // Log global memory / storage
        ZumoDroid.logStorageUsageStats();
        ZumoDroid.logMemoryUsageStats();

        // Settings are set up before the application instance is queried below.
        InitializationManager.initializeSettings(this);

        Context appContext = ZumoDroid.getInstance();
        // Only the standalone application type starts listening to sign-in status here.
        if (appContext instanceof ZumoDroidStandalone)
            ((ZumoDroidStandalone)appContext).startListeningToSigninStatus();

        Window mainWindow = this.getWindow();
        mainWindow.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.zumo_title_bar);

        // Inflate and display the layout
        mLayoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Reset on every create so a recreated activity waits again for both the splash and the
        // service before realStart proceeds.
        hasSeenServer = false;
        hasSplashFinished = false;
        hasZumoServiceConnected = false;
        mSplashTimerHandler = new Handler();

        // Saved id 1 or lower gets the splash. Example: after a rotation on the sign-in form the
        // saved id is 4, so no splash shows and realStart reopens view 4 once the service
        // connects.
        if (mCurrentViewId <= INTRO_SCREEN_1_ID) {
            View splashView = mLayoutInflater.inflate(R.layout.splash_view, null);
            OnTouchListener touchListener = new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch and timer both check and set hasSplashFinished, so realStart is tried
                    // at most once from the splash, whichever comes first.
                    if (! hasSplashFinished) {
                        hasSplashFinished = true;
                        realStart();
                    }
                    // Consume this event to prevent it from being passed through to other
                    // Views
                    return true;
                }

            };
            splashView.setOnTouchListener(touchListener);
            mSplashTimerHandler.postDelayed(new Runnable() {
                public void run() {
                    if (! hasSplashFinished) {
                        hasSplashFinished = true;
                        realStart();
                    }
                }
            }, SPLASH_TIME);
            setContentView(splashView);
        } else {
            // No splash to wait for; only the service connection still holds back realStart.
            hasSplashFinished = true;
        }
    }

    /**
     * Asks the service to refresh its connections unless the activity is already finishing; a
     * RemoteException is dropped and start-up goes on.
     */
    @Override
    protected void onZumoCreate() {
        // Ask the service to refresh its connections
        if (!isFinishing()) {
            try {
                getZumoService().refreshConnections();
            } catch (RemoteException e) {
                // The service may have died; continue onwards here
            }
        }
    }

    /**
     * Marks the service connected and tries to start; if the splash is still running, realStart
     * returns and the splash end calls it later.
     */
    @Override
    protected void onZumoStart() {
        hasZumoServiceConnected = true;
        realStart();
    }

    /**
     * Picks the first real screen once both gates are open: set-up users go straight to the update
     * check, signed-in users who are not set up see the welcome step, and others see the saved
     * intro screen.
     */
    private void realStart() {
        synchronized(this) {
            // Only proceed once both the splash screen and the service connection are done
            if (!hasSplashFinished || !hasZumoServiceConnected)
                return;

            // Cancels the pending splash timer when a touch or the service connection got here
            // first.
            if (mSplashTimerHandler != null)
                mSplashTimerHandler.removeCallbacksAndMessages(null);
        }

        // An unsupported device gets a blocking alert from checkIfSupportedDevice, and nothing
        // else is shown.
        if (!isFinishing() && checkIfSupportedDevice()) {
            try {
                if (getZumoService().isUserSetup())
                    checkForUpdates();
                else if (getZumoService().isAuthenticated()) {
                    // Welcome view only; no sign-in or sign-up handlers are created on this path.
                    mCurrentViewId = WELCOME_VIEW_ID;
                    setContentViewId(mCurrentViewId);

                    // Log memory usage stats for the main activity.
                    // A mobile device usually is low on memory so monitor it closely.
                    android.util.Log.i(TAG, "allocated size  = " + android.os.Debug.getNativeHeapAllocatedSize());
                    android.util.Log.i(TAG, "free size       = " + android.os.Debug.getNativeHeapFreeSize());
                    android.util.Log.i(TAG, "heap size       = " + android.os.Debug.getNativeHeapSize());
                } else {
                    setContentViewId(mCurrentViewId);
                    // The handlers are created here, on the thread running realStart, before any
                    // sign-in or sign-up button can start a thread that posts to them.
                    mSignInHandler = new SignInHandler();
                    mSignUpHandler = new SignUpHandler();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error checking authenication status", e);
                // If the service cannot be asked, it falls back to the signed-out flow, as if the
                // user were not signed in.
                setContentViewId(mCurrentViewId);
                mSignInHandler = new SignInHandler();
                mSignUpHandler = new SignUpHandler();
            }
        }
    }

    /**
     * Inflates the screen for viewId, sets orientation, shows it and records it in mCurrentView
     * and mCurrentViewId. It returns the new view so callers can find its fields at once.
     */
    private View setContentViewId(int viewId) {
        View v;

        switch (viewId) {
            case WELCOME_VIEW_ID:
                // Intro and welcome screens are locked to portrait; the sign-in and sign-up forms
                // follow the sensor and may turn to landscape.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getWelcomeView();
                break;

            case INTRO_SCREEN_2_ID:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getIntroScreen2();
                break;

            case SIGN_IN_VIEW_ID:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                v = getSignInView();
                break;

            case SIGN_UP_VIEW_ID:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                v = getSignUpView();
                break;

            // Covers INTRO_SCREEN_1_ID and any other id.
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getIntroScreen1();
                break;
        }

        // mCurrentView and mCurrentViewId are updated after setContentView, so listeners of the
        // new view see the new id.
        setContentView(v);
        mCurrentView = v;
        mCurrentViewId = viewId;
        return v;
    }

    /**
     * Builds the first intro screen; its next button moves to the second intro screen.
     */
    private View getIntroScreen1() {
        View introScreen1 = mLayoutInflater.inflate(R.layout.intro_screen_1_view, null);
        Button introScreen1NextButton =
                (Button) introScreen1.findViewById(R.id.intro_screen_next_button);

        introScreen1NextButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(INTRO_SCREEN_2_ID);
                mCurrentViewId = INTRO_SCREEN_2_ID;
            }
        });

        return introScreen1;
    }

    /**
     * Builds the second intro screen with buttons that open the sign-in or sign-up form, focus its
     * first field and show the soft keyboard.
     */
    private View getIntroScreen2() {
        View introScreen2 = mLayoutInflater.inflate(R.layout.intro_screen_2_view, null);

        Button signInButton = (Button) introScreen2.findViewById(R.id.intro_signin_button);
        Button signUpButton = (Button) introScreen2.findViewById(R.id.intro_signup_button);

        signInButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Chained on the returned view because the email field exists only once the
                // sign-in form is inflated.
                View emailView = setContentViewId(SIGN_IN_VIEW_ID).findViewById(R.id.signin_email_edit);
                emailView.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailView, 0);
            }
        });

        signUpButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                View nameView = setContentViewId(SIGN_UP_VIEW_ID).findViewById(R.id.signup_name_edit);
                nameView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameView, 0);
            }
        });

        return introScreen2;
    }

    /**
     * Builds the sign-in form: tapping the background hides the keyboard, enter on email moves to
     * password, confirm signs in off the UI thread, and forgot opens a web page.
     */
    private View getSignInView() {
        View signInView = mLayoutInflater.inflate(R.layout.intro_signin_view, null);

        EditText signInEmailEdit = (EditText) signInView.findViewById(R.id.signin_email_edit);
        Button signInConfirmButton = (Button) signInView.findViewById(R.id.signin_confirm_button);
        Button signInForgotButton = (Button) signInView.findViewById(R.id.signin_forgot_button);

        signInView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Since this view may be in landscape mode, we have to make the "enter" button
        // on the keyboard do something other than trying to type a newline
        // character. Therefore, the "enter" should instead behave as a 'next'
        // button, and advance the user to each successive field, accordingly.

        TextView.OnEditorActionListener emailEditListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null KeyEvent; only real key events move focus,
                // and only while the sign-in form is on screen.
                if (event != null && mCurrentViewId == SIGN_IN_VIEW_ID) {
                    return mCurrentView.findViewById(R.id.signin_password_edit).requestFocus();
                }

                return false;
            }
        };

        signInEmailEdit.setOnEditorActionListener(emailEditListener);

        // Set the OnClickListener for the Confirm Button
        View.OnClickListener confirmButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {

                if (mCurrentViewId == SIGN_IN_VIEW_ID) {
                    EditText signInEmailEdit =  (EditText) mCurrentView.findViewById(R.id.signin_email_edit);
                    EditText signInPasswordEdit =  (EditText) mCurrentView.findViewById(R.id.signin_password_edit);

                    String email = signInEmailEdit.getText().toString();
                    String passwd = signInPasswordEdit.getText().toString();
                    showProgress(R.string.dialog_intro_signin_message);
                    new Thread(new SignInThreader(email, passwd)).start();
                }
            }
        };

        signInConfirmButton.setOnClickListener(confirmButtonClickListener);

        View.OnClickListener forgotButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mCurrentViewId == SIGN_IN_VIEW_ID) {
                    // Opens the forgot-password page on the brand's domain in whatever app handles
                    // the view intent.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://" + BrandSettings.getDomain() + "/user/forgot_password"));
                    startActivity(i);
                }
            }
        };
        signInForgotButton.setOnClickListener(forgotButtonClickListener);

        return signInView;
    }

    /**
     * Builds the sign-up form with a banner carrying the app name; enter moves name to email to
     * password to the re-entry field, and confirm signs up on a background thread.
     */
    private View getSignUpView() {
        View signUpView = mLayoutInflater.inflate(R.layout.intro_signup_view, null);

        EditText signUpNameEdit = (EditText) signUpView.findViewById(R.id.signup_name_edit);
        EditText signUpEmailEdit = (EditText) signUpView.findViewById(R.id.signup_email_edit);
        EditText signUpPasswordEdit = (EditText) signUpView.findViewById(R.id.signup_password_edit);
        Button signUpConfirmButton = (Button) signUpView.findViewById(R.id.signup_confirm_button);

        TextView banner = (TextView) signUpView.findViewById(R.id.signup_header_text);
        // The banner string takes the app name as its format argument.
        banner.setText(getResources().getString(R.string.intro_signup_banner,
                ZumoDroid.getInstance().getAppName()));

        signUpView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // Since this view may be in landscape mode, we have to make the "enter" button
        // on the keyboard do something other than trying to type a newline
        // character. Therefore, the "enter" should instead behave as a 'next'
        // button, and advance the user to each successive field, accordingly.

        TextView.OnEditorActionListener nameEditListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same null-event and current-screen checks as the sign-in form, so a stale
                // listener does nothing.
                if (event != null && mCurrentViewId == SIGN_UP_VIEW_ID) {
                    return mCurrentView.findViewById(R.id.signup_email_edit).requestFocus();
                }

                return false;
            }
        };

        signUpNameEdit.setOnEditorActionListener(nameEditListener);

        TextView.OnEditorActionListener emailEditListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && mCurrentViewId == SIGN_UP_VIEW_ID) {
                    return mCurrentView.findViewById(R.id.signup_password_edit).requestFocus();
                }

                return false;
            }
        };

        signUpEmailEdit.setOnEditorActionListener(emailEditListener);

        TextView.OnEditorActionListener passwordEditListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && mCurrentViewId == SIGN_UP_VIEW_ID) {
                    return mCurrentView.findViewById(R.id.signup_reenter_password_edit).requestFocus();
                }

                return false;
            }
        };

        signUpPasswordEdit.setOnEditorActionListener(passwordEditListener);


        // Set the OnClickListener for the Confirm Button
        View.OnClickListener confirmButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mCurrentViewId == SIGN_UP_VIEW_ID) {
                    EditText signUpNameEdit =  (EditText) mCurrentView.findViewById(R.id.signup_name_edit);
                    EditText signUpEmailEdit =  (EditText) mCurrentView.findViewById(R.id.signup_email_edit);
                    EditText signUpPasswordEdit =  (EditText) mCurrentView.findViewById(R.id.signup_password_edit);
                    EditText signUpReenterPasswordEdit =  (EditText) mCurrentView.findViewById(R.id.signup_reenter_password_edit);

                    String name = signUpNameEdit.getText().toString();
                    String email = signUpEmailEdit.getText().toString();
                    String passwd = signUpPasswordEdit.getText().toString();
                    String confirmPasswd = signUpReenterPasswordEdit.getText().toString();

                    showProgress(R.string.dialog_intro_signup_message);
                    new Thread(new SignUpThreader(name, email, passwd, confirmPasswd)).start();
                }
            }
        };

        signUpConfirmButton.setOnClickListener(confirmButtonClickListener);

        return signUpView;
    }

    /**
     * Builds the welcome "last step" screen; its button either goes to the update check or asks
     * the service to refresh the super root and reports to LastStepHandler.
     */
    private View getWelcomeView() {
        View welcomeView = mLayoutInflater.inflate(R.layout.intro_welcome_view, null);
        Button lastStepButton = (Button) welcomeView.findViewById(R.id.intro_screen_next_button);

        TextView body = (TextView) welcomeView.findViewById(R.id.intro_last_step_body_text);
        // The body text is formatted with the app name and the brand domain.
        body.setText(getResources().getString(R.string.intro_last_step_body,
                ZumoDroid.getInstance().getAppName(), BrandSettings.getDomain()));

        lastStepButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Already seen: either the setup broadcast arrived or the user was found set up
                // earlier.
                if (hasSeenServer)
                    checkForUpdates();
                else {
                    showProgress(R.string.dialog_checking);
                    try {
                        // Every path through this callback posts to LastStepHandler so the
                        // progress dialog is dismissed; only the success-and-set-up path flips
                        // hasSeenServer first.
                        final IZumoServiceCallback callback = new IZumoServiceCallback.Stub() {
                            @Override
                            public void onTaskWasCancelled() {
                                // Treat a cancelled task as an unsuccessful one
                                onTaskDidFinish(false);
                            }

                            @Override
                            public void onTaskDidFinish(boolean success) {
                                final Message message = new Message();
                                if (!success)
                                    mLastStepHandler.sendMessage(message);
                                else {
                                    // Check if the user is set up, and if so, then we can proceed directly
                                    // forward. If not, we are stuck waiting for the initial download, so show
                                    // the dialog and wait for the setup broadcast
                                    try {
                                        // Success alone is not enough: hasSeenServer is set only
                                        // when the service also reports the user as set up;
                                        // otherwise the handler shows the "last step" alert.
                                        if (getZumoService().isUserSetup()) {
                                            hasSeenServer = true;
                                            mLastStepHandler.sendMessage(message);
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Error checking server count.", e);
                                    }

                                    mLastStepHandler.sendMessage(message);
                                }
                            }
                        };
                        // When the service reports it will not update, the code does not wait on
                        // the callback; it retries once after 2500 ms.
                        boolean willUpdate = getZumoService().updateFileIfNecessary(getZumoService().getSuperRoot(), callback);
                        if (!willUpdate) {
                            mLastStepHandler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                boolean willUpdate = getZumoService().updateFileIfNecessary(getZumoService().getSuperRoot(), callback);
                                                // A second refusal posts straight to LastStepHandler
                                                // so the progress dialog still closes.
                                                if (!willUpdate)
                                                    mLastStepHandler.sendMessage(new Message());
                                            } catch (Exception e) {
                                                Log.e(TAG, "Error trying to update super root", e);
                                                mLastStepHandler.sendMessage(new Message());
                                            }
                                        }
                                    }, 2500);
                        }
                    } catch (Exception e) {
                        // Any failure also posts to LastStepHandler, so the progress dialog is
                        // dismissed and the alert or update check still runs.
                        Log.e(TAG, "Error trying to update super root", e);
                        mLastStepHandler.sendMessage(new Message());
                    }
                }
            }
        });

        return welcomeView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so the view id travels with the framework's own state.
        savedInstanceState.putInt(INSTANCE_STATE_CURRENT_VIEW_ID_KEY, mCurrentViewId);
    }

    /**
     * Bundle.getInt returns 0 when the key is missing, and 0 is mapped to INTRO_SCREEN_1_ID.
     * Example: no bundle or no key gives 1, which brings the splash back in onCreate.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentViewId = savedInstanceState.getInt(INSTANCE_STATE_CURRENT_VIEW_ID_KEY);
            if (mCurrentViewId == 0) // screen should never have this value, overwrite with default
                mCurrentViewId = INTRO_SCREEN_1_ID;
        } else {
            mCurrentViewId = INTRO_SCREEN_1_ID;
        }
    }

    /**
     * DialogManager builds and prepares every managed dialog that showDialog asks for.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogManager.createDialog(this, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    /**
     * A single logout item; onPrepareOptionsMenu decides whether it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, 0, 0, getResources().getString(R.string.logout)).setIcon(R.drawable.menu_exit);
        return true;
    }

    /**
     * Any item asks for confirmation. On confirm it signs out and finishes; if sign-out throws, it
     * only logs and the activity stays.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        DialogManager.setTitle(this, R.string.dialog_change_user_title);
        DialogManager.setMessage(this, R.string.dialog_change_user_message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    getZumoService().signout();
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "Could not log out of ZumoService", e);
                }
            }
        };
        DialogManager.setQueryClickListener(listener);
        DialogManager.showDialog(this, DialogType.QUERY);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, so logout is offered only on the welcome screen.
        return mCurrentViewId == WELCOME_VIEW_ID;
    }

    /**
     * Back walks the intro flow backwards for signed-out users: sign-in or sign-up to intro 2,
     * then intro 2 to intro 1. Any other case gets the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isAuthenticated = false;
            try {
                // The null check covers a back press before the service has connected; the user is
                // then treated as signed out.
                isAuthenticated = getZumoService() != null && getZumoService().isAuthenticated();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to check authentication status", e);
            }

            // Step back through the intro screens while the user is not signed in
            if (mCurrentViewId != INTRO_SCREEN_1_ID && !isAuthenticated) {
                if (mCurrentViewId == SIGN_IN_VIEW_ID || mCurrentViewId == SIGN_UP_VIEW_ID) {
                    setContentViewId(INTRO_SCREEN_2_ID);
                    return true;
                } else if (mCurrentViewId == INTRO_SCREEN_2_ID) {
                    setContentViewId(INTRO_SCREEN_1_ID);
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles SignInThreader results. Success hides the keyboard and asks the service to refresh
     * the super root, failure shows the server's message, and offline shows a no-connection alert.
     */
    class SignInHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Dismissed up front so the sign-in progress dialog closes on every outcome; success
            // then shows its own "checking" dialog.
            dismissProgress();

            switch (message.what) {
                case SIGN_IN_SUCCESS:
                    Log.i(TAG, "Sign in succeeded.");
                    // Hide the soft keyboard and send the user to the last step of the intro
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    showProgress(R.string.dialog_checking);

                    try {
                        // The callback may not arrive on the UI thread, so view changes go through
                        // runOnUiThread; the set-up case posts to mLastStepHandler instead.
                        getZumoService().updateFileIfNecessary(getZumoService().getSuperRoot(), new IZumoServiceCallback.Stub() {
                            @Override
                            public void onTaskWasCancelled() {
                                // Treat a cancelled task as an unsuccessful one
                                onTaskDidFinish(false);
                            }

                            @Override
                            public void onTaskDidFinish(boolean success) {
                                // A failed or cancelled refresh still moves on to the welcome
                                // screen, where the user can retry with the last-step button.
                                if (!success)
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            setContentViewId(WELCOME_VIEW_ID);
                                        }
                                    });
                                else {
                                    // Check if the user is set up, and if so, then we can proceed directly
                                    // forward. If not, we are stuck waiting for the initial download, so show
                                    // the welcome view and wait for the setup broadcast
                                    try {
                                        if (getZumoService().isUserSetup()) {
                                            // Set before posting so LastStepHandler goes straight
                                            // to checkForUpdates.
                                            hasSeenServer = true;
                                            mLastStepHandler.sendMessage(new Message());
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Error checking server count.", e);
                                    }

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            setContentViewId(WELCOME_VIEW_ID);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Error while getting local server info", e);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissProgress();
                                setContentViewId(WELCOME_VIEW_ID);
                            }
                        });
                    }
                    break;

                case SIGN_IN_FAILURE:
                    Log.i(TAG, "Sign in failed.");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_failed_title);
                    // The whole Message is passed; its obj carries the error string SignInThreader
                    // put there.
                    DialogManager.setMessage(message);
                    DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT);
                    break;

                case SIGN_IN_OFFLINE:
                    Log.i(TAG, "User is offline");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_no_connection_title);
                    // The message is formatted with the app name.
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_signin_no_connection_message,
                                                    ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT);
            }
        }
    }

    /**
     * Runs on a background thread, so the blocking signin call stays off the UI thread. It turns
     * the service's reply into a message code for mSignInHandler.
     */
    class SignInThreader implements Runnable {
        private final String mEmail;
        private final String mPassword;

        public SignInThreader(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public void run() {
            Message message = new Message();
            try {
                String results = getZumoService().signin(mEmail, mPassword);
                // Contract used here: null means success, the literal "offline" means no
                // connection, and any other string is an error message for the user.
                if (results == null) {
                    message.what = SIGN_IN_SUCCESS;
                } else if (results.equals("offline")) {
                    message.what = SIGN_IN_OFFLINE;
                } else {
                    message.what = SIGN_IN_FAILURE;
                    message.obj = results;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing in", e);
                // A dead or failing service connection is reported to the user as being offline.
                message.what = SIGN_IN_OFFLINE;
            }

            mSignInHandler.sendMessage(message);
        }

    }

    /**
     * Handles SignUpThreader results; unlike sign-in, success goes straight to the welcome screen
     * without a super-root refresh.
     */
    class SignUpHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            dismissProgress();

            switch (message.what) {

                case SIGN_UP_SUCCESS:
                    Log.i(TAG, "Sign up succeeded.");
                    // Hide the soft keyboard and send the user to the last step of the intro
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(),
                                                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    setContentViewId(WELCOME_VIEW_ID);
                    break;

                case SIGN_UP_FAILURE:
                    Log.i(TAG, "Sign up failed.");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signup_failed_title);
                    DialogManager.setMessage(message);
                    DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT);
                    break;

                case SIGN_UP_OFFLINE:
                    Log.i(TAG, "User is offline");
                    // Offline sign-up reuses the sign-in no-connection title and message.
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_no_connection_title);
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_signin_no_connection_message,
                            ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT);
            }

        }

    }

    /**
     * Background runner for signup with the same reply contract as SignInThreader: null succeeds,
     * "offline" means no connection, any other string is an error for the alert.
     */
    class SignUpThreader implements Runnable {
        private final String mName;
        private final String mEmail;
        private final String mPassword;
        private final String mConfirmPassword;

        public SignUpThreader(String name, String email, String password, String confirmPassword) {
            mName = name;
            mEmail = email;
            mPassword = password;
            mConfirmPassword = confirmPassword;
        }

        @Override
        public void run() {
            Message message = new Message();
            try {
                String error = getZumoService().signup(mName, mEmail, mPassword, mConfirmPassword);
                if (error == null) {
                    message.what = SIGN_UP_SUCCESS;
                } else if (error.equals("offline")) {
                    Log.e(TAG, "Could not connect");
                    message.what = SIGN_UP_OFFLINE;
                } else {
                    message.what = SIGN_UP_FAILURE;
                    message.obj = error;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing up user", e);
                message.what = SIGN_UP_OFFLINE;
            }

            mSignUpHandler.sendMessage(message);
        }

    }

    /**
     * The meeting point for the setup broadcast, the welcome button and the sign-in callback. It
     * closes progress, then checks for updates if the server has been seen, or else tells the user
     * the last step is still pending.
     */
    class LastStepHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            dismissProgress();
            if (hasSeenServer)
                checkForUpdates();
            else {
                // The alert title and message are both formatted with the app name; the user stays
                // on the current screen until the broadcast or another button press.
                final String appName = ZumoDroid.getInstance().getAppName();
                DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_intro_last_step_title, appName);
                DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_intro_last_step_message, appName);
                DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT);
            }
        }

    }

    /**
     * Asks the service for client update info. No info, or no update for the running version,
     * starts the tab activity at once; otherwise it shows an update dialog.
     */
    private void checkForUpdates() {
        UpdateInfo tmpInfo = null;

        try {
            tmpInfo = getZumoService().getClientUpdateInfo();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get client update info", e);
        }

        // Copied to a final local so the dialog listeners below can capture it.
        final UpdateInfo info = tmpInfo;
        if (info == null || !info.updateAvailable(ZumoDroid.getAppVersion())) {
            startTabActivity();
            return;
        }

        DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_update_available_title);
        DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_update_available_message);

        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The update URI from the service is opened as a view intent in a new task, and
                // this activity finishes.
                final Intent marketIntent = new Intent("android.intent.action.VIEW", info.getUpdateUri());

                // Open the update in a new task
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Send them to the market
                startActivity(marketIntent);
                finish();
            }
        });

        // Declining an optional update continues to the tabs.
        DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                startTabActivity();
            }
        });

        // A required update uses the ALERT_WITH_ACTION dialog; an optional one uses
        // QUERY_WITH_CANCEL, whose cancel runs the listener above.
        DialogManager.showDialog(ZumoMainActivity.this, info.updateRequired() ?
            DialogType.ALERT_WITH_ACTION : DialogType.QUERY_WITH_CANCEL);
    }

    /**
     * Blocks only when the debug setting asks for it and the device is not supported; then it
     * shows an alert whose action finishes the activity and returns false so realStart stops.
     */
    private boolean checkIfSupportedDevice() {
        if (DebugSettings.shouldBlockUnsupportedDevices() && !DeviceUtils.isSupportedZumoCastDevice()) {
            DialogManager.setTitle(ZumoMainActivity.this, R.string.intro_unsupported_device_title);
            DialogManager.setMessage(ZumoMainActivity.this, R.string.intro_unsupported_device_message,
                    BrandSettings.getDomain());
            DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });

            DialogManager.showDialog(ZumoMainActivity.this, DialogType.ALERT_WITH_ACTION);
            return false;
        }

        return true;
    }

    /**
     * The broadcast, the welcome button, the sign-in callback and the update dialog can all get
     * here; the flag under the activity lock lets only the first call launch the tabs.
     */
    private void startTabActivity() {
        synchronized(this) {
            if (hasStartedTabActivity)
                return;
            hasStartedTabActivity = true;
        }

        Log.i(TAG, "tab start");
        // Log memory usage stats for the main activity.
        // A mobile device usually is low on memory so monitor it closely.
        android.util.Log.i(TAG, "allocated size  = " + android.os.Debug.getNativeHeapAllocatedSize());
        android.util.Log.i(TAG, "free size       = " + android.os.Debug.getNativeHeapFreeSize());
        android.util.Log.i(TAG, "heap size       = " + android.os.Debug.getNativeHeapSize());
        Intent intent = new Intent(this, ZumoTabActivity.class);

        // CLEAR_TOP is added so that, if the tab activity is already in the task, the activities
        // above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started for a result so onActivityResult can close this activity when the tabs return.
        startActivityForResult(intent, 1);
        Log.i(TAG, "tab finish load");
        // Log memory usage stats for the main activity.
        // A mobile device usually is low on memory so monitor it closely.
        android.util.Log.i(TAG, "allocated size  = " + android.os.Debug.getNativeHeapAllocatedSize());
        android.util.Log.i(TAG, "free size       = " + android.os.Debug.getNativeHeapFreeSize());
        android.util.Log.i(TAG, "heap size       = " + android.os.Debug.getNativeHeapSize());
    }

    /**
     * Runs for any request and result code, so leaving the tab activity also ends this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finish once the tab activity returns
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver must not be registered twice or
        // left registered.
        unregisterReceiver(setupReciever);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen for the service's broadcast that the initial setup is complete
        registerReceiver(setupReciever, new IntentFilter(ZumoDroid.getInstance().getSetupStatusCompleteNotification()));
    }

    @Override
    protected void onDestroy() {
        // Closes the progress dialog while the activity can still dismiss it, before the handlers
        // are cleared.
        dismissProgress();

        // Drops the view and handler references and resets the screen id before the framework
        // destroys the activity.
        mCurrentView = null;
        mCurrentViewId = INTRO_SCREEN_1_ID;
        mSignUpHandler = null;
        mSignInHandler = null;
        mLastStepHandler = null;
        mSplashTimerHandler = null;

        super.onDestroy();
    }

}
