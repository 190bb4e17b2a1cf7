/*
 * Wraps Snackbar, Toast, ProgressDialog and AlertDialog calls for one activity. Some methods post
 * their work through runOnUiThread, so worker threads can call them: those ending in OnUIThread or
 * OnGuiThread, showErrorMessageDialog with a listener, and every loading dialog method except
 * dismissLoadingDialog and isDialogActive. The remaining methods touch views directly and must run
 * on the UI thread. A single loadingDialog field is shared: each show call replaces it, and
 * updates and dismissals act on the latest one. The listener-less OnGuiThread message and error
 * dialogs also dismiss that loading dialog when OK is pressed, so a worker can report a failure
 * without closing it itself.
 */
package com.talbedor.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

//Helper methods for showing UI related dialogs (toasts, loading dialog) both on UI thread and default (default thread => BE CAREFUL NOT TO CALL UI RELATED CODE ON NON-GUI Thread)
public class UIHelper {

    /**
     * Every dialog, toast and snackbar is built on this activity; the null-checked methods do
     * nothing when it is null.
     */
    Activity activity;
    /**
     * Latest loading dialog; the field stays set after dismissal, which is why isDialogActive also
     * checks isShowing.
     */
    ProgressDialog loadingDialog;

    public UIHelper(Activity activity) {
        this.activity = activity;
    }

