/*
 * Shows a screen where the user picks part of their CAM balance with a seek bar, sees the
 * resulting money amount at the passed-in rate, and enters phone or card payout details. onCreate
 * reads the balance, frozen balance and rate from the launching intent and wires all views. Every
 * input listener funnels into sendButtonEnabled, which combines field validity, a positive
 * selected amount, the frozen balance and the sending flag. Tapping send calls cashOut, which
 * builds a JSON payment string and posts it through Api. On success the activity returns
 * CODE_SUCCESS with the sent amount; on failure sending is allowed again.
 */
package com.ixrinor.pro.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixrinor.pro.R;
import com.ixrinor.pro.api.Api;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class ExchangeCAMActivity extends FragmentActivity {

    /**
     * Keys of the float extras read in onCreate; EXTRA_BALANCE_FROZEN is also reused on the result
     * intent to carry the amount just sent.
     */
    public static final String EXTRA_BALANCE = "balance";
    public static final String EXTRA_BALANCE_FROZEN = "balance_frozen";
    public static final String EXTRA_EXCHANGE_PRICE = "exchange_price";

    public static final int CODE_EXCHANGE = 22001;
    /**
     * Result code set only when the cash-out callback reports no error.
     */
    public static final int CODE_SUCCESS = 22002;

    /**
     * Adapter positions of wayOutSpinner; they must match the order in which "На телефон" and "На
     * карту" are added in onCreate.
     */
    private final int ITEM_PHONE = 0;
    private final int ITEM_CARD = 1;

    private float balance;
    private float balanceFrozen;
    private float excangePrice;
    private TextView selectCAMs;
    /**
     * Parsed by setYouGetMoney from the selectCAMs text, so it holds the one-decimal value shown
     * to the user, not the raw seek bar amount.
     */
    private float selectCAMsValue;
    private TextView allCAMs;
    private TextView camRateNow;
    private TextView youGetMoney;
    private Spinner wayOutSpinner;
    private Spinner operatorSpinner;
    private EditText phoneNumber;
    private Spinner cardSpinner;
    private EditText cardNumber;
    private EditText cardUserName;
    private SeekBar balanceSeekbar;
    private Button sendButton;
    private Button cancelButton;

    private Api mApi;
    /**
     * Set from the send click until a failed response; while true, sendButtonEnabled never
     * re-enables the button, so one request is in flight at a time.
     */
    private boolean sending;

    @Override
    protected void onStart() {
        super.onStart();
        Statistics.startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Statistics.stopActivity(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the window does not close this screen, so a pending request is not
        // abandoned by a stray tap.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.exchange_cam);

        mApi = new Api(new AQuery(this));

        Intent intent = getIntent();
        if(intent != null) {
            balance = intent.getExtras().getFloat(EXTRA_BALANCE);
            balanceFrozen = intent.getExtras().getFloat(EXTRA_BALANCE_FROZEN);
            excangePrice = intent.getExtras().getFloat(EXTRA_EXCHANGE_PRICE);
        }

        selectCAMs = (TextView)findViewById(R.id.selectCAMs);
        // Seeded with "0.0" so the Float.valueOf parse in setYouGetMoney succeeds before the seek
        // bar has moved.
        selectCAMs.setText(String.valueOf(0.0F));
        selectCAMsValue = 0.0F;

        allCAMs = (TextView)findViewById(R.id.allCAMs);
        allCAMs.setText(String.valueOf(balance));

        camRateNow = (TextView)findViewById(R.id.camRateNow);
        camRateNow.setText(String.valueOf(excangePrice) + Html.fromHtml("&#x20bd") + " / 1CAM");

        youGetMoney = (TextView)findViewById(R.id.youGetMoney);
        setYouGetMoney();

        ArrayList<String> spinnerArrayWayOut = new ArrayList<String>();
        spinnerArrayWayOut.add("На телефон");
        spinnerArrayWayOut.add("На карту");

        ArrayAdapter<String> spinnerAaWayOut = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayWayOut);
        spinnerAaWayOut.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        wayOutSpinner = (Spinner)findViewById(R.id.way_out);
        wayOutSpinner.setAdapter(spinnerAaWayOut);
        // The mode listener relies on Spinner delivering the selection callback after onCreate has
        // assigned operatorSpinner, phoneNumber and the card fields below. Switching mode hides
        // the other method's fields, blanks them and moves focus to the first field of the chosen
        // method.
        wayOutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case (ITEM_PHONE):
                        operatorSpinner.setVisibility(View.VISIBLE);
                        phoneNumber.setVisibility(View.VISIBLE);
                        cardSpinner.setVisibility(View.GONE);
                        cardNumber.setVisibility(View.GONE);
                        cardUserName.setVisibility(View.GONE);
                        cardNumber.setText("");
                        cardUserName.setText("");
                        cardNumber.clearFocus();
                        cardUserName.clearFocus();
                        phoneNumber.requestFocus();
                        break;
                    case (ITEM_CARD):
                        cardSpinner.setVisibility(View.VISIBLE);
                        cardNumber.setVisibility(View.VISIBLE);
                        cardUserName.setVisibility(View.VISIBLE);
                        operatorSpinner.setVisibility(View.GONE);
                        phoneNumber.setVisibility(View.GONE);
                        phoneNumber.setText("");
                        phoneNumber.clearFocus();
                        cardNumber.requestFocus();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These labels are sent verbatim as phoneProvider in cashOut.
        ArrayList<String> spinnerArrayOperator = new ArrayList<String>();
        spinnerArrayOperator.add("МТС");
        spinnerArrayOperator.add("Мегафон");
        spinnerArrayOperator.add("Yota");
        spinnerArrayOperator.add("Теле2");
        spinnerArrayOperator.add("Билайн");

        ArrayAdapter<String> spinnerAaOperator = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayOperator);
        spinnerAaOperator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        operatorSpinner = (Spinner)findViewById(R.id.operators);
        operatorSpinner.setAdapter(spinnerAaOperator);
        operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The selected label is sent verbatim as cardType in cashOut.
        ArrayList<String> spinnerArrayCard = new ArrayList<String>();
        spinnerArrayCard.add("VISA");
        spinnerArrayCard.add("MasterCard");

        ArrayAdapter<String> spinnerAaCard = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArrayCard);
        spinnerAaCard.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        cardSpinner = (Spinner)findViewById(R.id.cards);
        cardSpinner.setAdapter(spinnerAaCard);
        cardSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        phoneNumber = (EditText) findViewById(R.id.phone_number);
        // A terminated mask stops accepting input once the phone pattern is full; installOnAndFill
        // writes the mask's fixed part into the field at once.
        final MaskImpl phoneSlots = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER);
        final FormatWatcher phoneFormatWatcher = new MaskFormatWatcher(phoneSlots);
        phoneFormatWatcher.installOnAndFill(phoneNumber);
        phoneFormatWatcher.setCallback(new FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(FormatWatcher formatWatcher, String s) {
                // Formatting characters are stripped before validation; the button also needs a
                // positive selected amount.
                sendButtonEnabled(Utils.isValidPhone(getUnformatPhone(s)) && selectCAMsValue > 0.0F);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }
        });

        cardNumber = (EditText) findViewById(R.id.card_number);
        final MaskImpl cardSlots = MaskImpl.createTerminated(PredefinedSlots.CARD_NUMBER_STANDARD_MASKABLE);
        final FormatWatcher cardFormatWatcher = new MaskFormatWatcher(cardSlots);
        cardFormatWatcher.installOnAndFill(cardNumber);
        cardFormatWatcher.setCallback(new FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(FormatWatcher formatWatcher, String s) {
                // Also checks the holder name from the other field, so the button reflects both
                // card inputs together.
                sendButtonEnabled(Utils.isValidCard(getUnformatCard(s)) && Utils.isValidCardUserName(cardUserName.getText().toString()) && selectCAMsValue > 0.0F);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }
        });

        cardUserName = (EditText)findViewById(R.id.card_user_name);
        // AllCaps upper-cases input, then the second filter rejects a whole inserted chunk if any
        // character in it is neither a space nor a letter. Returning null keeps the chunk as
        // typed. For example, pasting "ANNA IVANOVA" is accepted, while "ANNA 2" inserts nothing.
        cardUserName.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (Character.isSpaceChar(source.charAt(i))) {
                                continue;
                            } else if (!Character.isLetter(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
        cardUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the card number callback, with the name taken from the changing
                // text.
                sendButtonEnabled(Utils.isValidCard(getUnformatCard(cardNumber.getText().toString())) && Utils.isValidCardUserName(s.toString()) && selectCAMsValue > 0.0F);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton = (Button)findViewById(R.id.send_request);
        sendButtonEnabled(false);
        // The flag is set and the button disabled before the request starts, so a second tap
        // cannot send a duplicate.
        sendButton.setOnClickListener((v)->{sending = true; sendButton.setEnabled(false); cashOut();});

        cancelButton = (Button)findViewById(R.id.exchange_cancel);
        cancelButton.setOnClickListener((view)->{finish();});

        balanceSeekbar = (SeekBar) findViewById(R.id.balance_seekbar);
        balanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float camAmount = getCAMValue(progress);
                // Share of the balance that is not frozen. For example, balance 100 and frozen 25
                // give 75, so progress above 75 is pulled back.
                float availablePercent = 100F * (balance - balanceFrozen) / balance;

                if(progress > availablePercent){
                    // setProgress fires onProgressChanged again with the clamped value. That
                    // nested call takes the else branch and updates the texts; this outer call
                    // still sees the previous selectCAMsValue below.
                    seekBar.setProgress((int)(100F * (balance - balanceFrozen) / balance));
                }else{
                    // Truncates to one decimal. For example, 12.37 becomes floor(123.7) / 10 =
                    // 12.3. Commas from locales that use them as decimal separators are turned
                    // into dots so setYouGetMoney can parse the text.
                    String str = String.format("%.1f", Math.floor(camAmount * 10) / 10).replaceAll(",", ".");
                    selectCAMs.setText(str);
                    setYouGetMoney();
                }

                // With no amount selected the button stays off whatever the payout fields hold;
                // otherwise only the fields of the current payout method are checked.
                if(selectCAMsValue > 0.0F) {
                    if(wayOutSpinner.getSelectedItemPosition() == ITEM_PHONE){
                        sendButtonEnabled(Utils.isValidPhone(getUnformatPhone(phoneNumber.getText().toString())));
                    }else if(wayOutSpinner.getSelectedItemPosition() == ITEM_CARD){
                        sendButtonEnabled(Utils.isValidCard(getUnformatCard(cardNumber.getText().toString())) && Utils.isValidCardUserName(cardUserName.getText().toString()));
                    }
                }else{
                    sendButtonEnabled(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        balanceSeekbar.setProgress(0);
        // The secondary bar marks the frozen share. For example, balance 100 and frozen 25 show
        // 25.
        balanceSeekbar.setSecondaryProgress((int)(100F * balanceFrozen / balance));
    }

    private void sendButtonEnabled(boolean enable){
        // Any nonzero frozen balance locks the button with a "processing" label regardless of
        // input.
        if(balanceFrozen != 0.0F){
            sendButton.setEnabled(false);
            sendButton.setText("Заявка обрабатывается");
        }else{
            sendButton.setEnabled(enable && !sending);
        }
    }

    private float getCAMValue(int progress){
        // Takes progress percent of the balance, then subtracts the remainder modulo 0.01 to drop
        // digits past hundredths. For example, balance 14.912 at 50 gives 7.456, which becomes
        // about 7.45. Float arithmetic can leave tiny errors.
        return (balance * progress / 100) - (balance * progress / 100 % 0.01F);
    }

    private void setYouGetMoney(){
        // Does nothing if either view is not yet bound.
        if(youGetMoney != null && selectCAMs != null){
            selectCAMsValue = Float.valueOf(selectCAMs.getText().toString());
            // Money shown is the selected amount times the rate. For example, 12.3 × 2.5 = 30.75,
            // printed with whatever digits float formatting yields, plus the currency sign.
            youGetMoney.setText(String.valueOf(selectCAMsValue * excangePrice) + Html.fromHtml("&#x20bd"));
        }
    }

    private void cashOut(){
        String payment = "";
        // Only the selected method's fields are read. The phone number is sent as formatted in the
        // field, not stripped like it is for validation.
        switch (wayOutSpinner.getSelectedItemPosition()){
            case (ITEM_PHONE):{
                String operator = operatorSpinner.getSelectedItem().toString();
                String phone = phoneNumber.getText().toString();
                payment = "{\"paymentType\":\"phone\",\"phoneProvider\":\"" + operator + "\",\"phoneNumber\":\"" + phone + "\"}";
                break;
            }case (ITEM_CARD):{
                String cardType = cardSpinner.getSelectedItem().toString();
                String cardNo = cardNumber.getText().toString();
                String userName = cardUserName.getText().toString();
                payment = "{\"paymentType\":\"card\",\"cardType\":\"" + cardType + "\",\"cardNumber\":\"" + cardNo + "\",\"name\":\"" + userName + "\"}";
                break;
            }
        }

        mApi.cashOut(selectCAMsValue, excangePrice, payment, null, new AjaxCallback<JustResponse>(){
            @Override
            public void callback(String url, JustResponse object, AjaxStatus status) {
                // A true result from handleErrorWithToast is treated as failure: the flag is
                // cleared and the button re-evaluated. If the frozen balance is nonzero, the
                // button still stays locked.
                if(Api.handleErrorWithToast(ExchangeCAMActivity.this, status, object == null ? null : object.getError())) {
                    sending = false;
                    sendButtonEnabled(true);
                    return;
                }

                Intent intent = new Intent();
                // The caller receives the sent amount under the frozen-balance key.
                intent.putExtra(EXTRA_BALANCE_FROZEN, selectCAMsValue);
                setResult(CODE_SUCCESS, intent);

                Toast.makeText(ExchangeCAMActivity.this, "Заявка отправлена", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private String getUnformatPhone(String phone){
        // Removes plus signs, spaces, brackets and dashes. For example, "+7 (912) 345-67-89"
        // becomes "79123456789".
        return phone.replaceAll("\\+", "").replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "");
    }

    private String getUnformatCard(String card){
        // Removes the group spaces. For example, "4276 1234 5678 9012" becomes "4276123456789012".
        return card.replaceAll(" ", "");
    }
}
