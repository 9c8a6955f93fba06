/*
 * Collects a bank card number, expiry month, expiry year and CVC, moving focus from field to field
 * as each one fills, then checks the fields and hands the values to the UI controller on a
 * background thread. Checking stops at the first bad field, which gets an inline error and a
 * toast. A progress dialog is kept in a field while the request runs; both result callbacks
 * dismiss and clear it on the UI thread. Success shows an alert that leads back to the previous
 * state, and failure shows the error text as a toast.
 */
package com.caldalio.umabase.ui.scenes;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.servicecallbacks.user.AddCardProcessCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.AsyncUtils;
import com.caldalio.umabase.util.ParserUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.patternedinput.PatternedTextWatcher;

import java.util.Calendar;

/**
 * Standard implementation for the Add Card scene.
 *
 */
public class StdAddCardScene extends Scene implements INavigateUpCapableScene,
        View.OnClickListener,
        AddCardProcessCallback {
    private EditText etCard,
            etYear,
            etMonth,
            etCVC;
    private ProgressDialog progressDialog;

    /**
     * Payment profile forwarded unchanged to the controller with every add-card request.
     */
    private final PaymentProfile setAsDefaultInProfile;

    public StdAddCardScene(final TakseeUIController tuiController,
                           final PaymentProfile setAsDefaultInProfile) {
        super(tuiController,
                R.layout.scn_std_addcard,
                R.string.addcard_title,
                R.drawable.minilogo,
                1,
                0,
                true);

        this.setAsDefaultInProfile = setAsDefaultInProfile;

        findViewById(R.id.addcard_btn_addCard).setOnClickListener(this);

        // keep reference to different fields that we will query later...
        etCard = (EditText) findViewById(R.id.addcard_et_card);
        etYear = (EditText) findViewById(R.id.addcard_et_year);
        etMonth = (EditText) findViewById(R.id.addcard_et_month);
        etCVC = (EditText) findViewById(R.id.addcard_et_cvc);
        findViewById(R.id.addcard_img_cvchelp).setOnClickListener(this);

        // Focus chain is card, then month, then year, then CVC; each watcher moves focus once its
        // own field reaches the length it expects.
        etCard.addTextChangedListener(new CardTransferFocusWatcher(etMonth));
        etMonth.addTextChangedListener(new TransferFocusWatcher(2, etYear));
        etYear.addTextChangedListener(new TransferFocusWatcher(2, etCVC));
    }

    /**
     * Length of the formatted card text at which the card field counts as full, spaces included.
     * The default of 19 matches the 19-character pattern "#### #### #### ####". AMEX is tested
     * first, then Diners, then Discover, and each test reads the raw field text.
     */
    private int _getFormattedCardLen() {
        if (_isAMEX())
            return 15 + 3;
        else if (_isDiners())
            return 15 + 8;
        else if(_isDiscover())
            return 15 + 8;

        return 15 + 4;
    }

    /**
     * Applies the grouped card pattern through the parent watcher, then moves focus when the text
     * reaches the length for the detected card type.
     */
    private class CardTransferFocusWatcher extends PatternedTextWatcher {
        private final View next;

        public CardTransferFocusWatcher(final View next) {
            super("#### #### #### ####");

            this.next = next;
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // The parent's handling runs before the length check, so the check sees the field as
            // that handling left it.
            super.afterTextChanged(editable);

            // if we have all visible symbols, transfer focus
            if (null != editable
                    && editable.length() >= _getFormattedCardLen()) {
                next.requestFocus();
            }
        }
    }

    /**
     * Moves focus once the field holds at least len characters. With len 2, typing "0" keeps focus
     * and "07" moves it. Because the test is >=, pasting longer text also moves focus.
     */
    private class TransferFocusWatcher implements TextWatcher {
        private final View next;
        private final int len;

        public TransferFocusWatcher(final int len, final View next) {
            this.len = len;
            this.next = next;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // not interested..
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // not interested..
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // if we have all visible symbols, transfer focus
            if (null != editable
                    && editable.length() >= len) {
                next.requestFocus();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // The keyboard is hidden on every click, including the CVC help icon.
        tuiController.hideSWKeyboard();

        if (v.getId() == R.id.addcard_btn_addCard) {
            _processAddCard();
        }
        else if(v.getId() == R.id.addcard_img_cvchelp) {
            // show info dlg....
            final AppCompatDialog dialog= new AppCompatDialog(getContext());
            dialog.setContentView(R.layout.dlg_cvchelp);
            // The help dialog closes through its close button or by being cancelled with back.
            dialog.setCancelable(true);
            dialog.setTitle(R.string.addcard_cvc);

            dialog.findViewById(R.id.dlgcvchelp_btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    private void _processAddCard() {
        if (validateFields())  {
            // Kept in a field so the result callbacks can dismiss it later.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.common_sendingRequest));
            progressDialog.show();

            // copy values here so we don't pass references to edit text elements
            // that may be used elsewhere...
            final String card= _getCardNumber();
            // The fields have already passed validation here, so the fallback of 0 is not expected
            // to be used.
            final int month = ParserUtils.parseInt(etMonth.getText().toString().trim(), 0);
            final int year = ParserUtils.parseInt(etYear.getText().toString().trim(), 0);
            final int cvc = ParserUtils.parseInt(etCVC.getText().toString().trim(), 0);
            final AddCardProcessCallback callback= this;

            // The controller call runs off the UI thread. The result arrives through onAddCardOk
            // or onAddCardError, which post their UI work to the UI thread themselves.
            AsyncUtils.execute(new Runnable() {
                @Override
                public void run() {
                    tuiController.processAddCard(callback,
                            StdAddCardScene.this.getContext(),
                            card,
                            month,
                            year,
                            cvc,
                            null,
                            setAsDefaultInProfile);
                }
            });
        }
    }

    /**
     * Checks card, month, year and CVC in that order, and each check runs only if all earlier ones
     * passed. For example, a valid card with month "13" flags only the month and never checks the
     * year or CVC.
     */
    private boolean validateFields() {
        boolean toReturn= ValidationUtils.validateCardNumber(_getCardNumber());
        if (false == toReturn)
            _showTextFieldError(R.string.addcard_error_badCardNumber, etCard);

        if (toReturn) {
            toReturn= validateMonth(etMonth.getText().toString());

            if (false == toReturn)
                _showTextFieldError(R.string.addcard_error_badMonth, etMonth);
        }

        if (toReturn) {
            toReturn= validateYear(etYear.getText().toString());

            if (false == toReturn)
                _showTextFieldError(R.string.addcard_error_badYear, etYear);
        }

        if (toReturn) {
            toReturn= validateCVC(etCVC.getText().toString());

            if (false == toReturn)
                _showTextFieldError(R.string.addcard_error_badCVC, etCVC);
        }

        return toReturn;
    }

    private String _getCardNumber() {
        // Strips the pattern's spaces, so "4111 1111 1111 1111" becomes "4111111111111111".
        return etCard.getText().toString().trim().replaceAll(" ", "");
    }

    /**
     * The message is shown both on the field itself and as a toast.
     */
    private void _showTextFieldError(final int res, final EditText field) {
        final String msg= getString(res);
        field.setError(msg);
        tuiController.showToast(msg, true, 3);
    }

    /**
     * Accepts one or two characters whose value is 1 to 12. "7" and "07" pass, while "0" and "13"
     * fail. Non-numeric text parses to 0 and fails.
     */
    private boolean validateMonth(final String month) {
        boolean toReturn= false;

        if (null != month && 0 < month.length()) {
            String tmp= month.trim();
            int len= tmp.length();

            if (0 < len && 3 > len) {
                int _month= ParserUtils.parseInt(tmp, 0);
                if (0 < _month && 13 > _month)
                    toReturn= true;
            }
        }

        return toReturn;
    }

    /**
     * Expects a two-character year and compares it with the current year modulo 100. If that is
     * 30, "29" fails and "30" or "99" pass.
     */
    private boolean validateYear(final String year) {
        boolean toReturn= false;

        if (null != year && 0 < year.length()) {
            String tmp= year.trim();
            int len= tmp.length();

            if (0 < len && 3 > len) {
                int _year= ParserUtils.parseInt(tmp, 0);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;

                if (_year >= currentYear)
                    toReturn= true;
            }
        }

        return toReturn;
    }

    /**
     * The length must equal the expected CVC length, which is 4 for AMEX and 3 otherwise.
     * Non-numeric text parses to -1 and fails the check below.
     */
    private boolean validateCVC(final String cvc) {
        boolean toReturn= false;

        if (null != cvc && 0 < cvc.length()) {
            String tmp= cvc.trim();
            int len= tmp.length();

            int _cvcLen= _getCVCLen();

            if (0 < len && _cvcLen == len) {
                int _cvc= ParserUtils.parseInt(tmp, -1);

                // 3-digit codes must stay below 1000, 4-digit ones below 10000
                if (_cvc >= 0) {
                    if (_cvcLen < 4)   {
                        if (1000 > _cvc)
                            toReturn= true;
                    }
                    else {
                        if (10000 > _cvc)
                            toReturn= true;
                    }
                }
            }
        }

        return toReturn;
    }

    /// Impl for AddCardProcessCallback
    @Override
    public void onAddCardOk() {
        // The callback thread is not assumed, so dialog and alert work is posted to the UI thread.
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    // Cleared after dismissing so a later callback does not dismiss the same
                    // dialog again.
                    progressDialog= null;
                }

                tuiController.showAlert(R.string.addcard_msg_title,
                        getString(R.string.addcard_msg_cardAddedOK),
                        1,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runnable handed to the alert; it returns to the previous state.
                                tuiController.backToPrevState();
                            }
                        });
            }
        });
    }

    @Override
    public void onAddCardError(final String error) {
        tuiController.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Same cleanup as the success path before the error toast.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog= null;
                }

                tuiController.showToast(error, true, 3);
            }
        });
    }
    /// END Impl for AddCardProcessCallback

    @Override
    public void onNavigateUp() {
        tuiController.backToPrevState();
    }

    /**
     * The expected CVC length follows the card type: 4 digits for AMEX, 3 for every other card.
     */
    private int _getCVCLen() {
        return _isAMEX() ?
                4 :
                3;
    }

    /**
     * Reads the raw field text, spaces included, unlike _getCardNumber.
     */
    private boolean _isAMEX() {
        return ValidationUtils.isAMEX(etCard.getText().toString());
    }

    private boolean _isDiners() {
        return ValidationUtils.isDinersClub(etCard.getText().toString());
    }

    private boolean _isDiscover() {
        return ValidationUtils.isDiscover(etCard.getText().toString());
    }
}
