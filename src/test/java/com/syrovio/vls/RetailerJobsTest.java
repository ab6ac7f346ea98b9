/*
 * Runs the retailer's jobs end to end under Robolectric: each test logs in or starts at the
 * launcher, taps through the app's real screens, and checks header balances, result dialogs,
 * toasts and list rows against the backend run by AppTestCase. State is seeded beforehand with
 * call(), which sends GPRSService requests straight over HTTP, so the app later reads that state
 * back through its own requests. dialogAfter records the latest dialog before an action so that
 * only a newer dialog counts as its result, and await waits on a named condition and returns its
 * value. Pointing the app_domain preference at port 1 of the loopback makes the app's later
 * requests fail, and holding the backend's monitor lets a test act while a request is still
 * unanswered.
 */
package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovio.vls.adapter.GetListAdapter;
import com.syrovio.vls.adapter.MoneyTransferListAdapter;
import com.syrovio.vls.gprs.DTHNetwork;
import com.syrovio.vls.gprs.DTHRechargeActivity;
import com.syrovio.vls.gprs.DayReport;
import com.syrovio.vls.gprs.EBList;
import com.syrovio.vls.gprs.EbMenu;
import com.syrovio.vls.gprs.ElectricityRequest;
import com.syrovio.vls.gprs.GetList;
import com.syrovio.vls.gprs.LoginActivity;
import com.syrovio.vls.gprs.MobileNetwork;
import com.syrovio.vls.gprs.RechargeActivity;
import com.syrovio.vls.gprs.ReportHomeActivity;
import com.syrovio.vls.gprs.RetailerMenuActivity;
import com.syrovio.vls.gprs.TransactionReport;
import com.syrovio.vls.gprs.TransactionStatus;
import com.syrovio.vls.utils.NativeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

/** The retailer's jobs, each run from the launcher through the app's own screens against the stand-in. */
public class RetailerJobsTest extends AppTestCase {

