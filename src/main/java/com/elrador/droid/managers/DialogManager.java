package com.elrador.droid.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elrador.api.R;

/**
 * The DialogManager is in charge of all dialogs.  It provides a central location to support Tab specific dialogs
 * by preserving dialogs across tabs.
 */
public class DialogManager {
  private static final String TAG = DialogManager.class.getSimpleName();

  /**
   * Shared by every dialog type and every activity. The next create or prepare uses whatever was
   * set last, so set the title, message and listeners before showDialog, and call reset when
   * leaving a tab.
   */
  private static String mTitle;
  private static String mMessage;
  private static DialogInterface.OnClickListener mQueryClickListener;
  private static DialogInterface.OnClickListener mCancelClickListener;
  private static DialogInterface.OnCancelListener mOnCancelListener;

  /**
   * The ordinal is the dialog id given to Activity.showDialog, so reordering or inserting
   * constants changes the ids. A true flag means that button only dismisses; false means the
   * stored query or cancel listener is used. For example, QUERY uses mQueryClickListener for OK
   * and a dismissing Cancel.
   */
  public enum DialogType {
    ALERT,
    ALERT_WITH_ACTION(false),
    PROGRESS,
	QUERY(false),
    QUERY_WITH_CANCEL(false,false),
    // A spinner with a message and no buttons, like PROGRESS; the ordinal is the dialog id.
    INDETERMINATE_PROGRESS;

    boolean defaultOkButton;
    boolean defaultCancelButton;

    DialogType() {
      this(true, true);
    }

    DialogType(boolean defaultOkButton) {
      this(defaultOkButton, true);
    }

    DialogType(boolean defaultOkButton, boolean defaultCancelButton) {
      this.defaultOkButton = defaultOkButton;
      this.defaultCancelButton = defaultCancelButton;
    }

    /**
     * Returns null for an id that matches no ordinal. A switch on that null result throws
     * NullPointerException instead of reaching its default branch.
     */
    static DialogType getDialogType(int dialog) {
      DialogType result = null;

      for (DialogType dt : values()) {
        if (dt.ordinal() == dialog) {
          result = dt;
          break;
        }
      }

      return result;
    }
  }

  /**
   * Resets the dialog (call this when navigating away from a tab that has dialogs)
   */
  public static void reset() {
    mTitle = null;
    mMessage = null;
    mQueryClickListener = null;
    mCancelClickListener = null;
    mOnCancelListener = null;
  }

  ////////////////////////////////////////////////////////////////////////////
  //                       Dialog Management                                //
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Show a dialog
   *
   * @param activity the activity
   * @param dialog   the dialog ID
   */
  public static void showDialog(Activity activity, DialogType dialog) {
    // Activity caches the dialog per id. onCreateDialog runs once and onPrepareDialog runs before
    // each show, so a new title, message or listener only shows up through prepareDialog.
    activity.showDialog(dialog.ordinal());
  }

  /**
   * Dismiss a dialog
   *
   * @param activity the activity
   * @param dialog   the dialog ID
   */
  public static void dismissDialog(Activity activity, DialogType dialog) {
    // Activity.dismissDialog throws IllegalArgumentException if no dialog with this id was ever
    // shown.
    activity.dismissDialog(dialog.ordinal());
  }

////////////////////////////////////////////////////////////////////////////
  //                                Toasts                                  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Display a toast
   *
   * @param duration duration
   * @param s        string to be shown
   * @return the toast
   */
  private static Toast displayToast(Activity activity, int duration, String s) {
    Toast t = Toast.makeText(activity, s, duration);
    t.show();
    return t;
  }

  /**
   * Display a toast
   *
   * @param duration   duration
   * @param stringResId the string id
   * @return the toast
   */
  public static Toast displayToast(Activity activity, int duration, int stringResId) {
    return displayToast(activity, duration, activity.getResources().getString(stringResId));
  }

  /**
   * Display a toast with format string
   *
   * @param duration   duration
   * @param stringResId    the string id
   * @param formatArgs output of string.format equivalent
   * @return the toast
   */
  public static Toast displayToast(Activity activity, int duration, int stringResId, Object... formatArgs) {
    return displayToast(activity, duration, activity.getResources().getString(stringResId, formatArgs));
  }

  ////////////////////////////////////////////////////////////////////////////
  //                                Dialogs                                 //
  ////////////////////////////////////////////////////////////////////////////