    //Snackbars
    public void snackBarShortOnUIThread(View vw, String strTextMessage, int intDuration, int intActionTextResourceID, View.OnClickListener onClickListener) {
        // Starts from LENGTH_INDEFINITE, but setDuration replaces it with intDuration, which
        // Snackbar takes as one of its LENGTH constants or a count of milliseconds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener means no action button, and intActionTextResourceID is then
                // ignored.
                if (onClickListener == null) {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_INDEFINITE)
                            .setDuration(intDuration)
                            .show();
                } else {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_INDEFINITE)
                            .setDuration(intDuration)
                            .setAction(intActionTextResourceID, onClickListener)
                            .show();
                }
            }
        });
    }

    /**
     * Same as the overload above, but with Snackbar's short preset length instead of a
     * caller-given duration.
     */
    public void snackBarShortOnUIThread(View vw, String strTextMessage, int intActionTextResourceID, View.OnClickListener onClickListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onClickListener == null) {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                            .setAction(intActionTextResourceID, onClickListener)
                            .show();
                }
            }
        });
    }

    public void snackBarShortOnUIThread(View vw, String strTextMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Long preset length; a null listener again skips the action button.
     */
    public void snackBarLongOnUIThread(View vw, String strTextMessage, int intActionTextResourceID, View.OnClickListener onClickListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onClickListener == null) {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_LONG)
                            .setAction(intActionTextResourceID, onClickListener)
                            .show();
                }
            }
        });
    }

    /**
     * Direct counterpart of snackBarShortOnUIThread; it must be called on the UI thread.
     */
    public void snackBarShort(View vw, String strTextMessage, int intActionTextResourceID, View.OnClickListener onClickListener) {
        if (onClickListener == null) {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                    .setAction(intActionTextResourceID, onClickListener)
                    .show();
        }
    }

    /**
     * Same duration rule as the first overload: intDuration overrides LENGTH_SHORT.
     */
    public void snackBarShort(View vw, String strTextMessage, int intDuration, int intActionTextResourceID, View.OnClickListener onClickListener) {
        if (onClickListener == null) {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                    .setDuration(intDuration)
                    .show();
        } else {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_SHORT)
                    .setDuration(intDuration)
                    .setAction(intActionTextResourceID, onClickListener)
                    .show();
        }
    }

    public void snackBarLong(View vw, String strTextMessage, int intActionTextResourceID, View.OnClickListener onClickListener) {
        if (onClickListener == null) {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_LONG)
                    .show();
        } else {
            Snackbar.make(vw, strTextMessage, Snackbar.LENGTH_LONG)
                    .setAction(intActionTextResourceID, onClickListener)
                    .show();
        }
    }

    /**
     * Runs on the calling thread; from a worker thread use toastLongOnUIThread.
     */
    public void toastLong(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void toastShort(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    //Note: can be called from any thread, the toast is shown on the UI thread
    public void toastLongOnUIThread(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Note: can be called from any thread, the toast is shown on the UI thread
    public void toastShortOnUIThread(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    //= Progress/Loading Dialogs ====================================

    public void showLoadingDialogWithCancelButton(final String message, final String title) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built inside the posted runnable, so loadingDialog is assigned only when the
                    // UI thread runs it, and an update queued later from the same thread sees this
                    // dialog.
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setMessage(message);
                    loadingDialog.setTitle(title);
                    // Back presses and outside taps do not close it; only the Cancel button below
                    // does.
                    loadingDialog.setCancelable(false);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; no running work is told to stop.
                            dialog.dismiss();
                        }
                    });
                    loadingDialog.show();
                }
            });
        }
    }

    public void showLoadingDialog(final String message, final String title) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The last two arguments are indeterminate true and cancelable false, so the
                    // user cannot dismiss it.
                    loadingDialog = ProgressDialog.show(activity, title, message, true, false);
                }
            });
        }
    }

    public void updateLoadingDialog(final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Needs a show call to have set loadingDialog first; runOnUiThread queues
                    // tasks from a worker in order, so show followed by update from one worker
                    // keeps that order.
                    loadingDialog.setMessage(message);
                }
            });
        }
    }

    public boolean isDialogActive() {
        // False before a posted show has run, after dismissal, and when no dialog was ever
        // created.
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Not posted to the UI thread; dismissLoadingDialogOnUIThread is the posting variant.
     */
    public void dismissLoadingDialog() {
        if (activity != null && loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void dismissLoadingDialogOnUIThread() {
        if (activity != null && loadingDialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    //= Alert/Message dialogs ====================================
    //NOTE: can be called only from UI thread
    public void showMessageDialog(String strMessage, String strTitle, final DialogInterface.OnClickListener onClickListener) {
        // Not cancelable, so only the OK button, with the caller's listener, closes it.
        new AlertDialog.Builder(activity)
                .setMessage(strMessage)
                .setTitle(strTitle)
                .setPositiveButton(activity.getString(R.string.ok), onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Same dialog, with a built-in OK handler that only dismisses it.
     */
    public void showMessageDialog(String strMessage, String strTitle) {
        new AlertDialog.Builder(activity)
                .setMessage(strMessage)
                .setTitle(strTitle)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }

                })
                .setCancelable(false)
                .create()
                .show();
    }

    public void showMessageDialogOnGuiThread(final String strMessage, final String strTitle) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(strMessage)
                            .setTitle(strTitle)
                            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    // Also closes the shared loading dialog, so a worker can show
                                    // an outcome and leave the loading dialog to be closed by OK.
                                    dismissLoadingDialog();
                                }

                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Unlike the listener-less overload, this one leaves the loading dialog to whatever the
     * caller's listener does.
     */
    public void showMessageDialogOnGuiThread(final String strMessage, final String strTitle, final DialogInterface.OnClickListener onClickListener) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(strMessage)
                            .setTitle(strTitle)
                            .setPositiveButton(activity.getString(R.string.ok), onClickListener)
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Posts to the UI thread even though its name lacks OnGuiThread; it builds the same dialog as
     * showErrorMessageDialogOnGuiThread with a listener.
     */
    public void showErrorMessageDialog(final String strMessage, final DialogInterface.OnClickListener onClickListener) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(strMessage)
                            .setTitle(activity.getString(R.string.error))
                            .setPositiveButton(activity.getString(R.string.ok), onClickListener)
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
    }

    //NOTE: can be called only from UI thread
    public void showErrorMessageDialog(String strMessage) {
        // Runs on the calling thread, so worker threads use showErrorMessageDialogOnGuiThread
        // instead.
        new AlertDialog.Builder(activity)
                .setMessage(strMessage)
                .setTitle(activity.getString(R.string.error))
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }

                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The loading dialog is left alone here; the listener decides what happens on OK.
     */
    public void showErrorMessageDialogOnGuiThread(final String strMessage, final DialogInterface.OnClickListener onClickListener) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(strMessage)
                            .setTitle(activity.getString(R.string.error))
                            .setPositiveButton(activity.getString(R.string.ok), onClickListener)
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Suited to failures on worker threads: pressing OK closes both this dialog and any loading
     * dialog still open.
     */
    public void showErrorMessageDialogOnGuiThread(final String strMessage) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(strMessage)
                            .setTitle(activity.getString(R.string.error))
                            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    dismissLoadingDialog();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        }
    }
}
