/*
 * Runs the main sales screen: it gathers the buyer login (card id or phone), price, discount
 * percent and an optional item id from the form into payload objects, then sends them to a helper
 * machine or to the payment and cash withdrawal screens. Results from the register, settings,
 * scanner, payment and history screens come back through onActivityResult, which refills, reloads
 * or clears the form. The seller is read from settings in onCreate and read again after a settings
 * change, and prefStorage keeps the discount and item id between sales. setUpViews and the
 * prefStorage assignment must run before any code that reads these fields. appUpdateAvailable is
 * kept across recreation in the instance state bundle.
 */
package com.mitera.kassa.lite.dara.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitera.kassa.lite.R;
import com.mitera.kassa.lite.api.Buyer;
import com.mitera.kassa.lite.api.DaraCard;
import com.mitera.kassa.lite.api.Seller;
import com.mitera.kassa.lite.api.dara.DaraPayload;
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalPayload;
import com.mitera.kassa.lite.api.dara.discount.online.DaraOnlineDiscount;
import com.mitera.kassa.lite.api.dara.discount.qr.DaraQRDiscount;
import com.mitera.kassa.lite.api.dara.payment.DaraPayment;
import com.mitera.kassa.lite.api.finance.Bank;
import com.mitera.kassa.lite.api.finance.Coin;
import com.mitera.kassa.lite.api.finance.currency.Currency;
import com.mitera.kassa.lite.api.finance.currency.exchange.rate.ExchangeRate;
import com.mitera.kassa.lite.app.AppUtils;
import com.mitera.kassa.lite.app.BaseAppActivity;
import com.mitera.kassa.lite.app.BigToast;
import com.mitera.kassa.lite.app.component.ShopBalanceStateDisplayComponent;
import com.mitera.kassa.lite.app.update.UpdateWatcher;
import com.mitera.kassa.lite.app.view.edittext.DaraCardEditText;
import com.mitera.kassa.lite.app.view.edittext.PhoneNumberEditText;
import com.mitera.kassa.lite.barcode.scanner.BarcodeScanner;
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannerActivity;
import com.mitera.kassa.lite.dara.DiscountCalculator;
import com.mitera.kassa.lite.dara.cash.withdrawal.DaraCashWithdrawalActivity;
import com.mitera.kassa.lite.dara.history.screen.ChronicleHistoryActivity;
import com.mitera.kassa.lite.dara.main.dialog.action.DaraActionDialogFragment;
import com.mitera.kassa.lite.dara.payment.DaraPaymentActivity;
import com.mitera.kassa.lite.dara.register.RegisterActivity;
import com.mitera.kassa.lite.dara.settings.SettingsActivity;
import com.mitera.kassa.lite.network.request.ReqBadResponse;
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer;
import com.mitera.kassa.lite.verifier.DataVerifier;
import com.mitera.kassa.lite.verifier.SubjectVerifyResult;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BaseAppActivity {

    /**
     * Key for the update flag in the instance state bundle, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private final static String APP_UPDATE_AVAILABLE_BUNDLE_KEY = "app_update_available";
    /**
     * One tag is used both to show the action dialog and to find it again after the screen is
     * recreated.
     */
    private final static String ACTION_DIALOG_TAG = "dara_action_type_dialog_fragment";
    private final static Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);
    private CheckBox saleByPhoneNumber;
    private Button sendDataButton;
    private TextView helpButton;
    private ImageView registerButton;
    private EditText editTextBuyerLogin;
    private EditText editTextPrice;
    private EditText editTextDiscountPercent;
    private EditText editTextDiscountCurrency;
    private EditText editTextItemId;
    private FrameLayout itemIdContainer;
    private ImageView appVersionStatusButton;
    private TextView textViewExchangeRate;
    private DiscountCalculator discountCalculator;
    private ScrollView scrollView;
    private ImageButton createQrBillButton;
    private ShopBalanceStateDisplayComponent shopBalanceDisplayComp;
    private PreferencesStorageExplorer prefStorage;
    private GoogleApiClient client;
    /**
     * Starts empty and is filled by readSettings in onCreate and again after settings report a
     * change; every payload gets this same instance in grabDataForSale.
     */
    private Seller seller = new Seller();
    /**
     * Set to true only by the version check callback or by restored state, and never set back to
     * false while the screen lives.
     */
    private boolean appUpdateAvailable = false;
    /**
     * The card and phone watchers are swapped on the buyer login field so that only one of them
     * formats the text at a time.
     */
    private TextWatcher daraCardTextWatcher;
    private TextWatcher phoneNumberTextWatcher;

    /**
     * Binds every view field; it must run before any method that touches these fields, or they are
     * still null. The scan button is wired straight to ScanCard here and keeps no field.
     */
    private void setUpViews() {
        scrollView = findViewById(R.id.scrollView);
        saleByPhoneNumber = findViewById(R.id.check_box_sale_by_phone_number);
        findViewById(R.id.btn_scann_bar_code_img).setOnClickListener(this::ScanCard);
        registerButton = findViewById(R.id.btn_register);
        editTextBuyerLogin = findViewById(R.id.edCartNum);
        editTextPrice = findViewById(R.id.edSumma);
        editTextDiscountPercent = findViewById(R.id.edit_text_discount_percent);
        editTextDiscountCurrency = findViewById(R.id.edit_text_discount_currency);
        editTextItemId = findViewById(R.id.edIdTovar);
        itemIdContainer = findViewById(R.id.itemIdFrameLayoutContainer);
        textViewExchangeRate = findViewById(R.id.tvKurs);
        appVersionStatusButton = findViewById(R.id.app_version_status_button);
        createQrBillButton = findViewById(R.id.btn_create_qr_bill);
        sendDataButton = findViewById(R.id.btn_send_data);
        helpButton = findViewById(R.id.btn_help);
    }

    /**
     * Returns early while the rate text view or price field is unbound. A value is shown only when
     * the currency differs from the API basic currency and the rate is loaded, so a seller priced
     * in the basic currency always sees the not-loaded text. The price and currency-discount hints
     * change only for a non-null rate.
     */
    private void updateCurrencyTextViews(ExchangeRate rate) {
        if (textViewExchangeRate == null || editTextPrice == null) {
            return;
        }
        final String currencyTag = rate.getCurrency().getTag().toString();
        if (rate.getCurrency() != Bank.getAPI_BASIC_CURRENCY() && rate.isLoaded()) {
            String valueText = getString(
                    R.string.main_screen_exchange_rate_view_text,
                    currencyTag, Coin.displayAmount(rate.getValue()));
            textViewExchangeRate.setText(valueText);
        } else {
            String valueText = getString(
                    R.string.main_screen_exchange_rate_view_text_not_loaded,
                    currencyTag);
            textViewExchangeRate.setText(valueText);
        }
        if (!rate.isNull()) {
            editTextPrice.setHint(
                    getString(R.string.main_screen_price_edit_hint, currencyTag));
            editTextDiscountCurrency.setHint(
                    getString(R.string.main_screen_discount_currency_edit_text_hint_template,
                              currencyTag));
        }
    }

    /**
     * The "ask_item_id" preference decides whether the item id row is shown. A stored id of -1
     * means none was saved, and the field is then left as it is. The row gets its lock and overlay
     * behaviour again on every call, including after a settings change.
     */
    private void updateItemIdTextView() {
        boolean askItemId = prefStorage.getBoolean("ask_item_id", false);
        if (askItemId) {
            final long itemId = prefStorage.getLong("item_id", -1L);
            if (itemId != -1L) {
                editTextItemId.setText(String.valueOf(itemId));
            }
            itemIdContainer.setVisibility(View.VISIBLE);
            final View view = findViewById(R.id.item_id_colorize_view);
            setUpLongClickEditText(view, view, editTextItemId);
        } else {
            itemIdContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Called after the thread policy is set, so the policy is already in force while the
        // screen is built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views are bound before readSettings, and the seller is read before the balance
        // component, which needs the seller key at construction.
        setUpViews();
        seller.readSettings(this);

        shopBalanceDisplayComp = new ShopBalanceStateDisplayComponent(this,
                findViewById(R.id.pb_shop_balance), seller.getKey());
        shopBalanceDisplayComp.setSwipeRefreshLayout(findViewById(R.id.swipe_refresh));

        // Must be assigned before the saved discount is read below and before updateItemIdTextView
        // and grabDataForSale use it.
        prefStorage = PreferencesStorageExplorer.getInstance(this);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Captured by the listeners below so they can reach the screen's fields and methods.
        final MainActivity activity = this;

        helpButton.setOnClickListener(v -> activity.openAppDocs());

        // Registration opens only once the seller is set up; its result is handled in the
        // REQUEST_CODE_REGISTRATION case of onActivityResult.
        registerButton.setOnClickListener(v -> {
            if (activity.seller.isSetUp()) {
                activity.startActivityForResult(
                        new Intent(activity, RegisterActivity.class),
                        RegisterActivity.REQUEST_CODE_REGISTRATION);
            } else {
                String alertMsg = activity.getString(R.string.main_screen_msg_setup_seller);
                BigToast.makeText(activity, alertMsg, Toast.LENGTH_SHORT).show();
            }
        });

        // Each tap builds a new QR discount payload from the current form and a new helper
        // machine. The callback shows progress and failures as toasts, clears the form when the
        // sale data has been used, and shows a non-empty completion message.
        createQrBillButton.setOnClickListener(view_ -> {
            final DaraQRDiscount discount = new DaraQRDiscount();
            activity.grabDataForSale(discount);
            DaraHelperMachine helperMachine = new DaraHelperMachine(activity);
            helperMachine.setCallback(new DaraHelperMachine.Callback() {
                @Override
                public void onProgressUpdate(@NotNull String progressText) {
                    BigToast.makeText(activity, progressText, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailed(@NotNull String message, int duration) {
                    BigToast.makeText(activity, message, duration).show();
                }

                @Override
                public void onSaleDataUsed() {
                    // Receives the same payload object, so saveDataAfterSale can see whether the
                    // item id was enabled for this sale.
                    activity.saveDataAfterSale(discount);
                }

                @Override
                public void onComplete(@NotNull String message) {
                    // An empty completion message means there is nothing to show.
                    if (!message.isEmpty()) {
                        BigToast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            helperMachine.qrDiscount(discount);
        });

        initBuyerIdEditText();

        initDiscountCalculator();

        // With no saved discount the percent field is set to empty text.
        final String STRING_EMPTY = "";
        editTextDiscountPercent.setText(prefStorage.getString("saved_discount", STRING_EMPTY));

        // When an update is known, a tap starts the update request. Otherwise it shows the current
        // version name and code.
        appVersionStatusButton.setOnClickListener(v -> {
            if (activity.appUpdateAvailable) {
                UpdateWatcher.getInstance().appUpdateRequest(activity);
            } else {
                String message = getString(
                        R.string.no_app_updates_available,
                        UpdateWatcher.getInstance().getCurrentVersionName(activity),
                        UpdateWatcher.getInstance().getCurrentVersionCode(activity));
                BigToast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });

        // After recreation with a known update, the out-of-date icon is set from the saved flag
        // and no new check is made. Otherwise the version is checked again.
        if (savedInstanceState != null) {
            appUpdateAvailable = savedInstanceState.getBoolean(APP_UPDATE_AVAILABLE_BUNDLE_KEY, false);
            if (appUpdateAvailable) {
                final Drawable drawable = getResources().getDrawable(R.drawable.app_version_out_of_date);
                appVersionStatusButton.setImageDrawable(drawable);
            } else {
                checkAppVersion();
            }
        } else {
            checkAppVersion();
        }

        // An unset seller sends the user straight to settings; the settings result reloads the
        // seller and the rate.
        if (!seller.isSetUp()) {
            startSettingsActivity();
        }
        // Returns at once for a null currency, so an unconfigured seller causes no rate request.
        checkExchangeRate(seller.getCurrency());

        updateItemIdTextView();

        // The online discount takes the same path as the QR bill, but unregistered transactions
        // are turned off before the helper runs.
        sendDataButton.setOnClickListener(view_ -> {
            DaraOnlineDiscount discount = new DaraOnlineDiscount();
            activity.grabDataForSale(discount);
            discount.setEnableUnregTransactions(false);
            DaraHelperMachine helperMachine = new DaraHelperMachine(activity);
            helperMachine.setCallback(new DaraHelperMachine.Callback() {
                @Override
                public void onProgressUpdate(@NotNull String progressText) {
                    BigToast.makeText(activity, progressText, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailed(@NotNull String message, int duration) {
                    BigToast.makeText(activity, message, duration).show();
                }

                @Override
                public void onSaleDataUsed() {
                    activity.saveDataAfterSale(discount);
                }

                @Override
                public void onComplete(@NotNull String message) {
                    if (!message.isEmpty()) {
                        BigToast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            helperMachine.onlineDiscount(discount);
        });

        // Returning true consumes the long press, so the normal click (the online discount) does
        // not also fire.
        sendDataButton.setOnLongClickListener(v -> {
            onSendDataLongClick();
            return true;
        });

        // An action dialog restored with the recreated screen has lost its callback, so it is
        // replaced by a new one that has it.
        final DaraActionDialogFragment restoredActionDialog = (DaraActionDialogFragment)
                getFragmentManager().findFragmentByTag(ACTION_DIALOG_TAG);
        if (restoredActionDialog != null) {
            restoredActionDialog.dismiss();
            onSendDataLongClick();
        }

        scrollView.smoothScrollBy(0, 0);
    }

    /**
     * Builds a new action dialog whose callback starts the chosen procedure: payment, cash
     * withdrawal from the form, or cash withdrawal by QR. Any other action does nothing. The tag
     * lets onCreate find a dialog restored after recreation.
     */
    private void onSendDataLongClick() {
        final DaraActionDialogFragment actionTypeDialog = DaraActionDialogFragment.newInstance(
                action -> {
                    switch (action) {
                        case PAYMENT:
                        {
                            initPaymentProcedure();
                            break;
                        }
                        case CASH_WITHDRAWAL:
                        {
                            initCashWithdrawalProcedure(false);
                            break;
                        }
                        case QR_CASH_WITHDRAWAL:
                        {
                            initCashWithdrawalProcedure(true);
                            break;
                        }
                        default:
                            break;
                    }
                    return null;
                }
        );
        actionTypeDialog.show(getFragmentManager(), ACTION_DIALOG_TAG);
    }

    /**
     * Both discount fields share one colorize view, but each has its own click overlay. Because of
     * this, once one field is unlocked, the shared view is hidden and a tap on the other field's
     * overlay unlocks it directly, without a long press. Every price edit passes the raw text,
     * empty text included, to the calculator.
     */
    private void initDiscountCalculator() {
        final View discountColorizeView = findViewById(R.id.discount_colorize_view);

        final View discountPercentLongClickView = findViewById(R.id.discount_percent_click_view);
        setUpLongClickEditText(discountColorizeView, discountPercentLongClickView, editTextDiscountPercent);

        final View discountCurrencyLongClickView = findViewById(R.id.discount_currency_click_view);
        setUpLongClickEditText(discountColorizeView, discountCurrencyLongClickView, editTextDiscountCurrency);

        discountCalculator = new DiscountCalculator(editTextDiscountPercent, editTextDiscountCurrency);
        // Runs once over whatever the discount fields hold at this point.
        discountCalculator.recalculate();

        editTextPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                discountCalculator.notifyPriceUpdate(editable.toString());
            }
        });
    }

    /**
     * The check reports back through a callback. It only ever raises the flag and swaps the icon,
     * so a "no update" result leaves an earlier true in place.
     */
    private void checkAppVersion() {
        final MainActivity activity = this;
        UpdateWatcher.getInstance().checkForNewVersion(
                this, (isUpdateAvailable, versionCode, versionName) -> {
                    if (isUpdateAvailable) {
                        activity.appUpdateAvailable = true;
                        final Drawable drawable = activity.getResources().getDrawable(R.drawable.app_version_out_of_date);
                        activity.appVersionStatusButton.setImageDrawable(drawable);
                    }
                });
    }

    private void checkExchangeRate(Currency currency) {
        if (currency.isNull()) {
            return;
        }

        // The not-loaded text is shown first, so a previous currency's value is not left on screen
        // while the request runs.
        updateCurrencyTextViews(ExchangeRate.notLoaded(currency));

        LOGGER.info("Updating currency exchange rate...");
        Bank.getInstance().init(this, currency, new Bank.InitCallback() {

            @Override
            public void onBankInitSuccess(@NotNull ExchangeRate rate) {
                // A negative value is logged as time left until the next update. For example,
                // -1800000 ms becomes 1800000 and is logged as 30 minutes. Zero or more is logged
                // as a fresh update.
                final Long untilUpdateMillis = rate.untilUpdate();
                if (untilUpdateMillis < 0L) {
                    LOGGER.info("Next currency exchange value update in " + TimeUnit.MILLISECONDS.toMinutes(untilUpdateMillis * -1L) + " minute(s)");
                } else {
                    LOGGER.info("Currency rate successfully updated : " + rate);
                }
                updateCurrencyTextViews(rate);
            }

            @Override
            public void onBankInitFailed(@NotNull ReqBadResponse badResponse) {
                BigToast.makeText(
                        MainActivity.this,
                        getString(R.string.main_screen_exchange_rate_view_text_currency_loading_failed),
                        Toast.LENGTH_LONG).show();
                // On failure the text is put back to the not-loaded state for the same currency.
                updateCurrencyTextViews(ExchangeRate.notLoaded(currency));
            }

        });
    }

    /**
     * Public so a layout click can reach it. The scan result comes back in the REQUEST_CODE_SCANN
     * case of onActivityResult.
     */
    public void ScanCard(View view) {
        BarcodeScanner.openScanner(this, new DaraCard());
    }

    /**
     * Copies the form into the given payload. All whitespace is removed from the login, so "1234
     * 5678" becomes "12345678" and "+7 700 12" becomes "+770012". The checkbox decides whether
     * that string is stored as the phone or as the card id. Empty or unparsable numbers leave the
     * payload's own values untouched: " 15 " gives a discount of 15, but "15.5" throws and the
     * discount is not set.
     */
    private void grabDataForSale(DaraPayload daraData) {
        final String buyerId = editTextBuyerLogin.getText().toString().replaceAll("\\s", "");
        if (saleByPhoneNumber.isChecked()) {
            daraData.getBuyer().setPhone(buyerId);
        } else {
            daraData.getBuyer().getDaraCard().setId(buyerId);
        }
        try {
            final int discount = Integer.parseInt(
                    editTextDiscountPercent.getText().toString().trim());
            daraData.setDiscount(discount);
        } catch (NumberFormatException ignored) {
        }
        // The item id flag is turned on whenever the preference is on, even when the id text fails
        // to parse.
        if (prefStorage.getBoolean("ask_item_id", false)) {
            daraData.setItemIdEnabled(true);
            try {
                final long itemId = Long.parseLong(
                        editTextItemId.getText().toString().trim());
                daraData.setItemId(itemId);
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            final double price = Double.parseDouble(
                    editTextPrice.getText().toString().trim());
            // The price is stored in the seller's currency.
            daraData.setPrice(new Coin(price, seller.getCurrency()));
        } catch (NumberFormatException ignored) {
        }
        daraData.setSeller(seller);
    }

    /**
     * Clears the price, the currency discount and the buyer login after a sale. In phone mode the
     * login is reset to the dial prefix, for example "+7 " for code 7. The percent discount stays
     * on screen and is saved as text for the next launch.
     */
    final void saveDataAfterSale(DaraPayload daraData) {
        editTextPrice.getText().clear();
        editTextDiscountCurrency.getText().clear();
        if (saleByPhoneNumber.isChecked()) {
            final String countryPhoneCode =
                    AppUtils.getInstance().getCountryDialCode(MainActivity.this);
            editTextBuyerLogin.setText("+" + countryPhoneCode + " ");
        } else {
            editTextBuyerLogin.getText().clear();
        }
        if (discountCalculator != null) {
            discountCalculator.resetPrice();
        }

        prefStorage.saveString(
                "saved_discount",
                editTextDiscountPercent.getText().toString());

        // The item id is saved only when the payload had it enabled. A parse failure is swallowed,
        // so the last saved id stays.
        if (daraData.getItemIdEnabled()) {
            try {
                prefStorage.saveLong("item_id",
                        Long.parseLong(editTextItemId.getText().toString()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Public so a layout click can reach it. The seller travels in the intent, and the chosen
     * entry comes back in the ChronicleHistoryActivity.REQUEST_CODE case.
     */
    public void startSaleHistoryActivity(View view) {
        final Intent saleHistoryIntent = new Intent(this, ChronicleHistoryActivity.class);
        saleHistoryIntent.putExtra("app_seller", seller);
        startActivityForResult(saleHistoryIntent, ChronicleHistoryActivity.REQUEST_CODE);
    }

    /**
     * Checks every payment field, shows the first failed check's message and stops. Only verified
     * data is passed to the payment screen under "dara_payload".
     */
    public void initPaymentProcedure() {
        final DaraPayment paymentData = new DaraPayment();
        grabDataForSale(paymentData);
        final SubjectVerifyResult verifyResult;
        final DataVerifier dataVerifier = new DataVerifier(paymentData);
        verifyResult = dataVerifier.verify();

        if (!verifyResult.isOk()) {
            BigToast.makeText(this, verifyResult.getFirstFailed().getMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Intent paymentIntent = new Intent(this, DaraPaymentActivity.class);
        paymentIntent.putExtra("dara_payload", paymentData);
        startActivityForResult(paymentIntent, DaraPaymentActivity.ACTIVITY_REQUEST_CODE);
    }

    /**
     * Filled from the form, the payload is checked only for buyer, price and seller. The QR path
     * carries just the seller and skips any check. Both paths open the same withdrawal screen.
     */
    private void initCashWithdrawalProcedure(boolean byQR) {
        final DaraCashWithdrawalPayload cashWithdrawalData = new DaraCashWithdrawalPayload();
        if (!byQR) {
            grabDataForSale(cashWithdrawalData);
            final SubjectVerifyResult verifyResult;
            final DataVerifier dataVerifier = new DataVerifier(cashWithdrawalData);
            verifyResult = dataVerifier.verify(DaraCashWithdrawalPayload.VERIFY_FIELD_BUYER,
                    DaraCashWithdrawalPayload.VERIFY_FIELD_PRICE, DaraCashWithdrawalPayload.VERIFY_FIELD_SELLER);
            if (!verifyResult.isOk()) {
                BigToast.makeText(this, verifyResult.getFirstFailed().getMessage(),
                                  Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            cashWithdrawalData.setSeller(seller);
        }
        final Intent toCashWithdrawalIntent = new Intent(this, DaraCashWithdrawalActivity.class);
        toCashWithdrawalIntent.putExtra(DaraCashWithdrawalActivity.getBUNDLE_KEY_DARA_PAYLOAD(), cashWithdrawalData);

        startActivityForResult(toCashWithdrawalIntent, DaraCashWithdrawalActivity.ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent dataIntent) {
        // Routes each result by the request code of the screen that sent it.
        switch (requestCode) {
            // register client
            case RegisterActivity.REQUEST_CODE_REGISTRATION: {
                if (resultCode == Activity.RESULT_OK) {
                    // The card id is preferred. When it is empty, the phone login is used. Phone
                    // mode is switched on or off to match before the text is set, so the matching
                    // formatter handles it.
                    final Buyer buyer = dataIntent.getParcelableExtra("buyer");

                    if (buyer != null) {
                        String qrId = buyer.getDisplayLogin(Buyer.LoginType.DARA_CARD_ID);
                        saleByPhoneNumber.setChecked(qrId.isEmpty());
                        if (qrId.isEmpty()) {
                            qrId = buyer.getDisplayLogin(Buyer.LoginType.PHONE);
                        }

                        editTextBuyerLogin.setText(qrId);
                        editTextBuyerLogin.requestFocus();
                        // The whole login is selected so the next keystrokes replace it.
                        editTextBuyerLogin.setSelection(0, qrId.length());
                    }
                }
                break;
            }

            // settings
            case SettingsActivity.SETTINGS_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK && dataIntent != null) {
                    // The seller, rate, item id row and balance key are reloaded only when
                    // settings report a change.
                    if (dataIntent.getBooleanExtra("wasChange", false)) {
                        seller.readSettings(this);
                        checkExchangeRate(seller.getCurrency());
                        updateItemIdTextView();
                        if (shopBalanceDisplayComp != null) {
                            shopBalanceDisplayComp.setSellerKey(seller.getKey());
                        }
                    }
                }
                break;
            }

            // barcode scanner
            case BarcodeScannerActivity.REQUEST_CODE_SCANN: {
                final BarcodeScanner.BarCodeResult scaned = BarcodeScanner.processActivityResult(
                        requestCode, resultCode, dataIntent);

                // A cancelled scan returns quietly. Every other code shows a toast and then
                // breaks.
                switch (scaned.getResultCode()) {
                    case BarcodeScanner.BarCodeResult.RESULT_CODE_OK:
                        final DaraCard qrcard = new DaraCard();
                        final boolean qrcardFilled = qrcard.fillByBarcodeData(
                                scaned.getResultData());
                        // A barcode that cannot fill a card shows the bad-data message and leaves
                        // the login untouched.
                        if (qrcardFilled) {
                            // Phone mode is switched off first so the card watcher is active when
                            // the card id is written.
                            saleByPhoneNumber.setChecked(false);
                            final String text = qrcard.getPrettyId();
                            editTextBuyerLogin.setText(text);
                            editTextBuyerLogin.setSelection(text.length());
                            BigToast.makeText(this, text, Toast.LENGTH_SHORT).show();
                        } else {
                            BigToast.makeText(this,
                                              getString(R.string.main_screen_scanner_bad_data),
                                              Toast.LENGTH_LONG).show();
                        }
                        break;

                    case BarcodeScanner.BarCodeResult.RESULT_CODE_SCANNER_ERROR:
                        BigToast.makeText(this,
                                          getString(
                                                  R.string.main_screen_scanner_error,
                                                  scaned.getResultCode(),
                                                  scaned.getResultData()),
                                          Toast.LENGTH_LONG).show();
                        break;

                    case BarcodeScanner.BarCodeResult.RESULT_CODE_NO_CAMERA_PERMISSIONS:
                        BigToast.makeText(this,
                                          getString(
                                                  R.string.main_screen_scanner_no_camera_access),
                                          Toast.LENGTH_SHORT).show();
                        break;

                    case BarcodeScanner.BarCodeResult.RESULT_CODE_UNKNOWN_ERROR:
                        BigToast.makeText(this,
                                          getString(
                                                  R.string.main_screen_scanner_unknown_error,
                                                  scaned.getResultCode()),
                                          Toast.LENGTH_SHORT).show();
                        break;

                    case BarcodeScanner.BarCodeResult.RESULT_CODE_EMPTY_INTENT_CONTENT:
                        BigToast.makeText(this,
                                          getString(
                                                  R.string.main_screen_scanner_empty_content,
                                                  scaned.getResultCode()),
                                          Toast.LENGTH_SHORT).show();
                        break;

                    case BarcodeScanner.BarCodeResult.RESULT_CODE_CANCEL:
                        return;
                }
                break;
            }

            // payment
            case DaraPaymentActivity.ACTIVITY_REQUEST_CODE: {
                // After a successful payment the form is read again into a fresh payload only so
                // saveDataAfterSale knows whether the item id was enabled. The form is then
                // cleared.
                if (resultCode == Activity.RESULT_OK) {
                    DaraPayment daraData = new DaraPayment();
                    grabDataForSale(daraData);
                    saveDataAfterSale(daraData);
                }
                break;
            }

            // sale history
            case ChronicleHistoryActivity.REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Refills the form from the chosen history entry. Phone mode is set to match the
                    // login before the login text so the matching formatter applies.
                    final DaraPayload daraData = dataIntent.getParcelableExtra("dara_payload");
                    if (daraData != null) {
                        final Buyer buyer = daraData.getBuyer();
                        final Buyer.LoginType loginType = buyer.getLoginType();
                        saleByPhoneNumber.setChecked(loginType == Buyer.LoginType.PHONE);
                        final String qrId = buyer.getDisplayLogin(loginType);
                        editTextBuyerLogin.setText(qrId);
                        editTextBuyerLogin.requestFocus();
                        editTextBuyerLogin.setSelection(0, qrId.length());
                        editTextPrice.setText(String.valueOf(daraData.getPrice().getAmount()));
                        editTextDiscountPercent.setText(String.valueOf(daraData.getDiscount()));
                        // The item id is filled only while its row is visible, which means
                        // "ask_item_id" is on.
                        if (itemIdContainer.getVisibility() == View.VISIBLE) {
                            editTextItemId.setText(String.valueOf(daraData.getItemId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so a layout click can open settings.
     */
    public void onShowSettingsClickListener(View view) {
        startSettingsActivity();
    }

    private void startSettingsActivity() {
        final Intent settings = new Intent(this, SettingsActivity.class);
        startActivityForResult(settings, SettingsActivity.SETTINGS_REQUEST_CODE);
    }

    /**
     * Public so a layout click can reach it. Sends the shared text as plain text through the
     * system share chooser.
     */
    public void ShareProgramm(View v) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_action_content_text));
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view action starts; onStop ends the same action
        // before it disconnects.
        client.connect();
        Action appAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.start(client, appAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.end(client, viewAction);
        // Disconnects only after the view action has ended.
        client.disconnect();
    }

    @Override
    public void onBackPressed() {
        // When the percent discount or item id field has focus, back only clears that focus, and
        // the focus listener then locks the field again. Otherwise back behaves as usual.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            if (focusedView == editTextDiscountPercent) {
                editTextDiscountPercent.clearFocus();
                return;
            }
            if (focusedView == editTextItemId) {
                editTextItemId.clearFocus();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for the link.
     */
    private void openAppDocs() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String url = "https://docs.example/app-help";
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The card watcher is attached first. The checkbox listener swaps watchers, the hint and the
     * input type whenever phone mode changes.
     */
    private void initBuyerIdEditText() {
        daraCardTextWatcher = DaraCardEditText.getTextWatcher();
        phoneNumberTextWatcher = PhoneNumberEditText.getTextWatcher();
        editTextBuyerLogin.addTextChangedListener(daraCardTextWatcher);
        final MainActivity activity = this;
        saleByPhoneNumber.setOnCheckedChangeListener((button, isChecked) -> {
            // The prefix is a plus sign, the country dial code and a space, for example "+7 " for
            // code 7.
            final String phoneCodeText = "+"
                    + AppUtils.getInstance().getCountryDialCode(activity)
                    + " ";
            final Editable buyerIdWritable = editTextBuyerLogin.getText();
            final String buyerId = buyerIdWritable.toString();
            if (isChecked) {
                editTextBuyerLogin.setHint(getResources().getString(R.string.main_screen_card_id_phone_edit_text_hint));
                editTextBuyerLogin.removeTextChangedListener(daraCardTextWatcher);
                editTextBuyerLogin.addTextChangedListener(phoneNumberTextWatcher);
                editTextBuyerLogin.setInputType(InputType.TYPE_CLASS_PHONE);
                // The prefix is inserted unless the trimmed text already starts with it, so
                // "7001234" becomes "+7 7001234" before phone formatting.
                if (!buyerId.trim().startsWith(phoneCodeText)) {
                    buyerIdWritable.insert(0, phoneCodeText);
                }
                final String formatted = PhoneNumberEditText.toPhoneStyle(
                        editTextBuyerLogin.getText().toString());
                editTextBuyerLogin.setText(formatted);
                editTextBuyerLogin.setSelection(formatted.length());
            } else {
                editTextBuyerLogin.setHint(getResources().getString(R.string.main_screen_card_id_edit_text_hint));
                // Leaving phone mode removes everything up to the end of the prefix without its
                // space ("+7"), then trims the rest. A login without the prefix just has every
                // plus sign removed.
                if (buyerId.startsWith(phoneCodeText.trim())) {
                    final String phoneCodeTextTrimToDeleteIt = phoneCodeText.trim();
                    buyerIdWritable.delete(
                            0,
                            buyerId.indexOf(phoneCodeTextTrimToDeleteIt)
                                    + phoneCodeTextTrimToDeleteIt.length());
                    editTextBuyerLogin.setText(buyerIdWritable.toString().trim());
                } else {
                    editTextBuyerLogin.setText(buyerId.replaceAll("\\+", ""));
                }
                // Watchers are swapped only after the text is rewritten, so the phone watcher is
                // still attached during these edits.
                editTextBuyerLogin.removeTextChangedListener(phoneNumberTextWatcher);
                editTextBuyerLogin.addTextChangedListener(daraCardTextWatcher);
                // Uses the datetime input class for card ids.
                editTextBuyerLogin.setInputType(InputType.TYPE_CLASS_DATETIME);
                final String formatted = DaraCardEditText.toCardStyle(
                        editTextBuyerLogin.getText().toString());
                editTextBuyerLogin.setText(formatted);
                editTextBuyerLogin.setSelection(formatted.length());
            }
        });
    }

    /**
     * Keeps an edit field locked: disabled, with its overlay and colorize view shown. A tap while
     * the colorize view is visible only shows the hold-to-edit hint. A long press unlocks the
     * field, puts the cursor at the end and opens the keyboard. Losing focus, Enter or Done locks
     * it again.
     */
    private void setUpLongClickEditText(
            final View colorizeView, final View longClickView, final EditText editText) {
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                colorizeView.setVisibility(View.VISIBLE);
                longClickView.setVisibility(View.VISIBLE);
                editText.clearFocus();
                editText.setEnabled(false);
            }
        });
        final MainActivity activity = this;
        longClickView.setOnClickListener(view -> {
            if (colorizeView.getVisibility() == View.VISIBLE) {
                String toastText = activity.getString(R.string.main_screen_msg_hold_to_edit);
                BigToast.makeText(view.getContext(), toastText, Toast.LENGTH_SHORT).show();
            } else {
                longClickView.setVisibility(View.GONE);
                editText.setEnabled(true);
                editText.requestFocus();
                colorizeView.setVisibility(View.GONE);
                editText.setSelection(editText.getText().length());
                AppUtils.getInstance().showSoftKeyboard(activity, editText);
            }
        });
        // Returns false while the colorize view is already hidden, so the long press is not
        // consumed.
        longClickView.setOnLongClickListener((view) -> {
            if (colorizeView.getVisibility() == View.VISIBLE) {
                colorizeView.setVisibility(View.GONE);
                longClickView.setVisibility(View.GONE);
                editText.setEnabled(true);
                editText.requestFocus();
                editText.setSelection(editText.getText().length());
                AppUtils.getInstance().showSoftKeyboard(activity, editText);
                return true;
            }
            return false;
        });
        editText.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // The key event may be null for editor actions, so it is checked before its key code
            // is read.
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                colorizeView.setVisibility(View.VISIBLE);
                longClickView.setVisibility(View.VISIBLE);
                editText.clearFocus();
                editText.setEnabled(false);
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Saving the flag lets onCreate skip a new version check when an update is already known.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(APP_UPDATE_AVAILABLE_BUNDLE_KEY, appUpdateAvailable);
    }
}
