/*
 * Shows a PIN field and, on the confirm button, sends the PIN with the transaction token for
 * checking. setPinType and setOnPinChecked must be called before the dialog is shown: the first
 * picks the title and supplies token_trans, and the second receives the outcome. A correct PIN
 * reports true and closes the dialog. A wrong one reports false and keeps the dialog open for
 * another try. Any other answer closes it without calling the listener.
 */
package co.pelrovel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import es.dmoral.toasty.Toasty;

import id.CircleIndicator.PinType;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks for the user's PIN, checks it with the server against the token of the transaction and
 * tells the result through OnPinChecked.
 */
public class DialogPIN extends DialogFragment {
    /**
     * Only CONFIRM_PAYMENT changes the title, so any other value, or none, keeps the title from
     * the layout.
     */
    PinType pinType;
    String token_trans;
    OnPinChecked onPinChecked;

    public void setPinType(PinType pinType, String token_trans) {
        this.pinType = pinType;
        this.token_trans = token_trans;
    }

    public void setOnPinChecked(OnPinChecked onPinChecked) {
        this.onPinChecked = onPinChecked;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_pin, container, false);
        TextView judul_pin = rootView.findViewById(R.id.judul_pin);
        final EditText txt_pin = rootView.findViewById(R.id.txt_pin);
        Button btn_konfirmasi_pin = rootView.findViewById(R.id.btn_konfirmasi_pin);

        if (pinType == PinType.CONFIRM_PAYMENT) {
            judul_pin.setText("Masukkan PIN untuk konfirmasi pembayaran");
        }

        btn_konfirmasi_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected here, and the server judges length and format.
                if (txt_pin.getText().toString().isEmpty()) {
                    txt_pin.setError("Silahkan isi PIN anda");
                    txt_pin.requestFocus();
                } else {
                    cekPin(txt_pin.getText().toString());
                }
            }
        });
        return rootView;
    }

    private void cekPin(String pin) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("url", getString(R.string.endpoint) + "akun/pin/cek_pin.php");
        params.put("pin", pin);
        // token_trans ties the check to one transaction, and it stays null if setPinType was never
        // called.
        params.put("token_trans", token_trans);
        GueUtils.showSimpleProgressDialog(getActivity(), "", "Memeriksa PIN...", false);
        new HttpRequesterNew(getActivity(), params, 1, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(String response, int tipe_request) {
                // Replies that arrive after the dialog has left its activity are dropped.
                if (getActivity() == null) {
                    return;
                }
                try {
                    String status = new JSONObject(response).optString("status");
                    if (status.equals("ok")) {
                        // The listener hears true before the dialog closes. If onPinChecked was
                        // never set this throws, and the catch below only prints the error.
                        onPinChecked.isPinValid(true);
                        dismiss();
                    } else if (status.equals("pin_salah")) {
                        Toasty.error(getActivity(), "PIN yang anda masukkan salah", Toast.LENGTH_LONG).show();
                        // The dialog stays open with the wrong PIN still in the field, so the user
                        // can correct it and confirm again.
                        onPinChecked.isPinValid(false);
                    } else {
                        // Any other status, including a missing one, ends the check with no call
                        // to onPinChecked, so the caller hears nothing.
                        Toasty.error(getActivity(), "Gagal memeriksa PIN, silahkan ulangi transaksi", Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTimeOut() {

            }
        });
    }
}