  public static Dialog createDialog(Activity activity, int id) {

    Dialog retVal;
    AlertDialog.Builder builder;
    Context mContext = activity;

    builder = new AlertDialog.Builder(activity);

    builder.setTitle(mTitle);
    builder.setMessage(mMessage);
    // Alerts and queries cannot be closed with Back. The progress dialog is built separately and
    // stays cancelable.
    builder.setCancelable(false);

    DialogType dt = DialogType.getDialogType(id);
    switch (DialogType.getDialogType(id)) {
      case ALERT:
      case ALERT_WITH_ACTION: {
        // ALERT only dismisses, while ALERT_WITH_ACTION calls mQueryClickListener.
        builder.setNeutralButton(okString(mContext),
            dt.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
        retVal = builder.create();
        break;
      }

      case PROGRESS:
      case INDETERMINATE_PROGRESS: {
        // The builder is not used here, and only the message is set, not the title.
        ProgressDialog pd = new ProgressDialog(mContext);

        pd.setMessage(mMessage);
        pd.setIndeterminate(true);
        pd.setCancelable(true);

        retVal = pd;
        break;
      }

      case QUERY:
      case QUERY_WITH_CANCEL: {
        builder.setPositiveButton(okString(mContext),
            dt.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);

        builder.setNegativeButton(cancelString(mContext),
            dt.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);

        retVal = builder.create();
        break;
      }
      default: {
        Log.e(TAG, "Unexpected dialog ID in DialogManager createDialog()");
        retVal = null;
        break;
      }
    }

    return retVal;
  }

  public static void prepareDialog(Activity activity, int id, Dialog dialog) {
    Context mContext = activity;

    DialogType dt = DialogType.getDialogType(id);
    switch (DialogType.getDialogType(id)) {
      case ALERT:
      case ALERT_WITH_ACTION: {
        // Buttons are set again because the cached dialog may still hold listeners from an earlier
        // show.
        AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.setTitle(mTitle);
        alertDialog.setMessage(mMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, okString(mContext),
            dt.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
        break;
      }

      case PROGRESS:
      case INDETERMINATE_PROGRESS: {
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(mMessage);
        break;
      }

      case QUERY:
      case QUERY_WITH_CANCEL: {
        AlertDialog queryDialog = (AlertDialog) dialog;
        queryDialog.setTitle(mTitle);
        queryDialog.setMessage(mMessage);
        queryDialog.setButton(DialogInterface.BUTTON_POSITIVE, okString(mContext),
            dt.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
        queryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString(mContext),
            dt.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);
        break;
      }
      default: {
        Log.e(TAG, "Unexpected dialog ID in DialogManager prepareDialog()");
        break;
      }
    }
    // Applied to every type. A null stored listener removes any earlier cancel listener.
    dialog.setOnCancelListener(mOnCancelListener);
  }

  /**
   * Horizontal, non-cancelable progress dialog with one Cancel button wired to the caller's
   * listener. Title and message start empty for the caller to fill in.
   */
  public static ProgressDialog createProgressDialog(Activity activity, DialogInterface.OnClickListener listener) {
    ProgressDialog pd = new ProgressDialog(activity);

    pd.setTitle("");
    pd.setMessage("");
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setCancelable(false);
    pd.setButton(DialogInterface.BUTTON_NEUTRAL, cancelString(activity), listener);

    return pd;
  }

  /**
   * Same layout, with an OK button that only dismisses.
   */
  public static ProgressDialog createProgressCompleteDialog(Activity activity) {
    ProgressDialog pd = new ProgressDialog(activity);

    pd.setTitle("");
    pd.setMessage("");
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setCancelable(false);
    pd.setButton(DialogInterface.BUTTON_NEUTRAL, okString(activity), getDefaultOnClickListener());

    return pd;
  }

  ////////////////////////////////////////////////////////////////////////////
  //                         Dialog Data Management                         //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the title string
   *
   * @param title the title
   */
  private static void setTitle(String title) {
    mTitle = title;
  }

  public static void setTitle(Context context, int stringResId) {
    setTitle(context.getResources().getString(stringResId));
  }

  public static void setTitle(Context context, int stringResId, Object... formatArgs) {
    setTitle(context.getResources().getString(stringResId, formatArgs));
  }

  /**
   * Sets the message string
   *
   * @param message the message
   */
  private static void setMessage(String message) {
    mMessage = message;
  }

  /**
   * Sets the message string
   *
   * @param message the message
   */
  public static void setMessage(Message message) {
    // message.obj must be a String or null; any other type makes the cast throw
    // ClassCastException.
    setMessage((String) message.obj);     // TODO: should be an object
  }

  /**
   * Sets the message string
   *
   * @param context the context
   * @param stringResId    the resource id of the dialog string
   */
  public static void setMessage(Context context, int stringResId) {
    setMessage(context.getResources().getString(stringResId));
  }

  /**
   * Sets the message string
   *
   * @param context the context
   * @param formatArgs output of string.format equivalent
   */
  public static void setMessage(Context context, int stringResId, Object... formatArgs) {
    setMessage(context.getResources().getString(stringResId, formatArgs));
  }

  /**
   * Sets the query onclick listener
   *
   * @param listener the listener
   */
  public static void setQueryClickListener(DialogInterface.OnClickListener listener) {
    mQueryClickListener = listener;
  }

  /**
   * Sets the cancel onclick listener
   *
   * @param listener the listener
   */
  public static void setCancelClickListener(DialogInterface.OnClickListener listener) {
    mCancelClickListener = listener;
  }

  /**
   * Sets the OnCancelListener for this dialog.
   *
   * @param listener the listener
   */
  public static void setOnCancelListener(DialogInterface.OnCancelListener listener) {
    mOnCancelListener = listener;
  }

  ////////////////////////////////////////////////////////////////////////////
  //                               Helpers                                  //
  ////////////////////////////////////////////////////////////////////////////

  private static String okString(Context context) {
    return context.getResources().getString(R.string.dialog_ok);
  }

  private static String cancelString(Context context) {
    return context.getResources().getString(R.string.cancel);
  }

  /**
   * A new listener is built on each call, and it only dismisses the dialog.
   */
  private static DialogInterface.OnClickListener getDefaultOnClickListener() {
    return new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    };
  }

}
