/*
 * Lets the user enter a conference call number and conference id, prefilled from and saved to the
 * private SpeakerphoneDockSharedPref preferences. The constructor builds the view, limits each
 * field to phone-style characters and attaches the dialog as a text watcher. validate runs from
 * onStart and after every edit, and enables OK while either field has text. Pressing OK saves both
 * values and broadcasts an update event, unless the number is empty.
 */
package com.motorola.smartmode.speakerphonedock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.smartmode.R;

public class SpeakerphoneEnterConfInfoDialog extends AlertDialog
    implements TextWatcher {

  /** The application's Context, which we use to look up resources. */
  private Context mContext = null;

  /** The SharedPreferences instance where we store settings. */
  private SharedPreferences mSharedPrefs = null;


  /** The edit box that the user can enter conference call number in. */
  private EditText mInputConfCallNo = null;

  /** The edit box that the user can enter conference ID in. */
  private EditText mInputConfCallId = null;

  /**
   * Positive button, looked up lazily in validate because it does not exist until the dialog has
   * been created.
   */
  private Button mOkButton = null;

  DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialogInterface, int which) {
    if (mInputConfCallNo == null || mInputConfCallId == null) {
    return;
    }

    String conf_call_no = mInputConfCallNo.getText().toString();
    String conf_call_id = mInputConfCallId.getText().toString();

    // The number is required even though validate enables OK when only the id has text. An empty
    // number shows a toast and nothing is saved, yet the dialog still closes below.
    if (conf_call_no == null || conf_call_no.length() == 0) {
      Toast.makeText(mContext, R.string.error_invalid_conf_call_no,
        Toast.LENGTH_LONG).show();
    } else {
      SharedPreferences.Editor editor = mSharedPrefs.edit();
      editor.putString("conf_call_no", conf_call_no);
      editor.putString("conf_call_id", conf_call_id);
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // readers in this process already see the new values when the broadcast goes out.
      editor.apply();
      mContext.sendBroadcast(new Intent("com.motorola.smartmode.speakerphonedock.CONF_UPDATE_EVT"));
    }

    dismiss();
  }
  };

  DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
  public void onClick(DialogInterface dialogInterface, int which) {
    dismiss();
  }
  };

  /*
   * Class constructor.
   */
  public SpeakerphoneEnterConfInfoDialog( Context context ) {
    super( context );

    mContext = context;
    mSharedPrefs = context.getSharedPreferences("SpeakerphoneDockSharedPref", Context.MODE_PRIVATE);

    // Title and Icon...
    setTitle(mContext.getText(R.string.pref_conf_call_info));
    setIcon(0);

    // Buttons...
    setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.ok), okButtonListener);
    setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.cancel), cancelButtonListener);

    // Body of the dialog....
    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.confcall_info_preference, null);
    setView(layout);

    // Edit box where the user types the conference call number.
    mInputConfCallNo = layout.findViewById(R.id.conf_no_edit);

    mInputConfCallId = layout.findViewById(R.id.conf_id_edit);
    if ( mInputConfCallNo != null ) {
    // Only these characters are accepted; setRawInputType then selects the phone keypad without
    // replacing this key listener.
    mInputConfCallNo.setKeyListener(DigitsKeyListener.getInstance("0123456789-+(). "));
    mInputConfCallNo.setRawInputType(InputType.TYPE_CLASS_PHONE);
    // The text is set before the watcher is attached, so prefilling does not call validate before
    // the buttons exist.
    mInputConfCallNo.setText(getSavedConfNum());
    mInputConfCallNo.requestFocus();
    mInputConfCallNo.addTextChangedListener(this);
    }
    if ( mInputConfCallId != null ) {
    // Besides digits and dash, the id field accepts star, hash, comma and semicolon.
    mInputConfCallId.setKeyListener(DigitsKeyListener.getInstance("0123456789-*#,;"));
    mInputConfCallId.setRawInputType(InputType.TYPE_CLASS_PHONE);
    mInputConfCallId.setText(getSavedConfID());
    mInputConfCallId.addTextChangedListener(this);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // By onStart the buttons exist, so this first validate call can find OK and set its initial
    // state.
    validate();
  }

  private String getSavedConfNum() {
    return (mSharedPrefs == null) ? null : mSharedPrefs.getString("conf_call_no", null);
  }

  private String getSavedConfID() {
    return (mSharedPrefs == null) ? null : mSharedPrefs.getString("conf_call_id", null);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }

  @Override
  public void afterTextChanged( Editable none ) {
    validate();
  }

  private void validate() {
    if (mOkButton == null) {
      mOkButton = getButton(DialogInterface.BUTTON_POSITIVE);
    }
    // OK is enabled when either field has text: an empty number with id "123" still enables it,
    // and with both fields empty it is disabled. If either field or the button is missing, the
    // button is left as it is.
    if (mOkButton != null && mInputConfCallNo != null && mInputConfCallId != null) {
      if (mInputConfCallNo.getText().length() != 0 ||
      mInputConfCallId.getText().length() != 0) {
        mOkButton.setEnabled(true);
      } else {
      mOkButton.setEnabled(false);
      }
    }
  }

}
