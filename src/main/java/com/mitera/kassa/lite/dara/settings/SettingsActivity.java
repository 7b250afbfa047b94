/*
 * Settings screen that loads seller credentials, the currency choice, a sponsor login and several
 * feature flags from preferences into the form, then writes them back. Saving first checks the
 * seller fields and sends a ping-pong request. Only its success callback persists anything, and it
 * then finishes the activity with a "wasChange" extra. A barcode scan, returned through
 * onActivityResult, can fill the ID and key fields. The currency is chosen from four radio groups
 * that one shared listener keeps mutually exclusive, and a hidden tap sequence on the info text
 * toggles the app mode.
 */
package com.mitera.kassa.lite.dara.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mitera.kassa.lite.R;
import com.mitera.kassa.lite.api.Seller;
import com.mitera.kassa.lite.api.dara.discount.online.repeater.SaleOfflineReqRepeater;
import com.mitera.kassa.lite.api.dara.ping.pong.PingPongRequestData;
import com.mitera.kassa.lite.api.dara.ping.pong.PingPongRequestManager;
import com.mitera.kassa.lite.api.finance.currency.Currency;
import com.mitera.kassa.lite.app.App;
import com.mitera.kassa.lite.app.BaseAppActivity;
import com.mitera.kassa.lite.app.BigToast;
import com.mitera.kassa.lite.app.update.UpdateWatcher;
import com.mitera.kassa.lite.barcode.scanner.BarcodeScanner;
import com.mitera.kassa.lite.network.request.ReqBadResponse;
import com.mitera.kassa.lite.network.request.manager.RequestCallback;
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer;
import com.mitera.kassa.lite.verifier.DataVerifier;
import com.mitera.kassa.lite.verifier.SubjectVerifyResult;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActivity extends BaseAppActivity {

    public static final int SETTINGS_REQUEST_CODE = 1234;

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsActivity.class);

    private GoogleApiClient client;

    /**
     * The four groups act as one choice set: checking a button in one group clears the other
     * three.
     */
    private RadioGroup[] currencyButtonGroupList;

    private EditText edId;
    private EditText edKey;
    private EditText sponsor;
    private EditText maxOnlinePayPercent;

    private CheckBox cbAskIdTovar;
    private CheckBox cbAutoSaleRepeat;
    private CheckBox cbCardPayments;
    private CheckBox cbCashWithdrawal;

    /**
     * Working copy of the form's seller data. Preferences fill it in onCreate, and the currency
     * listener, barcode results and saveData all update it.
     */
    private Seller seller = new Seller();

    /**
     * Returned to the caller as the "wasChange" extra. It is set to true only in the ping-pong
     * success callback, so leaving after a failed save reports false.
     */
    private boolean wasChange;

    /**
     * Заглушка, которой заменяется ключ после считывания его из бд, чтобы его не менять внезапно
     */
    private static final String KEY_FIELD_CHARS = "************************";

    private void setUpAppVersion() {
        TextView appVersion = findViewById(R.id.text_app_version);
        UpdateWatcher updateWatcher = UpdateWatcher.getInstance();
        appVersion.setText(
                getString(
                        R.string.settings_screen_app_version_text_template,
                        updateWatcher.getCurrentVersionName(this),
                        updateWatcher.getCurrentVersionCode(this)
                )
        );
    }

    private void setUpPrivacyLink() {
        TextView privacyLink = findViewById(R.id.text_privacy_link);
        privacyLink.setOnClickListener(v -> {
            String url = getString(R.string.settings_screen_privacy_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
    }

    private void setUpKeyIdScannerButton() {
        View btScannBarCode = findViewById(R.id.btn_scann_bar_code);
        btScannBarCode.setOnClickListener(v -> BarcodeScanner.openScanner(this, seller));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        edId = findViewById(R.id.edId);
        edKey = findViewById(R.id.edKey);
        sponsor = findViewById(R.id.sponsor);

        cbAskIdTovar = findViewById(R.id.cbAskIdTovar);
        cbAutoSaleRepeat = findViewById(R.id.check_box_auto_repeat_failed_sales);
        cbCardPayments = findViewById(R.id.check_box_card_payments);
        cbCashWithdrawal = findViewById(R.id.check_box_cash_withdrawal);

        currencyButtonGroupList = new RadioGroup[]{
                findViewById(R.id.currencyButtonGroup1),
                findViewById(R.id.currencyButtonGroup2),
                findViewById(R.id.currencyButtonGroup3),
                findViewById(R.id.currencyButtonGroup4),
        };

        setUpAppVersion();
        setUpCurrencyButtons();
        setUpPrivacyLink();
        setUpKeyIdScannerButton();

        // Sponsor and the card and cash flags load whether or not a seller is set up. The item-ID
        // and auto-repeat flags load only for a set-up seller.
        sponsor.setText(readSponsorLogin());
        cbCardPayments.setChecked(isDaraCardPaymentEnable());
        cbCashWithdrawal.setChecked(isCashWithdrawalEnable());

        seller.readSettings(this);
        if (seller.isSetUp()) {
            edId.setText(seller.getId());
            // The real key is never shown. The mask goes in its place, and saveData treats an
            // unchanged mask as "keep the stored key".
            edKey.setText(KEY_FIELD_CHARS);

            // Checking the matching button fires the currency listener, which sets the seller's
            // currency again from the button tag.
            checkCurrencyButtonByTag(seller.getCurrency().getTag());

            cbAskIdTovar.setChecked(isItemIdEnable());
            cbAutoSaleRepeat.setChecked(isAutoSaleRepeatEnable());
        }

        // The click counter lives in this anonymous listener, so it persists across taps for as
        // long as the activity lives.
        findViewById(R.id.text_info).setOnClickListener(new View.OnClickListener() {
            private int developerSettingsClickCounter = 0;

            @Override
            public void onClick(View v) {
                // The gesture only counts while both checkboxes are unchecked and the seller's
                // currency tag is "KGS". Any other state resets the count.
                if (cbAskIdTovar.isChecked() || cbAutoSaleRepeat.isChecked() ||
                    !seller.getCurrency().getTag().toString().equals("KGS")) {
                    developerSettingsClickCounter = 0;
                    return;
                }

                // The counter goes 0→4 on the first four qualifying taps. The fifth sees 4,
                // toggles the mode and resets, so it takes five taps in a row.
                if (developerSettingsClickCounter == 4) {
                    developerSettingsClickCounter = 0;

                    App.changeAppMode(SettingsActivity.this);

                    Toast.makeText(
                            SettingsActivity.this,
                            "Mode: " + App.getAppMode() + "\nEndpoint:" + App.getEndpoint(),
                            Toast.LENGTH_SHORT
                    ).show();

                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // getSystemService may return null, in which case the vibration is skipped.
                    if (vibrator != null) vibrator.vibrate(120);
                } else developerSettingsClickCounter++;
            }
        });
    }

    public void saveData(View v) {

        // The ID and key are written into seller before verification, so they stay changed in
        // memory even if the save later fails.
        seller.setId(edId.getText().toString().trim());

        String key = edKey.getText().toString().trim();
        // If the field still holds the mask, the stored key is left as is. A key typed or scanned
        // in replaces it.
        if (!key.equals(KEY_FIELD_CHARS)) {
            seller.setKey(key);
        }

        // onFailed and onError only show a message: nothing is persisted and the screen stays open
        // for another try.
        final RequestCallback<String> callback = new RequestCallback<String>() {

            @Override
            public void onSuccess(@NotNull String message) {
                seller.saveSetting(SettingsActivity.this);
                saveSponsorLogin(sponsor.getText().toString());
                saveItemIdEnableState();
                saveDaraCardPaymentEnableState();
                saveCashWithdrawalEnableState();
                // Auto-repeat is saved last because it also passes the new state to
                // SaleOfflineReqRepeater.
                saveAutoSaleRepeatState();

                // Must be set before closeActivity, which copies it into the result intent.
                wasChange = true;

                BigToast.makeText(SettingsActivity.this,
                        message, Toast.LENGTH_LONG).show();

                closeActivity();
            }

            @Override
            public void onFailed(@NotNull ReqBadResponse response) {
                BigToast.makeText(SettingsActivity.this,
                        response.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(@NotNull ReqBadResponse response) {
                BigToast.makeText(SettingsActivity.this,
                        getString(R.string.settings_screen_msg_save_failed) + " " + response.getMessage(),
                        Toast.LENGTH_LONG).show();
            }

        };

        PingPongRequestData data = new PingPongRequestData(seller);
        // The check uses the no-currency field set, so a missing currency does not block the
        // request. On failure no request is sent and the first failed field's message is shown.
        SubjectVerifyResult verifyResult = new DataVerifier(data)
                .verify(PingPongRequestData.VERIFY_FIELD_SELLER_NO_CURRENCY);

        if (verifyResult.isOk()) {
            LOGGER.info("Sending API:Ping-Pong request...");

            BigToast.makeText(this,
                    getString(R.string.settings_screen_msg_sending_ping_pong), Toast.LENGTH_SHORT).show();

            PingPongRequestManager.getInstance().newRequest(this, data, callback);
        } else {
            BigToast.makeText(this, verifyResult.getFirstFailed().getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private boolean isAutoSaleRepeatEnable() {
        // The default is the checkbox's current state, so when the key is absent the box keeps
        // whatever state it already has.
        boolean autoRepeatFromDb = PreferencesStorageExplorer
                .getInstance(this)
                .getBoolean("auto_repeat_sale_requests", cbAutoSaleRepeat.isChecked());

        return autoRepeatFromDb;
    }

    private boolean isDaraCardPaymentEnable() {
        boolean cardPaymentEnabledFromDb = PreferencesStorageExplorer
                .getInstance(this)
                .getBoolean("card_payments_enabled", cbCardPayments.isChecked());

        return cardPaymentEnabledFromDb;
    }

    private boolean isItemIdEnable() {
        boolean askIdEnabledFromDb = PreferencesStorageExplorer
                .getInstance(this)
                .getBoolean("ask_item_id", cbAskIdTovar.isChecked());

        return askIdEnabledFromDb;
    }

    private boolean isCashWithdrawalEnable() {
        boolean cashWithdrawalEnabledFromDb = PreferencesStorageExplorer
                .getInstance(this)
                .getBoolean("cash_withdrawal_enabled", cbCashWithdrawal.isChecked());

        return cashWithdrawalEnabledFromDb;
    }

    private void saveDaraCardPaymentEnableState() {
        PreferencesStorageExplorer
                .getInstance(this)
                .saveBoolean("card_payments_enabled", cbCardPayments.isChecked());
    }

    private void saveAutoSaleRepeatState() {
        boolean currentState = cbAutoSaleRepeat.isChecked();
        PreferencesStorageExplorer
                .getInstance(this)
                .saveBoolean("auto_repeat_sale_requests", currentState);

        new SaleOfflineReqRepeater(this).checkRepeater(currentState);
    }

    private void saveCashWithdrawalEnableState() {
        PreferencesStorageExplorer
                .getInstance(this)
                .saveBoolean("cash_withdrawal_enabled", cbCashWithdrawal.isChecked());
    }

    private void saveItemIdEnableState() {
        PreferencesStorageExplorer
                .getInstance(this)
                .saveBoolean("ask_item_id", cbAskIdTovar.isChecked());
    }

    /**
     * Text that does not parse leaves percent at -1. Only 0–100 inclusive is stored: "abc" and
     * "150" show the range message and return false, while "100" is saved and returns true.
     */
    private boolean saveMaxOninePayPercent() {
        int percent = -1;
        try {
            percent = Integer.parseInt(maxOnlinePayPercent.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }

        if (percent < 0 || percent > 100) {
            String toastMsg = getString(
                    R.string.settings_screen_cannot_save_max_online_pay_percent, 0, 100);
            BigToast.makeText(
                    getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            return false;
        } else {
            PreferencesStorageExplorer
                    .getInstance(this)
                    .saveInt("max_online_pay_percent", percent);
            return true;
        }
    }

    private int readMaxOninePayPercent() {
        // 100 is returned when nothing has been stored.
        return PreferencesStorageExplorer
                .getInstance(this)
                .getInt("max_online_pay_percent", 100);
    }

    private void saveSponsorLogin(String sponsorStr) {
        PreferencesStorageExplorer
                .getInstance(this)
                .saveString("sponsor_login", sponsorStr.trim());
    }

    private String readSponsorLogin() {
        return PreferencesStorageExplorer
                .getInstance(this)
                .getString("sponsor_login", "");
    }

    private void setUpCurrencyButtons() {
        // Clearing the other groups fires this listener for them with an id that matches no
        // button. findViewById then returns null, so those calls do nothing and do not overwrite
        // the currency.
        RadioGroup.OnCheckedChangeListener currencyButtonChangeListener = (group, checkedId) -> {
            RadioButton button = group.findViewById(checkedId);
            if (button != null) {
                if (button.isChecked()) {
                    // Clear others groups checked state
                    for (RadioGroup cGroup : currencyButtonGroupList) {
                        if (cGroup != group) {
                            cGroup.clearCheck();
                        }
                    }
                }
                // The currency is built from the button's tag text, so each currency button's tag
                // must hold a currency tag name.
                seller.setCurrency(new Currency(button.getTag().toString()));
            }
        };

        for (RadioGroup cGroup : currencyButtonGroupList) {
            cGroup.setOnCheckedChangeListener(currencyButtonChangeListener);
        }
    }

    /**
     * Groups are searched in array order for a button tagged with the enum name. The first match
     * is checked and the search stops; with no match, every button stays unchecked.
     */
    private void checkCurrencyButtonByTag(Currency.Tag tag) {
        RadioButton currentBtn;
        for (RadioGroup cGroup : currencyButtonGroupList) {
            currentBtn = (RadioButton) cGroup.findViewWithTag(tag.name());
            if (currentBtn != null) {
                currentBtn.setChecked(true);
                return;
            }
        }
    }

    public void backButtonKeyListener(View v) {
        closeActivity();
    }

    private void closeActivity() {
        Intent data = new Intent();
        data.putExtra("wasChange", wasChange);

        // RESULT_OK is used on every exit, including Back, so callers must read "wasChange" to
        // know whether settings were saved.
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner helper turns any activity result into one of the result codes handled below.
        BarcodeScanner.BarCodeResult res = BarcodeScanner.processActivityResult(requestCode, resultCode, data);

        switch (res.getResultCode()) {
            case BarcodeScanner.BarCodeResult.RESULT_CODE_OK: {
                // On success the key is shown in full rather than masked, so the next saveData
                // stores it. If parsing the data fails, the fields stay unchanged and only an
                // error is shown.
                if (seller.fillByBarcodeData(res.getResultData())) {
                    edId.setText(seller.getId());
                    edKey.setText(seller.getKey());
                } else {
                    BigToast.makeText(this,
                            getString(R.string.settings_screen_scanner_error_1),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case BarcodeScanner.BarCodeResult.RESULT_CODE_SCANNER_ERROR: {
                BigToast.makeText(this,
                        getString(R.string.settings_screen_scanner_error_2,
                                res.getResultCode(), res.getResultData()),
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Both codes show the same short message, which includes the numeric result code.
            case BarcodeScanner.BarCodeResult.RESULT_CODE_UNKNOWN_ERROR:
            case BarcodeScanner.BarCodeResult.RESULT_CODE_EMPTY_INTENT_CONTENT: {
                BigToast.makeText(this,
                        getString(R.string.settings_screen_scanner_error_0,
                                res.getResultCode()),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case BarcodeScanner.BarCodeResult.RESULT_CODE_NO_CAMERA_PERMISSIONS: {
                BigToast.makeText(this,
                        getString(R.string.settings_screen_scanner_no_camera_access),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

}