    /**
     * Logs in with the save-password box ticked, checks what the home screen shows, then starts
     * the launcher again to see the saved credentials filled back in.
     */
    @Test
    public void loginShowsTheRetailerHomeAndRemembersThePassword() throws IOException {
        // Two seeded recharges of Rs.10 and Rs.20 take retailer1's opening 5000.00 down to the
        // 4970.00 asserted on the home header.
        recharge("9000000011", "10", "01");
        recharge("9000000022", "20", "01");

        LoginActivity login = (LoginActivity) startLauncher();
        // The login screen first fills the app_domain preference with the backend address; logging
        // in before it arrives would send the request without an address.
        await("the backend address", () -> !NativeUtils.getShdPrefByKey(login, "app_domain").isEmpty());
        type(login, R.id.et_user_name, "retailer1");
        type(login, R.id.et_password, "pass123");
        click(login, R.id.cb_save_password);
        click(login, R.id.tv_login);
        RetailerMenuActivity home = next(login, RetailerMenuActivity.class);

        assertEquals("4970.00", headerBalance(home));
        assertEquals("1001", text(home, R.id.tv_retailer_id));
        // The scroller text arrives after the screen opens, so the supplier returns null while the
        // view is still empty and await keeps waiting until it returns the text.
        assertEquals("Welcome to the local test server. All balances and transactions are test data.",
                await("the scroller", () -> text(home, R.id.tv_scroller).isEmpty() ? null : text(home, R.id.tv_scroller)));
        List<String> recent = rows(home, R.id.rv_recent_transactions);
        assertEquals(2, recent.size());
        // A recent row starts with number, operator and amount and ends with the status; the Rs.20
        // recharge, seeded second, is listed first.
        assertTrue(recent.get(0), recent.get(0).startsWith("9000000022 AIRTEL Rs.20") && recent.get(0).endsWith("SUCCESS"));
        assertTrue(recent.get(1), recent.get(1).startsWith("9000000011 AIRTEL Rs.10"));

        // A second launch must refill both fields and the checkbox from what the ticked box saved
        // at the first login.
        Activity again = startLauncher();
        assertEquals("retailer1", text(again, R.id.et_user_name));
        assertEquals("pass123", text(again, R.id.et_password));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_save_password)).isChecked());
    }

    /**
     * Seeds a recharge the open home screen has not seen, then refreshes: the shown adapter must
     * keep its single row while the reload runs, and a new adapter replaces it once the reload
     * ends.
     */
    @Test
    public void refreshingTheRecentListKeepsTheShownListUntilTheNewOneArrives() throws IOException {
        recharge("9000000011", "10", "01");
        RetailerMenuActivity home = home();
        assertEquals(1, rows(home, R.id.rv_recent_transactions).size());
        recharge("9000000022", "20", "01");
        RecyclerView list = home.findViewById(R.id.rv_recent_transactions);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        pullToRefresh(home);
        // Checked right after the pull, while the reload is still running: the refresh must not
        // empty or swap the adapter early.
        assertEquals(1, shown.getItemCount());
        // Waits on adapter identity rather than row count, because the reload installs a fresh
        // adapter instead of updating the old one.
        await("the refreshed list", () -> list.getAdapter() != shown);
        List<String> recent = rows(home, R.id.rv_recent_transactions);
        assertEquals(2, recent.size());
        assertTrue(recent.get(0), recent.get(0).startsWith("9000000022 AIRTEL Rs.20"));
    }

    @Test
    public void mobileRechargeDebitsTheBalanceAndListsTheNumbers() {
        RetailerMenuActivity home = home();
        RechargeActivity recharge = open(open(home, R.id.ll_mobile_recharge, MobileNetwork.class), R.id.img_airtel, RechargeActivity.class);
        assertEquals("AIRTEL", text(recharge, R.id.tv_network));
        // A fresh retailer1 starts at 5000.00 on every screen that shows the header balance.
        assertEquals("5000.00", headerBalance(recharge));

        Dialog result = payMobile(recharge, "9876543210", "50");
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: Rs.50 AIRTEL recharge to 9876543210 done."));
        // Done restarts RechargeActivity, so the returned object is the new screen; its header
        // must read 5000 - 50 = 4950.00.
        recharge = done(result, recharge, RechargeActivity.class);
        assertEquals("4950.00", headerBalance(recharge));

        // A second payment of Rs.25 takes the balance on to 4950 - 25 = 4925.00.
        recharge = done(payMobile(recharge, "9876500000", "25"), recharge, RechargeActivity.class);
        assertEquals("4925.00", headerBalance(recharge));
        assertRecent(recharge, "9876500000 AIRTEL Rs.25", "9876543210 AIRTEL Rs.50");
        // The operator list shows the same recent rows as the recharge screen, newest first.
        assertRecent(open(home, R.id.ll_mobile_recharge, MobileNetwork.class), "9876500000 AIRTEL Rs.25", "9876543210 AIRTEL Rs.50");
    }

    /**
     * PIN 1111 is not retailer1's transaction PIN (the helpers use 1234), so both recharge screens
     * must show the wrong-PIN message, and the untouched 5000.00 on the reports header shows
     * neither recharge was debited.
     */
    @Test
    public void rechargesAskForTheTransactionPinAndAWrongOneSendsNothing() {
        RetailerMenuActivity home = home();
        RechargeActivity mobile = open(open(home, R.id.ll_mobile_recharge, MobileNetwork.class), R.id.img_airtel, RechargeActivity.class);
        type(mobile, R.id.et_mobilenumber, "9876543210");
        type(mobile, R.id.et_amount, "50");
        // awaitDialog is given the PIN dialog, so only a dialog opened after it and holding
        // tv_message counts as the answer.
        assertEquals("Enter Pin is Wrong Please Try Again !!!.", text(awaitDialog(continueWithPin(mobile, "1111"), R.id.tv_message), R.id.tv_message));

        DTHRechargeActivity dth = open(open(home, R.id.ll_dth_recharge, DTHNetwork.class), R.id.img_tatasky, DTHRechargeActivity.class);
        type(dth, R.id.et_customerid, "1234567890");
        type(dth, R.id.et_amount, "300");
        assertEquals("Enter Pin is Wrong Please Try Again !!!.", text(awaitDialog(continueWithPin(dth, "1111"), R.id.tv_message), R.id.tv_message));
        // The reports screen is used here only for its header balance.
        assertEquals("5000.00", headerBalance(open(home, R.id.ll_transaction_list, ReportHomeActivity.class)));
    }

    /**
     * Breaks the backend address after both recharge screens are open and checks that each
     * recharge closes its loading dialog, toasts try-again and opens no result dialog.
     */
    @Test
    public void aRechargeThatCannotReachTheBackendSaysSoAndClosesItsLoadingDialog() {
        RetailerMenuActivity home = home();
        RechargeActivity mobile = open(open(home, R.id.ll_mobile_recharge, MobileNetwork.class), R.id.img_airtel, RechargeActivity.class);
        DTHRechargeActivity dth = open(open(home, R.id.ll_dth_recharge, DTHNetwork.class), R.id.img_tatasky, DTHRechargeActivity.class);
        // The recent lists are read while the backend still answers, so their loads are over and
        // the latest dialog seen later belongs to the recharge alone.
        rows(mobile, R.id.rv_recent_transactions);
        rows(dth, R.id.rv_recent_transactions);
        // Port 1 on the loopback is where these tests send requests that must fail; the change
        // reaches every screen through the shared preference.
        NativeUtils.setShdPrefByKey(home, "app_domain", "http://127.0.0.1:1/");

        type(mobile, R.id.et_mobilenumber, "9876543210");
        type(mobile, R.id.et_amount, "50");
        continueWithPin(mobile, "1234");
        assertFailedWithoutResult();
        type(dth, R.id.et_customerid, "1234567890");
        type(dth, R.id.et_amount, "300");
        continueWithPin(dth, "1234");
        assertFailedWithoutResult();
    }

    @Test
    public void aRechargeScreenDestroyedWhileItsRechargeRunsGetsNoResultDialog() throws ReflectiveOperationException {
        home();
        // Builds the screens directly with the extras the operator list would pass; setup() runs
        // them through create, start and resume.
        ActivityController<RechargeActivity> mobile = Robolectric.buildActivity(RechargeActivity.class,
                new Intent(context(), RechargeActivity.class).putExtra("operator", "airtel").putExtra("activity", "prepaid")).setup();
        type(mobile.get(), R.id.et_mobilenumber, "9876543210");
        type(mobile.get(), R.id.et_amount, "50");
        // The mobile recharge must finish without a result dialog once its screen has been
        // destroyed.
        assertNoResultOnceDestroyed(mobile);

        ActivityController<DTHRechargeActivity> dth = Robolectric.buildActivity(DTHRechargeActivity.class,
                new Intent(context(), DTHRechargeActivity.class).putExtra("operator", "tataskydth")).setup();
        type(dth.get(), R.id.et_customerid, "1234567890");
        type(dth.get(), R.id.et_amount, "300");
        // The same check for the DTH screen, whose recharge runs through its own task.
        assertNoResultOnceDestroyed(dth);
    }

    /**
     * Postpaid bills go through the same RechargeActivity as prepaid, opened from the postpaid
     * list, and that screen hides the normal/special choice both before and after the payment.
     */
    @Test
    public void postpaidBillIsPaidWithThePostpaidCode() {
        MobileNetwork operators = open(home(), R.id.ll_post_paid, MobileNetwork.class);
        RechargeActivity bill = open(operators, R.id.img_vodafone, RechargeActivity.class);
        assertFalse(bill.findViewById(R.id.rg_normal_special).isShown());

        Dialog result = payMobile(bill, "9811122233", "499");
        // The operator in the result text carries POSTPAID, so the payment went out with the
        // postpaid operator rather than the prepaid one.
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: Rs.499 VODAFONE POSTPAID recharge to 9811122233"));
        bill = done(result, bill, RechargeActivity.class);
        assertFalse(bill.findViewById(R.id.rg_normal_special).isShown());
        // Balance after the bill: 5000 - 499 = 4501.00.
        assertEquals("4501.00", headerBalance(bill));
        assertRecent(bill, "9811122233 VODAFONE POSTPAID Rs.499");
    }

    @Test
    public void dthRechargeDebitsTheBalanceAndListsTheCustomer() {
        RetailerMenuActivity home = home();
        DTHNetwork operators = open(home, R.id.ll_dth_recharge, DTHNetwork.class);
        DTHRechargeActivity dth = open(operators, R.id.img_tatasky, DTHRechargeActivity.class);

        Dialog result = payDth(dth, "1234567890", "300");
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: Rs.300 TATA SKY recharge to 1234567890 done."));
        // Unlike the mobile screen, Done here finishes the DTH screen instead of restarting it, so
        // the test reopens it from the operator list.
        click(result, R.id.tv_done);
        assertTrue(dth.isFinishing());

        dth = open(operators, R.id.img_tatasky, DTHRechargeActivity.class);
        // Balance after the first DTH recharge: 5000 - 300 = 4700.00.
        assertEquals("4700.00", headerBalance(dth));
        click(payDth(dth, "1234500000", "200"), R.id.tv_done);
        // Both DTH recharges list newest first on the DTH screen and on the DTH operator list.
        assertRecent(open(operators, R.id.img_tatasky, DTHRechargeActivity.class), "1234500000 TATA SKY Rs.200", "1234567890 TATA SKY Rs.300");
        assertRecent(open(home, R.id.ll_dth_recharge, DTHNetwork.class), "1234500000 TATA SKY Rs.200", "1234567890 TATA SKY Rs.300");
    }

    /**
     * retailer3's password holds an ampersand, a space and a hash, all reserved in a URL query;
     * 9999 is that retailer's transaction PIN.
     */
    @Test
    public void aPasswordWithReservedCharactersPaysADthRecharge() {
        DTHNetwork operators = open(login("retailer3", "p&ss #1", RetailerMenuActivity.class), R.id.ll_dth_recharge, DTHNetwork.class);
        DTHRechargeActivity dth = open(operators, R.id.img_tatasky, DTHRechargeActivity.class);
        type(dth, R.id.et_customerid, "1234567890");
        type(dth, R.id.et_amount, "300");
        Dialog result = awaitDialog(continueWithPin(dth, "9999"), R.id.tv_message);
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: Rs.300 TATA SKY recharge to 1234567890 done."));
        click(result, R.id.tv_done);
        assertRecent(open(operators, R.id.img_tatasky, DTHRechargeActivity.class), "1234567890 TATA SKY Rs.300");
    }

    /**
     * Seeds one mobile and one DTH recharge, then opens each list screen while its first load is
     * held and refreshes it: each list must show its single transaction once, not once per load.
     */
    @Test
    public void aRefreshWhileTheRecentListLoadsListsEachTransactionOnce() throws IOException, ReflectiveOperationException {
        recharge("9876543210", "50", "01");
        recharge("1234567890", "300", "18");
        RetailerMenuActivity home = home();
        // Each screen shows only its own kind of recharge, so the mobile screens list the AIRTEL
        // row and the DTH screens the TATA SKY row.
        MobileNetwork mobiles = refreshedWhileLoading(() -> open(home, R.id.ll_mobile_recharge, MobileNetwork.class));
        assertRecent(mobiles, "9876543210 AIRTEL Rs.50");
        assertRecent(refreshedWhileLoading(() -> open(mobiles, R.id.img_airtel, RechargeActivity.class)), "9876543210 AIRTEL Rs.50");
        DTHNetwork dths = refreshedWhileLoading(() -> open(home, R.id.ll_dth_recharge, DTHNetwork.class));
        assertRecent(dths, "1234567890 TATA SKY Rs.300");
        assertRecent(refreshedWhileLoading(() -> open(dths, R.id.img_tatasky, DTHRechargeActivity.class)), "1234567890 TATA SKY Rs.300");
    }

    /**
     * Pays a bill of Rs.750, then checks that the status lookup and the history both show it.
     */
    @Test
    public void electricityBillIsPaidThenItsStatusAndHistoryShowIt() {
        EbMenu eb = open(home(), R.id.ll_electricity, EbMenu.class);
        ElectricityRequest pay = open(eb, R.id.img_billpayment, ElectricityRequest.class);
        type(pay, R.id.et_service_number, "330011223344");
        type(pay, R.id.et_amount, "750");
        type(pay, R.id.et_mobilenumber, "9000012345");
        type(pay, R.id.et_name, "Ravi Kumar");
        // The bill screen answers in a dialog, so dialogAfter waits for the one holding
        // tv_message.
        Dialog result = dialogAfter(() -> click(pay, R.id.tv_continue), R.id.tv_message);
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: EB 330011223344 Rs.750 accepted."));
        click(result, R.id.tv_done);
        // Done on the success dialog finishes the bill screen.
        assertTrue(pay.isFinishing());

        // The status lookup asks for the service number in the edt_mobileNumber field.
        Dialog ask = dialogAfter(() -> click(eb, R.id.img_getstatus), R.id.edt_mobileNumber);
        type(ask, R.id.edt_mobileNumber, "330011223344");
        Dialog status = dialogAfter(() -> click(ask, R.id.tv_done), R.id.tv_service_number);
        assertEquals("330011223344", text(status, R.id.tv_service_number));
        assertEquals("Ravi Kumar", text(status, R.id.tv_name));
        assertEquals("750", text(status, R.id.tv_amount));
        assertEquals("SUCCESS", text(status, R.id.tv_status));

        // The count dialog offers fixed counts; ticking ten and Done opens EBList.
        Dialog count = dialogAfter(() -> click(eb, R.id.img_getlist), R.id.cb_ten);
        click(count, R.id.cb_ten);
        click(count, R.id.tv_done);
        EBList history = next(eb, EBList.class);
        // Balance after the bill: 5000 - 750 = 4250.00.
        assertEquals("4250.00", headerBalance(history));
        List<String> rows = rows(history, R.id.rv_eb_list);
        assertEquals(1, rows.size());
        // A history row starts with the service number and separates its fields with " | ", with
        // the amount just before the status.
        assertTrue(rows.get(0), rows.get(0).startsWith("330011223344 | ") && rows.get(0).contains("750 | SUCCESS"));
    }

    @Test
    public void electricityBillIsPaidWithATransactionPinOfReservedCharacters() throws IOException {
        // a retailer whose distributor gave it the transaction PIN "12&34", and stock to pay from
        call("RegisterCustomer", "uid=distributor1&pwd=pass123&UserName=retailer9&Password=pass123&TranPassword=12%2634&RetailerID=1008&Cperson=Nine");
        // DID matches the RetailerID just registered, so the 1000 of stock goes to the new
        // retailer.
        call("StockTransfer", "uid=distributor1&pwd=pass123&TPass=4321&DID=1008&RawAmount=1000&CommAmount=1000&PaymentSatus=PAID");
        EbMenu eb = open(login("retailer9", "pass123", RetailerMenuActivity.class), R.id.ll_electricity, EbMenu.class);
        ElectricityRequest pay = open(eb, R.id.img_billpayment, ElectricityRequest.class);
        // The bill screen takes no PIN here; the success text shows the payment was accepted for
        // this retailer.
        Dialog result = dialogAfter(() -> payElectricity(pay, "440011223344", "250"), R.id.tv_message);
        assertTrue(text(result, R.id.tv_message), text(result, R.id.tv_message).startsWith("SUCCESS: EB 440011223344 Rs.250 accepted."));
    }

    /**
     * A first status lookup succeeds, so the lookup that later fails can be checked not to show
     * that earlier result.
     */
    @Test
    public void electricityJobsWithoutTheBackendSayTryAgainOrNoRecordAndCloseTheirLoadingDialog() throws IOException {
        // Seeds a bill of Rs.100 for service number 1111 straight at the backend.
        call("EBRequest", "uid=retailer1&pwd=pass123&tpass=1234&ConsumerNo=1111&Amount=100&Mobileno=9000000000&CustomerName=A");
        RetailerMenuActivity home = home();
        EbMenu eb = open(home, R.id.ll_electricity, EbMenu.class);
        Dialog ask = dialogAfter(() -> click(eb, R.id.img_getstatus), R.id.edt_mobileNumber);
        type(ask, R.id.edt_mobileNumber, "1111");
        Dialog status = dialogAfter(() -> click(ask, R.id.tv_done), R.id.tv_service_number);
        assertEquals("1111", text(status, R.id.tv_service_number));
        click(status, R.id.img_close);

        // From here every request the app makes goes to the unreachable address.
        NativeUtils.setShdPrefByKey(home, "app_domain", "http://127.0.0.1:1/");
        ElectricityRequest pay = open(eb, R.id.img_billpayment, ElectricityRequest.class);
        payElectricity(pay, "1111", "100");
        // Each failing job must leave no loading dialog behind before its message is checked.
        awaitNoLoadingDialog();
        assertEquals(pay.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        // The failed payment must not open the success dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof SuccessDialog);

        // the second status lookup fails: it shows no result of the first
        Dialog again = dialogAfter(() -> click(eb, R.id.img_getstatus), R.id.edt_mobileNumber);
        type(again, R.id.edt_mobileNumber, "1111");
        assertEquals("No Record Found", text(dialogAfter(() -> click(again, R.id.tv_done), R.id.tv_message), R.id.tv_message));
        awaitNoLoadingDialog();

        // A fresh EbMenu is opened for the history request, which must also fall back to the
        // no-record dialog.
        EbMenu eb2 = open(home, R.id.ll_electricity, EbMenu.class);
        history(eb2, "5");
        assertEquals("No Record Found", text(dialogAfter(() -> next(eb2, EBList.class), R.id.tv_message), R.id.tv_message));
        awaitNoLoadingDialog();
    }

    /**
     * Seeds three recharges, two of them to 9888877777, and checks that the search lists only that
     * number's two, newest first.
     */
    @Test
    public void transactionStatusListsTheTransactionsOfANumber() throws IOException {
        recharge("9888877777", "30", "01");
        recharge("9111122222", "40", "03");
        recharge("9888877777", "60", "15");

        TransactionStatus search = open(home(), R.id.ll_search, TransactionStatus.class);
        type(search, R.id.et_mobile_number, "9888877777");
        Dialog found = dialogAfter(() -> click(search, R.id.tv_get_status), R.id.rv_transaction_status);
        // The results list lives in a dialog, so its rows are read from the dialog window's decor
        // view.
        List<String> rows = rows(found.getWindow().getDecorView(), R.id.rv_transaction_status);
        assertEquals(2, rows.size());
        // The third seeded recharge carries TranID 5003 and the first 5001, so the Rs.60 row must
        // come first.
        assertTrue(rows.get(0), rows.get(0).startsWith("9888877777 | 60 | ") && rows.get(0).contains("SUCCESS | TranID :5003"));
        assertTrue(rows.get(1), rows.get(1).startsWith("9888877777 | 30 | ") && rows.get(1).contains("TranID :5001"));
    }

    /**
     * A successful search's dialog is cancelled first; the failing search for another number
     * afterwards must close its loading dialog and open no dialog holding the old result list.
     */
    @Test
    public void aFailedSearchClosesItsLoadingDialogAndShowsNotTheNumberSearchedBefore() throws IOException {
        recharge("9888877777", "30", "01");
        TransactionStatus search = open(home(), R.id.ll_search, TransactionStatus.class);
        type(search, R.id.et_mobile_number, "9888877777");
        dialogAfter(() -> click(search, R.id.tv_get_status), R.id.rv_transaction_status).cancel();

        NativeUtils.setShdPrefByKey(search, "app_domain", "http://127.0.0.1:1/");
        type(search, R.id.et_mobile_number, "9111122222");
        click(search, R.id.tv_get_status);
        await("the loading dialog to close", () -> !loading());
        // Whatever dialog is latest after the failure must hold no transaction list, so the
        // earlier number's results are not shown again.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.rv_transaction_status));
    }

    /**
     * Seeds one recharge of 99, one bill of 120 and a stock transfer whose commission amount is
     * 1025, then reads them back through the reports.
     */
    @Test
    public void reportsListTransactionsAndPurchasesAndOpenTheDayBook() throws IOException {
        recharge("9444455555", "99", "01");
        call("EBRequest", "uid=retailer1&pwd=pass123&tpass=1234&ConsumerNo=5566&Amount=120&Mobileno=9000000000&CustomerName=A");
        call("StockTransfer", "uid=distributor1&pwd=pass123&TPass=4321&DID=1001&RawAmount=1000&CommAmount=1025&PaymentSatus=PAID");

        ReportHomeActivity reports = open(home(), R.id.ll_transaction_list, ReportHomeActivity.class);
        GetList list = open(reports, R.id.ll_transaction_list, GetList.class);
        List<String> rows = rows(list, R.id.rv_eb_list);
        assertEquals(2, rows.size());
        // The bill, seeded after the recharge, lists first.
        assertTrue(rows.get(0), rows.get(0).startsWith("5566 | 120 | ") && rows.get(0).contains("SUCCESS"));
        assertTrue(rows.get(1), rows.get(1).startsWith("9444455555 | 99 | ") && rows.get(1).contains("SUCCESS"));
        // Each row loads its operator icon from a drawable resource: the electricity icon for the
        // bill and the airtel icon for the recharge.
        assertEquals(R.drawable.new_electricity, icon(list, 0));
        assertEquals(R.drawable.airtel, icon(list, 1));

        TransactionReport purchases = open(reports, R.id.ll_purchase_report, TransactionReport.class);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday to today covers the stock transfer made moments ago.
        pickDate(purchases, R.id.tv_from, day);
        pickDate(purchases, R.id.tv_to_date, Calendar.getInstance());
        click(purchases, R.id.tv_get_status);
        List<String> bought = rows(purchases, R.id.rv_transaction_status);
        assertEquals(1, bought.size());
        // The purchase row starts with today's date as dd/MM/yyyy and ends with the commission
        // amount, 1025, not the raw 1000.
        assertTrue(bought.get(0), bought.get(0).startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())) && bought.get(0).endsWith(" - 1025"));

        click(reports, R.id.ll_day_book);
        // The day book entry only starts DayReport; this checks the started component.
        assertEquals(new ComponentName(reports, DayReport.class), shadowOf(reports).getNextStartedActivity().getComponent());
    }

    /**
     * With the address broken, both the transaction list and the purchase report must close their
     * loading dialogs.
     */
    @Test
    public void anUnreachableBackendLeavesNoLoadingDialogOverTheReports() {
        ReportHomeActivity reports = open(home(), R.id.ll_transaction_list, ReportHomeActivity.class);
        NativeUtils.setShdPrefByKey(reports, "app_domain", "http://127.0.0.1:1/");
        open(reports, R.id.ll_transaction_list, GetList.class);
        await("the list's loading dialog to close", () -> !loading());

        TransactionReport purchases = open(reports, R.id.ll_purchase_report, TransactionReport.class);
        pickDate(purchases, R.id.tv_from, Calendar.getInstance());
        pickDate(purchases, R.id.tv_to_date, Calendar.getInstance());
        click(purchases, R.id.tv_get_status);
        await("the report's loading dialog to close", () -> !loading());
    }

    /**
     * Reads the two customer-care numbers the backend supplies and checks that tapping one places
     * a call.
     */
    @Test
    public void customerCareShowsTheBackendNumbersAndCallsOne() {
        RetailerMenuActivity home = home();
        // The numbers arrive into preferences after the home screen opens; the dialog shows them
        // only once they are stored.
        await("the customer-care numbers", () -> !NativeUtils.getShdPrefByKey(home, "customer_care_number2").isEmpty());
        Dialog care = dialogAfter(() -> click(home, R.id.ll_customer_care), R.id.tv_customer_care_number1);
        assertEquals("9000000001", text(care, R.id.tv_customer_care_number1));
        assertEquals("9000000002", text(care, R.id.tv_customer_care_number2));

        // CALL_PHONE is granted first; the tap must then start an ACTION_CALL intent for the
        // tapped number.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(care, R.id.tv_customer_care_number2);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:9000000002"), call.getData());
    }

    @Test
    public void withoutAConnectionAScreenOpensTheNoConnectionScreen() throws InterruptedException {
        RetailerMenuActivity home = home();
        // The tap is made while connected; the connection is removed before the next screen is
        // started, so that screen sees none when it is created.
        click(home, R.id.ll_mobile_recharge);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MobileNetwork operators = next(home, MobileNetwork.class);

        assertEquals(NoInternetActivity.class.getName(), shadowOf(operators).getNextStartedActivity().getComponent().getClassName());
        // Waits real time so any background load started by the screen has had time to run before
        // the main looper is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // With no connection the screen must fetch nothing: no balance and no recent list.
        assertEquals("", text(operators, R.id.tv_mainbal));
        assertNull(((RecyclerView) operators.findViewById(R.id.rv_recent_transactions)).getAdapter());
    }

    // ---- rules, branches and error paths the jobs rest on ----

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithItsMessage() {
        // A wrong password must leave the login screen open with its address-failed message and
        // start no screen.
        LoginActivity login = submitLogin("retailer1", "wrong");
        assertEquals(login.getString(R.string.ip_address_failed), await("the message", ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anUnreachableAddressServiceSaysTryAgainOnTheLoginScreen() {
        // the address service, a fixed address reached through the proxy, does not answer
        System.setProperty("http.proxyPort", "1");
        LoginActivity login = (LoginActivity) startLauncher();
        // Both messages must appear: the try-again toast and the address-failed toast.
        await("the try-again message", () -> ShadowToast.showedToast(login.getString(R.string.please_try_again)));
        await("the address-failed message", () -> ShadowToast.showedToast(login.getString(R.string.ip_address_failed)));
    }

    @Test
    public void aPasswordWithReservedCharactersLogsInAndNeverTravelsInAUrl() {
        // retailer3's balance is 500.00.
        RetailerMenuActivity home = login("retailer3", "p&ss #1", RetailerMenuActivity.class);
        assertEquals("500.00", headerBalance(home));
        // The request list is read under its own lock; no logged target may contain pwd in any
        // letter case.
        synchronized (backend.requests) {
            for (String target : backend.requests) {
                assertFalse(target, target.toLowerCase().contains("pwd"));
            }
        }
    }

    /**
     * The operator list opened against the unreachable backend must close its loading dialog and
     * show no balance.
     */
    @Test
    public void anUnreachableBackendLeavesNoLoadingDialogOverTheScreen() {
        RetailerMenuActivity home = home();
        NativeUtils.setShdPrefByKey(home, "app_domain", "http://127.0.0.1:1/");
        MobileNetwork operators = open(home, R.id.ll_mobile_recharge, MobileNetwork.class);
        await("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(operators, R.id.tv_mainbal));
    }

    /**
     * The home screen's intent is taken before the address is broken, so the login succeeds and
     * every request the home screen makes fails.
     */
    @Test
    public void anUnreachableBackendLeavesNoLoadingDialogOverTheHome() {
        LoginActivity login = submitLogin("retailer1", "pass123");
        Intent started = await("the home screen", () -> shadowOf(login).getNextStartedActivity());
        NativeUtils.setShdPrefByKey(login, "app_domain", "http://127.0.0.1:1/");
        RetailerMenuActivity home = start(started);
        await("the home's loading dialogs to close", () -> !loading());
        // Money transfer first checks eligibility with the backend; that check's loading dialog
        // must also close.
        click(home, R.id.ll_money_transfer);
        await("the eligibility check's loading dialog to close", () -> !loading());
    }

    /**
     * Builds both list adapters directly on a NoInternetActivity used as a plain host, binds a
     * holder to a row whose icon loads, then rebinds the same holder to a second row: its image
     * must end up empty.
     */
    @Test
    public void aRecycledListRowKeepsNoIconOfTheRowBoundBefore() {
        Activity screen = start(NoInternetActivity.class);
        // The first row's network, JIO, loads an icon; binding LANDLINE to the same holder must
        // leave no drawable behind.
        GetListAdapter transactions = new GetListAdapter(screen, new ArrayList<>(Arrays.asList(row("JIO", "SUCCESS"), row("LANDLINE", "SUCCESS"))));
        GetListAdapter.ViewHolder transaction = transactions.onCreateViewHolder(new FrameLayout(screen), 0);
        transactions.onBindViewHolder(transaction, 0);
        assertIconCleared(transaction.itemView, () -> transactions.onBindViewHolder(transaction, 1));

        // In the transfer list the two rows differ only by status, SUCCESS then PENDING.
        MoneyTransferListAdapter transfers = new MoneyTransferListAdapter(screen, new ArrayList<>(Arrays.asList(row("MONEY TRANSFER", "SUCCESS"), row("MONEY TRANSFER", "PENDING"))));
        MoneyTransferListAdapter.ViewHolder transfer = transfers.onCreateViewHolder(new FrameLayout(screen), 0);
        transfers.onBindViewHolder(transfer, 0);
        assertIconCleared(transfer.itemView, () -> transfers.onBindViewHolder(transfer, 1));
    }

    /**
     * Each entry below is refused on the screen itself with a field error or a toast; the
     * untouched 5000.00 at the end shows nothing was debited.
     */
    @Test
    public void inputChecksRefuseBeforeCallingTheBackend() {
        RetailerMenuActivity home = home();
        RechargeActivity mobile = open(open(home, R.id.ll_mobile_recharge, MobileNetwork.class), R.id.img_idea, RechargeActivity.class);
        // A nine-digit mobile number is invalid.
        assertRefused(mobile, R.id.et_mobilenumber, "987654321", R.id.et_amount, "10", R.id.et_mobilenumber, "Invalid number");
        // An empty amount and an amount of 0 are both refused.
        assertRefused(mobile, R.id.et_mobilenumber, "9876543210", R.id.et_amount, "", R.id.et_amount, "Invalid amount");
        assertRefused(mobile, R.id.et_mobilenumber, "9876543210", R.id.et_amount, "0", R.id.et_amount, "Invalid amount");

        DTHRechargeActivity dth = open(open(home, R.id.ll_dth_recharge, DTHNetwork.class), R.id.img_sundirect, DTHRechargeActivity.class);
        // For this DTH operator a ten-digit customer id is invalid, while an eleven-digit one
        // passes and the empty amount is flagged instead.
        assertRefused(dth, R.id.et_customerid, "1234567890", R.id.et_amount, "100", R.id.et_customerid, "Invalid number");
        assertRefused(dth, R.id.et_customerid, "12345678901", R.id.et_amount, "", R.id.et_amount, "Invalid amount");

        ElectricityRequest eb = open(open(home, R.id.ll_electricity, EbMenu.class), R.id.img_billpayment, ElectricityRequest.class);
        type(eb, R.id.et_service_number, "330011223344");
        type(eb, R.id.et_mobilenumber, "9000012345");
        // With service number, amount and mobile filled, an empty name is what the bill screen
        // refuses.
        assertRefused(eb, R.id.et_amount, "500", R.id.et_name, "", R.id.et_name, "Please enter Valid name");

        TransactionStatus search = open(home, R.id.ll_search, TransactionStatus.class);
        type(search, R.id.et_mobile_number, "9");
        Dialog before = ShadowDialog.getLatestDialog();
        click(search, R.id.tv_get_status);
        assertEquals("Please Enter Valid Phone Number", ShadowToast.getTextOfLatestToast());
        // The one-digit number gets a toast and no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals("5000.00", headerBalance(open(home, R.id.ll_transaction_list, ReportHomeActivity.class)));
    }

    @Test
    public void dthRechargeWithNoOperatorChosenRefusesTheNumber() {
        home();
        // as the hub opens it when R.string.network_spinner is "True": the operator list first
        DTHRechargeActivity dth = start(new Intent(context(), DTHRechargeActivity.class).putExtra("operator", "select"));
        // The operator list dialog opens first; cancelling it leaves the screen with no operator
        // chosen.
        dth.networkDialog.cancel();
        assertRefused(dth, R.id.et_customerid, "1234567890", R.id.et_amount, "100", R.id.et_customerid, "Invalid number");
    }

    /**
     * The first tap on the contact icon only requests READ_CONTACTS; once granted, a second tap
     * starts the contact picker, and the picked contact's number fills the field.
     */
    @Test
    public void pickingAContactFillsTheNumberOnceReadContactsIsGranted() {
        RechargeActivity recharge = open(open(home(), R.id.ll_mobile_recharge, MobileNetwork.class), R.id.img_jio, RechargeActivity.class);
        click(recharge, R.id.img_contact);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(recharge).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(recharge).getNextStartedActivity().getAction());

        shadowOf(recharge.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(recharge, R.id.img_contact);
        Intent pick = shadowOf(recharge).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        // The phone's contacts: contact 7 has the number "+91 98765 43210".
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                    MatrixCursor numbers = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                    if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection)) {
                        numbers.addRow(new Object[]{"+91 98765 43210"});
                    }
                    return numbers;
                }
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contact.addRow(new Object[]{"7", "1"});
                return contact;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Delivers the picker's result as the URI of contact 7.
        shadowOf(recharge).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The field gets the bare ten digits: the +91 prefix and the spaces are dropped from the
        // stored number.
        assertEquals("9876543210", text(recharge, R.id.et_mobilenumber));
    }

    /**
     * With two bills seeded and a typed count of 1, the history must show only the newer one,
     * 2222.
     */
    @Test
    public void electricityHistoryShowsTheTypedCountNewestFirst() throws IOException {
        call("EBRequest", "uid=retailer1&pwd=pass123&tpass=1234&ConsumerNo=1111&Amount=100&Mobileno=9000000000&CustomerName=A");
        call("EBRequest", "uid=retailer1&pwd=pass123&tpass=1234&ConsumerNo=2222&Amount=200&Mobileno=9000000000&CustomerName=B");
        EbMenu eb = open(home(), R.id.ll_electricity, EbMenu.class);
        history(eb, "1");
        List<String> rows = rows(next(eb, EBList.class), R.id.rv_eb_list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("2222 | "));
    }

    /**
     * Each lookup that finds nothing shows the no-record dialog: the bill status, the bill
     * history, the number search, the transaction list and a purchase report for a day a year
     * back.
     */
    @Test
    public void lookupsWithNothingToShowSayNoRecordFound() {
        RetailerMenuActivity home = home();
        EbMenu eb = open(home, R.id.ll_electricity, EbMenu.class);
        Dialog ask = dialogAfter(() -> click(eb, R.id.img_getstatus), R.id.edt_mobileNumber);
        type(ask, R.id.edt_mobileNumber, "777");
        Dialog none = dialogAfter(() -> click(ask, R.id.tv_done), R.id.tv_message);
        assertEquals("No Record Found", text(none, R.id.tv_message));
        click(none, R.id.tv_done);
        // Done on the no-record dialog finishes EbMenu, so the history check opens it again.
        assertTrue(eb.isFinishing());

        EbMenu again = open(home, R.id.ll_electricity, EbMenu.class);
        history(again, "5");
        assertEquals("No Record Found", text(dialogAfter(() -> next(again, EBList.class), R.id.tv_message), R.id.tv_message));

        TransactionStatus search = open(home, R.id.ll_search, TransactionStatus.class);
        type(search, R.id.et_mobile_number, "9999999999");
        assertEquals("No Record Found", text(dialogAfter(() -> click(search, R.id.tv_get_status), R.id.tv_message), R.id.tv_message));

        ReportHomeActivity reports = open(home, R.id.ll_transaction_list, ReportHomeActivity.class);
        assertEquals("No Record Found", text(dialogAfter(() -> open(reports, R.id.ll_transaction_list, GetList.class), R.id.tv_message), R.id.tv_message));
        TransactionReport purchases = open(reports, R.id.ll_purchase_report, TransactionReport.class);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        pickDate(purchases, R.id.tv_from, day);
        pickDate(purchases, R.id.tv_to_date, day);
        assertEquals("No Record Found", text(dialogAfter(() -> click(purchases, R.id.tv_get_status), R.id.tv_message), R.id.tv_message));
    }

    // ---- helpers ----

    private static RetailerMenuActivity home() {
        // retailer1 with pass123 is the account whose 5000.00 opening balance most tests rely on.
        return login("retailer1", "pass123", RetailerMenuActivity.class);
    }

    /** Taps a view of the screen and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // The tap must start the screen first; next then turns that started intent into the screen
        // of the given type.
        click(from, id);
        return next(from, type);
    }

    /** Whether a loading dialog shows, on any screen. */
    private static boolean loading() {
        // Scans every dialog shown in the test, not just the latest, since a loading dialog may
        // sit under a newer dialog or belong to another screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Runs the action and waits for the new dialog holding the view id. */
    private static Dialog dialogAfter(Runnable action, int id) {
        // Taken before the action, so awaitDialog accepts only a dialog opened after it.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        return awaitDialog(before, id);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs the handlers the click posted before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Fills the electricity bill screen and taps continue. */
    private static void payElectricity(ElectricityRequest pay, String serviceNumber, String amount) {
        type(pay, R.id.et_service_number, serviceNumber);
        type(pay, R.id.et_amount, amount);
        type(pay, R.id.et_mobilenumber, "9000012345");
        type(pay, R.id.et_name, "Ravi Kumar");
        click(pay, R.id.tv_continue);
    }

    /** Asks EbMenu for the history with a typed count. */
    private static void history(EbMenu eb, String typed) {
        // The count dialog is recognised by its custom-count checkbox.
        Dialog count = dialogAfter(() -> click(eb, R.id.img_getlist), R.id.cb_custom);
        click(count, R.id.cb_custom);
        type(count, R.id.et_count, typed);
        click(count, R.id.tv_done);
    }

    private static Dialog payMobile(RechargeActivity screen, String number, String amount) {
        type(screen, R.id.et_mobilenumber, number);
        type(screen, R.id.et_amount, amount);
        // 1234 is retailer1's transaction PIN, so these payments go through.
        return awaitDialog(continueWithPin(screen, "1234"), R.id.tv_message);
    }

    private static Dialog payDth(DTHRechargeActivity screen, String customerId, String amount) {
        type(screen, R.id.et_customerid, customerId);
        type(screen, R.id.et_amount, amount);
        return awaitDialog(continueWithPin(screen, "1234"), R.id.tv_message);
    }

    /** Taps continue, waits for the dialog that asks for the transaction PIN, gives the PIN and returns that dialog. */
    private static Dialog continueWithPin(Activity screen, String pin) {
        // The PIN dialog is recognised by its PIN field; the returned dialog lets callers wait for
        // whatever opens after it.
        Dialog ask = dialogAfter(() -> click(screen, R.id.tv_continue), R.id.et_pin);
        type(ask, R.id.et_pin, pin);
        click(ask, R.id.tv_done);
        return ask;
    }

    /** The recharge's loading dialog closes, a toast asks to try again, and no result dialog opens. */
    private static void assertFailedWithoutResult() {
        // Taken as the recharge's loading dialog: callers read the recent lists first so no other
        // dialog is newer.
        Dialog loading = ShadowDialog.getLatestDialog();
        await("the loading dialog to close", () -> !loading.isShowing());
        assertEquals(context().getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        // No dialog may open after the loading dialog, so no result dialog appeared.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    /** Gives the PIN, and destroys the screen (as turning the phone does) while the stand-in holds the recharge's answer. */
    private void assertNoResultOnceDestroyed(ActivityController<?> screen) throws ReflectiveOperationException {
        // The backend's monitor is held across the PIN, the capture of the recharge task and the
        // destroy, so the recharge can only finish once the screen is gone.
        AsyncTask<?, ?, ?> recharge;
        synchronized (backend) {
            continueWithPin(screen.get(), "1234");
            recharge = task(screen.get());
            screen.pause().stop().destroy();
        }
        // Taken after the destroy; after the task ends, no newer dialog may appear.
        Dialog loading = ShadowDialog.getLatestDialog();
        await("the recharge to end", () -> recharge.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    /** Opens the screen while the stand-in holds its answers, pulls its list to refresh during the first load, and waits for the second. */
    private <T extends Activity> T refreshedWhileLoading(Supplier<T> open) throws ReflectiveOperationException {
        // The monitor stays held while the screen opens and is pulled, so the first load is still
        // waiting when the refresh starts.
        T screen;
        synchronized (backend) {
            screen = open.get();
            pullToRefresh(screen);
        }
        // Captured after the monitor is released; task() then returns the screen's latest task,
        // the refresh.
        AsyncTask<?, ?, ?> second = task(screen);
        await("the second load", () -> second.getStatus() == AsyncTask.Status.FINISHED);
        return screen;
    }

    /** Fills two fields and taps continue: the screen marks the field with the error and opens no dialog. */
    private static void assertRefused(Activity screen, int field1, String text1, int field2, String text2, int errorField, String error) {
        type(screen, field1, text1);
        type(screen, field2, text2);
        ((TextView) screen.findViewById(errorField)).setError(null);
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.tv_continue);
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message.
        assertEquals(error, String.valueOf(((TextView) screen.findViewById(errorField)).getError()));
        // An unchanged latest dialog shows the tap opened neither the PIN dialog nor any other.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** Taps the result dialog's Done and starts the screen it opens. */
    private static <T extends Activity> T done(Dialog result, Activity from, Class<T> type) {
        // Done restarts the screen, so the caller must use the returned instance.
        click(result, R.id.tv_done);
        return next(from, type);
    }

    /** The screen's recent list shows exactly these entries, newest first, each with its status. */
    private static void assertRecent(Activity screen, String... entries) {
        List<String> rows = rows(screen, R.id.rv_recent_transactions);
        // The row count must match exactly; the message lists the rows to show what came back.
        assertEquals(rows.toString(), entries.length, rows.size());
        for (int i = 0; i < entries.length; i++) {
            // Each entry must begin the row in order and the row must end with SUCCESS.
            assertTrue(rows.get(i), rows.get(i).startsWith(entries[i]) && rows.get(i).endsWith("SUCCESS"));
        }
    }

    private static HashMap<String, String> row(String network, String status) {
        HashMap<String, String> row = new HashMap<>();
        // Each field the list adapters read gets a value, so binding the row never meets a missing
        // key; only NETWORK and STATUS differ between rows.
        for (String key : new String[]{"MOBILENO", "DATETIME", "AMOUNT", "TRANSACTIONID", "REMARKS", "BALANCE"}) {
            row.put(key, "1");
        }
        row.put("NETWORK", network);
        row.put("STATUS", status);
        return row;
    }

    /** Waits for the row's icon to load, binds the row again and checks that the icon is gone. */
    private static void assertIconCleared(View row, Runnable rebind) {
        ImageView image = row.findViewById(R.id.img_network);
        await("the icon", () -> {
            // Each poll moves the main looper's clock 300 ms so delayed posts carrying the icon
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return image.getDrawable();
        });
        rebind.run();
        // 600 ms, twice the poll step, gives any late delivery from the first binding time to land
        // before the image is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(image.getDrawable());
    }

    /** The drawable resource that a GetList row's operator icon was loaded from. */
    private static int icon(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.rv_eb_list);
        // The row index is a child index, so it holds only for rows currently laid out.
        ImageView image = list.getChildAt(row).findViewById(R.id.img_network);
        // Picasso hands its results over after a short delay on its own thread: let the clock run.
        BitmapDrawable drawable = await("the operator icon", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return (BitmapDrawable) image.getDrawable();
        });
        // The Robolectric bitmap shadow records the resource id the bitmap was decoded from.
        return shadowOf(drawable.getBitmap()).getCreatedFromResId();
    }

    private static void pickDate(Activity screen, int id, Calendar day) {
        // The date picker dialog is recognised by its positive button, android.R.id.button1.
        DatePickerDialog picker = (DatePickerDialog) dialogAfter(() -> click(screen, id), android.R.id.button1);
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming through the positive button runs the screen's date-set listener, which fills
        // the date field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recharge made by the retailer before the test (another session, as the backend records it). */
    private void recharge(String number, String amount, String operatorCode) throws IOException {
        // Sent straight to the backend as retailer1 with PIN 1234, so the screens see it as an
        // earlier transaction; msp carries the operator code.
        call("Recharge", "uid=retailer1&pwd=pass123&tpass=1234&mno=" + number + "&amount=" + amount + "&msp=" + operatorCode);
    }

    private void call(String method, String query) throws IOException {
        // Built on the backend's loopback port and the same GPRSService.asmx path the app calls.
        URL url = new URL("http://127.0.0.1:" + backend.port() + "/GPRSService.asmx/" + method + "?" + query);
        try (InputStream in = url.openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The answer must contain SUCCESS, so a seeding call the backend refuses fails the
            // test here rather than later.
            assertTrue(answer, answer.contains("SUCCESS"));
        }
    }
}
