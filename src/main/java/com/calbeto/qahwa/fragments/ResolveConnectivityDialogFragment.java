package com.calbeto.qahwa.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calbeto.qahwa.R;

public class ResolveConnectivityDialogFragment extends DialogFragment {

  public static final String ARG_ERROR_TYPE = "ARG_ERROR_TYPE";
  public static final String ARG_ERROR_CODE = "ARG_ERROR_CODE";
  public static final String ARG_ERROR_TITLE = "ARG_ERROR_TITLE";
  public static final String ARG_ERROR_MESSAGE = "ARG_ERROR_MESSAGE";
  public static final String ARG_CANCELABLE = "ARG_CANCELABLE";

  private int mErrorType;
  private int mErrorCode;
  private String mErrorTitle;
  private String mErrorMessage;
  private boolean mCancelable;
  private Callback mCallback;

  /**
   * Create a new instance of dialog.
   *
   * @param errorType error type code
   * @param errorCode google play service error code
   * @param errorTitle error title message
   * @param errorMessage error description message
   * @param cancelable whether the negative button cancels instead of exiting
   * @return {@link ResolveConnectivityDialogFragment}
   */
  @NonNull
  public static ResolveConnectivityDialogFragment newInstance(int errorType, int errorCode, String errorTitle, String errorMessage, boolean cancelable) {
    ResolveConnectivityDialogFragment fragment = new ResolveConnectivityDialogFragment();

    Bundle b = new Bundle();
    b.putInt(ARG_ERROR_TYPE, errorType);
    b.putInt(ARG_ERROR_CODE, errorCode);
    b.putString(ARG_ERROR_TITLE, errorTitle);
    b.putString(ARG_ERROR_MESSAGE, errorMessage);
    b.putBoolean(ARG_CANCELABLE, cancelable);
    fragment.setArguments(b);

    return fragment;
  }

  /**
   * Create a new instance of dialog.
   *
   * @param errorType error type code
   * @param errorCode google play service error code
   * @param cancelable whether the negative button cancels instead of exiting
   * @return {@link ResolveConnectivityDialogFragment}
   */
  @NonNull
  public static ResolveConnectivityDialogFragment newInstance(int errorType, int errorCode, boolean cancelable) {
    ResolveConnectivityDialogFragment fragment = new ResolveConnectivityDialogFragment();

    Bundle b = new Bundle();
    b.putInt(ARG_ERROR_TYPE, errorType);
    b.putInt(ARG_ERROR_CODE, errorCode);
    b.putBoolean(ARG_CANCELABLE, cancelable);
    fragment.setArguments(b);

    return fragment;
  }

