/*
 * Shows a dialog offering premium, filled with the price from the hosting context and the user id
 * stored in shared preferences. onAttach takes the host and preferences from the context, and
 * onCreateView inflates the layout and wires the back and get-premium buttons. handleGetPremium
 * then either dismisses the dialog for a premium user or reports the stored reason code to the
 * listener. setReason and setPaymentListener must be called before the button is pressed, because
 * without a listener the button does nothing.
 */
package com.calnotia.videorecorder.demo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogPaymentFragment extends DialogFragment {

  private PaymentListener paymentListener;
  private PaymentHost host;
  private SharedPreferences preferences;
  
  /**
   * Passed back unchanged through onPaymentResult; it stays 0 unless setReason is called.
   */
  private int reason = 0;

  public void setReason(int reason) {
    this.reason = reason;
  }

  public interface PaymentListener {
    void onPaymentResult(int result);
  }

  public interface PaymentHost {
    boolean isPremium();
    
    String getPrice();
  }
  
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The attaching context must implement PaymentHost, since onCreateView and handleGetPremium
      // call host.
      host = (DialogPaymentFragment.PaymentHost) context;
      // Mode 0 is Context.MODE_PRIVATE.
      preferences = context.getSharedPreferences("preferences", 0);
    } catch (ClassCastException e) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View rootView = inflater.inflate(R.layout.dialog_premium, container, false);

    ImageButton backBtn = rootView.findViewById(R.id.bt_back);

    backBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dismiss();
          }
        });

    rootView.findViewById(R.id.get_premium).setOnClickListener(

        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            handleGetPremium();
          }
        });

    TextView premiumPrice = rootView.findViewById(R.id.premium_price);
    TextView userId = rootView.findViewById(R.id.user_id);

    premiumPrice.setText(host.getPrice());
    // Shows an empty string when no "user_id" is stored.
    userId.setText(preferences.getString("user_id",""));

    return rootView;
  }

  private void handleGetPremium() {
    if (paymentListener != null) {
      // A user who already has premium only closes the dialog; any other user triggers the
      // listener with the reason.
      if (host.isPremium()) {
        dismiss();

      } else {
        paymentListener.onPaymentResult(reason);
      }
    }
  }

  void setPaymentListener(PaymentListener paymentListener) {
    this.paymentListener = paymentListener;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Removes the dialog's title bar; a window feature has to be requested before content is set,
    // so it is done right after the dialog is created.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }
}