  /**
   * Set {@link ResolveConnectivityDialogFragment} callback.
   *
   * @param callback {@link Callback}
   */
  public void setCallback(Callback callback) {
    this.mCallback = callback;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    if (bundle != null) {
      mErrorType = bundle.getInt(ARG_ERROR_TYPE, -1);
      mErrorCode = bundle.getInt(ARG_ERROR_CODE);
      mErrorTitle = bundle.getString(ARG_ERROR_TITLE, null);
      mErrorMessage = bundle.getString(ARG_ERROR_MESSAGE, null);
      mCancelable = bundle.getBoolean(ARG_CANCELABLE);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
    builder.setTitle(getTitle(mErrorType));
    builder.setMessage(getMessage(mErrorType));

    boolean positiveButtonEnabled = isPositiveButtonEnabled(mErrorType);
    if (positiveButtonEnabled) {
      String positiveButtonMessage = getPositiveButtonMessage(mErrorType);
      builder.setPositiveButton(positiveButtonMessage, (dialogInterface, i) -> onPositiveButtonClick(mErrorType, mErrorCode));
    }

    boolean negativeButtonEnabled = isNegativeButtonEnabled(mErrorType);
    if (negativeButtonEnabled) {
      String negativeButtonMessage = getNegativeButtonMessage(mErrorType);
      builder.setNegativeButton(negativeButtonMessage, (dialogInterface, i) -> onNegativeButtonClick(mErrorType));
    }

    return builder.create();
  }

  /**
   * Get error title.
   *
   * @param errType error type code
   * @return {@link String}
   */
  private String getTitle(int errType) {
    String title = mErrorTitle;

    if (mErrorTitle == null) {
      title = "";

      switch (errType) {
        // google play services error
        case 2:
          title = getString(R.string.connectivity_error_dialog_title);
          break;

        // server unreachable
        case 0:
          title = getString(R.string.connectivity_error_dialog_title);
          break;

        // no internet
        case 1:
          title = getString(R.string.no_internet_error_title);
          break;
      }
    }

    return title;
  }

  /**
   * Get error message.
   *
   * @param errType error type code
   * @return {@link String}
   */
  private String getMessage(int errType) {
    String message = mErrorMessage;

    if (message == null) {
      message = "";

      switch (errType) {
        // google play services error
        case 2:
          message = getString(R.string.google_play_services_error_msg);
          break;

        // server unreachable
        case 0:
          message = getString(R.string.server_unreachable_error_msg);
          break;

        // no internet
        case 1:
          message = getString(R.string.no_internet_error_msg);
          break;
      }
    }

    return message;
  }

  /**
   * Check if dialog is cancelable.
   *
   * @param errType error type code
   * @return {@code false}
   */
  private boolean isDialogCancelable(int errType) {
    return false;
  }

  /**
   * Check if positive button is enabled.
   *
   * @param errType error type code
   * @return {@code true}
   */
  private boolean isPositiveButtonEnabled(int errType) {
    return true;
  }

  /**
   * Get positive button message.
   *
   * @param errType error type code
   * @return {@link String}
   */
  private String getPositiveButtonMessage(int errType) {
    String message = "";

    switch (errType) {
      // google play services error
      case 2:
        message = getString(R.string.google_play_services_action_button_msg);
        break;

      // server unreachable
      case 0:
        message = getString(R.string.server_unreachable_action_button_msg);
        break;

      // no internet
      case 1:
        message = getString(R.string.server_unreachable_action_button_msg);
        break;
    }

    return message;
  }

  /**
   * Check if dialog's negative button is enabled.
   *
   * @param errType error type code
   * @return {@code true}
   */
  private boolean isNegativeButtonEnabled(int errType) {
    return true;
  }

  /**
   * Get negative button message.
   *
   * @param errType error type code
   * @return {@link String}
   */
  private String getNegativeButtonMessage(int errType) {
    return mCancelable ? getString(R.string.cancel_button_text) : getString(R.string.exit_button_text);
  }

  /**
   * Trigger positive button click callback.
   *
   * @param errType error type code
   */
  private void onPositiveButtonClick(int errType, int errCode) {
    switch (errType) {
      // google play services error
      case 2:
        if (mCallback != null) {
          mCallback.onStartResolveError(errType, errCode);
        }
        break;

      // server unreachable
      case 0:
        if (mCallback != null) {
          mCallback.onRetryAgain();
        }
        break;

      // no internet
      case 1:
        if (mCallback != null) {
          mCallback.onRetryAgain();
        }
        break;

    }
  }

  /**
   * Trigger negative button click callback.
   *
   * @param errType {@link Integer}
   */
  private void onNegativeButtonClick(int errType) {
    if (mCallback != null) {
      if (!mCancelable) {
        mCallback.onExitApp();
      } else {
        mCallback.onCancel();
      }
    }
  }

  /**
   * {@link ResolveConnectivityDialogFragment} callback.
   */
  public interface Callback {
    /**
     * This will be called when cancel is clicked.
     */
    void onCancel();

    /**
     * This will be called when exit is clicked.
     */
    void onExitApp();

    /**
     * This will be called when retry button is clicked.
     */
    void onRetryAgain();

    /**
     * This will be called when a google play service error should be resolved.
     */
    void onStartResolveError(int errType, int errCode);
  }
}
