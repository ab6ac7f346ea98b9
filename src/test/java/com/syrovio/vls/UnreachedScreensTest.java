/*
 * Drives screens that no menu opens by starting each declared activity directly after a login,
 * then checks what they show and what the backend recorded. Each test logs in as a retailer or
 * distributor and seeds data with call(), which posts the same request the app's screens post, so
 * later screens have transactions to list. The screens under test are driven through clicks,
 * typing, the date picker and the calendar's accessibility nodes, and their results are read back
 * from dialogs, toasts, lists and the backend's recorded lists. Several tests repoint the
 * "app_domain" preference at an unreachable address to check that failures close their loading
 * dialogs and show no stale result.
 */
package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;

import com.syrovio.vls.distributor.SpecialTransfer;
import com.syrovio.vls.gprs.BookingCompliants;
import com.syrovio.vls.gprs.BookingList;
import com.syrovio.vls.gprs.DTHNetwork;
import com.syrovio.vls.gprs.DayReport;
import com.syrovio.vls.gprs.DistributorMenu;
import com.syrovio.vls.gprs.EbMenu;
import com.syrovio.vls.gprs.MobileNetwork;
import com.syrovio.vls.gprs.PaymentHome;
import com.syrovio.vls.gprs.PaymentRequest;
import com.syrovio.vls.gprs.ReportHomeActivity;
import com.syrovio.vls.gprs.RetailerMenuActivity;
import com.syrovio.vls.gprs.SelectNetworkDthActivity;
import com.syrovio.vls.gprs.TransferActivity;
import com.syrovio.vls.moneytransfer.CustomerBeneficiaryDetailsActivity;
import com.syrovio.vls.moneytransfer.MoneyAddCustomerActivity;
import com.syrovio.vls.moneytransfer.MoneyCreateBeneficiay;
import com.syrovio.vls.moneytransfer.MoneyTransferHome;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.PostData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

/** Screens that no menu opens, started as the host starts a declared activity, after logging in. */
public class UnreachedScreensTest extends AppTestCase {

    // ---- 1. day report ----

    @Test
    public void dayReportShowsTheDayComputedFromWhatWasRecorded() throws IOException {
        // Two recharges of 50 and 149 give the main account the sales that the day report must add
        // up.
        RetailerMenuActivity menu = login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        call("Recharge", "mno=9876500000&amount=149&msp=15&tpass=1234");
        // The day report needs the device clock set first, so it is opened through openDayReport.
        DayReport report = openDayReport(menu);

        // Choosing the normal account, then today, then Done requests the report; the wait ends on
        // the dialog that holds the opening balance.
        click(report, R.id.radio_normal);
        pickDay(report, LocalDate.now());
        Dialog result = clickForDialog(report, R.id.tv_done, R.id.tv_opening_bal);

        assertEquals(today(), text(result, R.id.tv_date_time));
        // With an opening balance of 5000.00 and no purchase or transfer, the closing balance is
        // 5000.00 minus sales of 50 + 149 = 199.00, which is 4801.00.
        assertEquals("5000.00", text(result, R.id.tv_opening_bal));
        assertEquals("0.00", text(result, R.id.tv_purchase));
        assertEquals("199.00", text(result, R.id.tv_sales));
        assertEquals("0.00", text(result, R.id.tv_transfer));
        assertEquals("4801.00", text(result, R.id.tv_closing_bal));
    }

    @Test
    public void dayReportAsksForDateAndAccountAndFindsNothingOnAnIdleAccount() throws IOException {
        // One recharge moves only the main account, so the special account has nothing to report
        // today.
        RetailerMenuActivity menu = login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        DayReport report = openDayReport(menu);

        // The screen checks the date before the account choice, so the first toast asks for a date
        // and the second for the account.
        click(report, R.id.tv_done);
        assertEquals("Please Select Date", ShadowToast.getTextOfLatestToast());
        pickDay(report, LocalDate.now());
        click(report, R.id.tv_done);
        assertEquals("Please Select Normal (or) Special", ShadowToast.getTextOfLatestToast());

        // the recharge moved the main account only: the special account had no movement today
        click(report, R.id.radio_special);
        Dialog none = clickForDialog(report, R.id.tv_done, R.id.tv_message);
        assertEquals("No Record Found", text(none, R.id.tv_message));
    }

    @Test
    public void dayReportOnAnUnreachableBackendClosesItsLoadingDialogAndShowsNoEarlierReport() throws IOException {
        // A first report succeeds and is closed, so a later failed request can be checked for
        // showing that earlier result again.
        RetailerMenuActivity menu = login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        DayReport report = openDayReport(menu);
        click(report, R.id.radio_normal);
        pickDay(report, LocalDate.now());
        clickForDialog(report, R.id.tv_done, R.id.tv_opening_bal).findViewById(R.id.img_close).performClick();

        // The domain changes after the first report, so only the second request fails.
        NativeUtils.setShdPrefByKey(report, "app_domain", "http://127.0.0.1:1/");
        pickDay(report, LocalDate.now());
        click(report, R.id.tv_done);
        // The failed request must leave no loading dialog open, and the latest dialog must not be
        // a report, since that would be the earlier result shown again.
        awaitNoLoadingDialog();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_opening_bal));
    }

    // ---- 2. payment request ----

    @Test
    public void paymentRequestByBankTransferIsRecorded() throws Exception {
        // The payment request screen is started directly, with the logged-in user's preferences
        // already saved.
        login("retailer1", "pass123", RetailerMenuActivity.class);
        PaymentRequest request = start(PaymentRequest.class);

        pickDate(request, R.id.tv_date, LocalDate.now());
        assertEquals(today(), text(request, R.id.tv_date));
        // The payment mode opens a chooser dialog; tapping its bank transfer entry enables the
        // bank list.
        clickForDialog(request, R.id.tv_payment_mode, R.id.tv_bank_transfer).findViewById(R.id.tv_bank_transfer).performClick();
        Dialog banks = clickForDialog(request, R.id.tv_bank_id, R.id.rv_branchlist);
        // The bank list shows three rows in this order; tapping the row at index 1 picks the
        // Canara bank, which the backend then records as bid=2.
        assertEquals(Arrays.asList("STATE BANK - 30000000001 - CHENNAI MAIN", "CANARA BANK - 40000000002 - MADURAI",
                "INDIAN BANK - 50000000003 - TRICHY"), rows(banks.getWindow().getDecorView(), R.id.rv_branchlist));
        ((RecyclerView) banks.findViewById(R.id.rv_branchlist)).getChildAt(1).performClick();
        assertEquals("CANARA BANK - 40000000002 - MADURAI", text(request, R.id.tv_bank_id));
        // The amount 1500 is recorded as 1500.0, so the backend parses it as a number.
        type(request, R.id.et_amount, "1500");
        type(request, R.id.et_reference_number, "UTR778899");

        Dialog done = clickForDialog(request, R.id.tv_done, R.id.tv_message);
        assertEquals("You Successfully Booked!", text(done, R.id.tv_message));
        // Exactly one request is recorded, for retailer 1001, with the picked date and a PENDING
        // status.
        assertEquals(1, recorded("payRequests").size());
        assertTrue(recorded("payRequests").toString(), recorded("payRequests").get(0).toString()
                .contains("rid=1001, mode=3, bid=2, amount=1500.0, ref=UTR778899, date=" + today() + ", status=PENDING"));
    }

    @Test
    public void paymentRequestTellsARefusalAndSendsTheReferenceAsTyped() throws Exception {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        PaymentRequest request = start(PaymentRequest.class);
        pickDate(request, R.id.tv_date, LocalDate.now());
        clickForDialog(request, R.id.tv_payment_mode, R.id.tv_cash).findViewById(R.id.tv_cash).performClick();
        // The reference holds a space, '&' and '=', which would split a query string if they were
        // sent unencoded.
        type(request, R.id.et_reference_number, "CHQ 12&13=A");

        // An amount of 0 is refused by the backend: the screen shows the please-try-again toast,
        // no success dialog, and nothing is recorded.
        type(request, R.id.et_amount, "0");
        click(request, R.id.tv_done);
        await("the refusal", () -> request.getString(R.string.please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof SuccessDialog);
        assertTrue(recorded("payRequests").isEmpty());

        // A valid amount on the same screen then succeeds, and the recorded reference matches the
        // text as typed.
        type(request, R.id.et_amount, "700");
        assertEquals("You Successfully Booked!", text(clickForDialog(request, R.id.tv_done, R.id.tv_message), R.id.tv_message));
        assertTrue(recorded("payRequests").toString(), recorded("payRequests").get(0).toString().contains("amount=700.0, ref=CHQ 12&13=A, date="));
    }

    @Test
    public void paymentRequestWithoutTheBackendSaysTryAgainAndClosesItsLoadingDialogs() {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        // The domain is set before the screen starts, so the bank list load also fails.
        NativeUtils.setShdPrefByKey(context(), "app_domain", "http://127.0.0.1:1/");
        PaymentRequest request = start(PaymentRequest.class);
        pickDate(request, R.id.tv_date, LocalDate.now());
        clickForDialog(request, R.id.tv_payment_mode, R.id.tv_bank_transfer).findViewById(R.id.tv_bank_transfer).performClick();
        clickForDialog(request, R.id.tv_bank_id, R.id.rv_branchlist).cancel();   // an empty list: back closes it
        // The failed bank list load must not leave its loading dialog behind.
        awaitNoLoadingDialog();

        type(request, R.id.et_amount, "1500");
        type(request, R.id.et_reference_number, "UTR778899");
        // Submitting with an unreachable backend closes the second loading dialog and shows the
        // please-try-again toast instead of a success dialog.
        click(request, R.id.tv_done);
        awaitNoLoadingDialog();
        assertEquals(request.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SuccessDialog);
    }

    @Test
    public void paymentRequestAsksForEachMissingField() throws Exception {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        PaymentRequest request = start(PaymentRequest.class);

        // Each Done tap reports the first missing field in the order date, payment mode, amount
        // and reference, and nothing reaches the backend.
        click(request, R.id.tv_done);
        assertEquals("Please Select Date", ShadowToast.getTextOfLatestToast());
        pickDate(request, R.id.tv_date, LocalDate.now());
        click(request, R.id.tv_done);
        assertEquals("Please Select Payment Mode", ShadowToast.getTextOfLatestToast());
        clickForDialog(request, R.id.tv_payment_mode, R.id.tv_cash).findViewById(R.id.tv_cash).performClick();
        // Picking cash writes "Cash" into the payment mode field.
        assertEquals("Cash", text(request, R.id.tv_payment_mode));
        click(request, R.id.tv_done);
        assertEquals("Please Enter Amount", ShadowToast.getTextOfLatestToast());
        type(request, R.id.et_amount, "700");
        click(request, R.id.tv_done);
        assertEquals("Please Enter Reference Number", ShadowToast.getTextOfLatestToast());
        assertTrue(recorded("payRequests").isEmpty());
    }

    // ---- 3. complaint booking ----

    @Test
    public void complaintIsBookedOnTheMatchingTransaction() throws Exception {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        // Three recharges differ in number or amount, so only the first matches both 9876543210
        // and 50; the assertions show its reference as 5001.
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        call("Recharge", "mno=9876543210&amount=20&msp=01&tpass=1234");
        call("Recharge", "mno=9123456789&amount=50&msp=01&tpass=1234");
        BookingCompliants booking = start(BookingCompliants.class);

        type(booking, R.id.et_mobile_number, "9876543210");
        type(booking, R.id.et_amount, "50");
        pickDate(booking, R.id.tv_date, LocalDate.now());
        // Continue searches by mobile number, amount and date, and the list must hold only the
        // matching transaction.
        click(booking, R.id.tv_continue);
        List<String> rows = rows(booking, R.id.rv_compliants_list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("5001 | " + today()) && rows.get(0).contains("| 9876543210 | AIRTEL | 50 | SUCCESS"));

        // The latest dialog is saved before the tap, so the wait can tell the complaint dialog
        // from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((RecyclerView) booking.findViewById(R.id.rv_compliants_list)).getChildAt(0).performClick();
        Dialog complaint = awaitDialog(before, R.id.et_compliant_message);
        // The complaint dialog carries the chosen row's reference, number, network and amount.
        assertEquals("5001 | 9876543210 | AIRTEL | 50", text(complaint, R.id.tv_ref_no) + " | " + text(complaint, R.id.tv_mobile_number)
                + " | " + text(complaint, R.id.tv_network) + " | " + text(complaint, R.id.tv_amount));
        ((EditText) complaint.findViewById(R.id.et_compliant_message)).setText("Recharge not received");
        complaint.findViewById(R.id.tv_done).performClick();

        // Booking shows the success message, and the backend records one OPEN complaint filed
        // under the RETAILER category.
        assertEquals("You Successfully Booked!", text(awaitDialog(complaint, R.id.tv_message), R.id.tv_message));
        assertEquals(1, recorded("complaints").size());
        assertTrue(recorded("complaints").toString(), recorded("complaints").get(0).toString().contains("rid=1001, category=RETAILER, refNo=5001,"
                + " mobile=9876543210, amount=50, msp=AIRTEL, text=Recharge not received, status=OPEN"));
    }

    @Test
    public void complaintBookingWithoutTheBackendSaysSoAndClosesItsLoadingDialog() throws Exception {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        BookingCompliants booking = start(BookingCompliants.class);
        // The search runs while the backend is still reachable, so the row exists before the
        // domain is switched.
        type(booking, R.id.et_mobile_number, "9876543210");
        type(booking, R.id.et_amount, "50");
        pickDate(booking, R.id.tv_date, LocalDate.now());
        click(booking, R.id.tv_continue);
        assertEquals(1, rows(booking, R.id.rv_compliants_list).size());
        Dialog before = ShadowDialog.getLatestDialog();
        ((RecyclerView) booking.findViewById(R.id.rv_compliants_list)).getChildAt(0).performClick();
        Dialog complaint = awaitDialog(before, R.id.et_compliant_message);
        ((EditText) complaint.findViewById(R.id.et_compliant_message)).setText("Recharge not received");

        // Only the complaint submission fails, because the domain changes after the dialog is
        // open.
        NativeUtils.setShdPrefByKey(booking, "app_domain", "http://127.0.0.1:1/");
        complaint.findViewById(R.id.tv_done).performClick();
        // A failed booking closes its loading dialog, shows please-try-again, shows no success
        // dialog and records no complaint.
        awaitNoLoadingDialog();
        assertEquals(booking.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SuccessDialog);
        assertTrue(recorded("complaints").isEmpty());

        // On a fresh screen the domain still points at the unreachable address, so the search
        // fails and shows the no-record dialog, and its loading dialog must still close.
        BookingCompliants again = start(BookingCompliants.class);
        type(again, R.id.et_mobile_number, "9876543210");
        type(again, R.id.et_amount, "50");
        pickDate(again, R.id.tv_date, LocalDate.now());
        assertEquals("No Record Found", text(clickForDialog(again, R.id.tv_continue, R.id.tv_message), R.id.tv_message));
        awaitNoLoadingDialog();
    }

    @Test
    public void complaintBookingChecksItsFieldsAndFindsNoOtherAmount() throws Exception {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        BookingCompliants booking = start(BookingCompliants.class);

        // Continue checks the fields in the order mobile number, amount and date, with one toast
        // for each.
        click(booking, R.id.tv_continue);
        assertEquals("Please enter Mobile Valid Number", ShadowToast.getTextOfLatestToast());
        type(booking, R.id.et_mobile_number, "9876543210");
        click(booking, R.id.tv_continue);
        assertEquals("Please enter Valid Amount", ShadowToast.getTextOfLatestToast());
        // No recharge of 60 exists, so a valid search finds nothing.
        type(booking, R.id.et_amount, "60");
        click(booking, R.id.tv_continue);
        assertEquals("Please Select date", ShadowToast.getTextOfLatestToast());
        pickDate(booking, R.id.tv_date, LocalDate.now());

        Dialog none = clickForDialog(booking, R.id.tv_continue, R.id.tv_message);
        assertEquals("No Record Found", text(none, R.id.tv_message));
    }

    // ---- 4. complaint list ----

    @Test
    public void complaintListShowsTheRecordedComplaints() throws IOException {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        // The same intent is started twice: once before any complaint exists and once after one is
        // booked.
        Intent list = new Intent(context(), BookingList.class).putExtra("Count", "10");
        start(list);
        // With no complaints the list shows the no-record dialog; the null argument means any
        // dialog that holds the message view is accepted.
        assertEquals("No Record Found", text(awaitDialog(null, R.id.tv_message), R.id.tv_message));

        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        // The complaint is booked straight through the API, with its text URL-encoded as
        // "Not%20received".
        call("BookComplaint", "Category=RETAILER&ReferenceNo=5001&MobileNo=9876543210&Amount=50&MSP=AIRTEL&ComplaintContent=Not%20received");
        List<String> rows = rows(start(list), R.id.rv_eb_list);
        assertEquals(1, rows.size());
        // A row joins the number, amount, date and time, status, reference and balance; 4950.00 is
        // 5000.00 minus the 50 recharge, and the message text is shown decoded.
        assertTrue(rows.get(0), rows.get(0).matches("9876543210 \\| 50 \\| " + today() + " \\S+ \\| OPEN \\| TranID :5001 \\| 4950.00 \\| Not received"));
    }

    @Test
    public void complaintListWithoutTheBackendClosesItsLoadingDialog() {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        // The domain is set before the list starts, so its first load fails.
        NativeUtils.setShdPrefByKey(context(), "app_domain", "http://127.0.0.1:1/");
        start(new Intent(context(), BookingList.class).putExtra("Count", "10"));
        // A failed load shows the same no-record dialog as an empty list and must close its
        // loading dialog.
        assertEquals("No Record Found", text(awaitDialog(null, R.id.tv_message), R.id.tv_message));
        awaitNoLoadingDialog();
    }

    // ---- 5. special transfer (distributor) ----

    @Test
    public void specialTransferMovesMainToSpecial() {
        // The distributor starts with 50000.00 in main and 0.00 in special.
        login("distributor1", "pass123", DistributorMenu.class);
        SpecialTransfer screen = start(SpecialTransfer.class);
        assertEquals("50000.00 / 0.00", balances(screen));

        type(screen, R.id.edt_amount, "2000");
        // Moving 2000 leaves 50000 - 2000 = 48000.00 in main and 2000.00 in special, and the
        // message reports both.
        Dialog done = clickForDialog(screen, R.id.tv_transfer, R.id.tv_message);
        assertEquals("TRANSFERRED SUCCESSFULLY. MAIN 48000.00 SPECIAL 2000.00", text(done, R.id.tv_message));
        // Tapping Done on the success dialog closes the screen, and a fresh screen reloads the new
        // balances.
        done.findViewById(R.id.tv_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("48000.00 / 2000.00", balances(start(SpecialTransfer.class)));
    }

    @Test
    public void specialTransferAsksForAnAmountAndRefusesMoreThanTheMainBalance() {
        login("distributor1", "pass123", DistributorMenu.class);
        SpecialTransfer screen = start(SpecialTransfer.class);
        // The balances must be loaded before the first tap, or the screen would be checked before
        // it has values to compare.
        balances(screen);

        // An empty amount is reported as an error on the amount field, not as a toast.
        click(screen, R.id.tv_transfer);
        assertEquals("Please Enter Amount", String.valueOf(((EditText) screen.findViewById(R.id.edt_amount)).getError()));
        // 60000 exceeds the 50000.00 main balance, so the backend refuses it and the balances stay
        // the same.
        type(screen, R.id.edt_amount, "60000");
        assertEquals("Please Try Again !!!.", text(clickForDialog(screen, R.id.tv_transfer, R.id.tv_message), R.id.tv_message));
        assertEquals("50000.00 / 0.00", balances(start(SpecialTransfer.class)));
    }

    @Test
    public void specialTransferOnAnUnreachableBackendClosesItsLoadingDialogsAndFailsEachTime() {
        login("distributor1", "pass123", DistributorMenu.class);
        NativeUtils.setShdPrefByKey(context(), "app_domain", "http://127.0.0.1:1/");
        // Counting the dialogs already shown lets awaitLoadingClosed check only the loading
        // dialogs opened from here on.
        int mark = ShadowDialog.getShownDialogs().size();
        SpecialTransfer screen = start(SpecialTransfer.class);
        // The failed balance load must close its loading dialog before the transfer is tried.
        awaitLoadingClosed(mark);

        type(screen, R.id.edt_amount, "2000");
        // The transfer fails twice in a row with the same message, and the loading dialog is
        // closed between the attempts.
        assertEquals("Please Try Again !!!.", text(clickForDialog(screen, R.id.tv_transfer, R.id.tv_message), R.id.tv_message));
        awaitLoadingClosed(mark);
        assertEquals("Please Try Again !!!.", text(clickForDialog(screen, R.id.tv_transfer, R.id.tv_message), R.id.tv_message));
    }

    @Test
    public void aFailingSpecialTransferAfterASuccessOnTheSameScreenSaysItFailed() {
        login("distributor1", "pass123", DistributorMenu.class);
        SpecialTransfer screen = start(SpecialTransfer.class);
        // The balances are loaded before typing, so the transfer starts from known amounts.
        balances(screen);
        type(screen, R.id.edt_amount, "2000");
        assertEquals("TRANSFERRED SUCCESSFULLY. MAIN 48000.00 SPECIAL 2000.00",
                text(clickForDialog(screen, R.id.tv_transfer, R.id.tv_message), R.id.tv_message));

        // After a success, switching the domain makes the next transfer on the same screen fail,
        // and it must report the failure rather than repeat the success message.
        NativeUtils.setShdPrefByKey(context(), "app_domain", "http://127.0.0.1:1/");
        assertEquals("Please Try Again !!!.", text(clickForDialog(screen, R.id.tv_transfer, R.id.tv_message), R.id.tv_message));
    }

    // ---- 6. own-stock transfer ----

    @Test
    public void ownStockTransferWithThePinMovesSpecialToMain() throws IOException {
        login("distributor1", "pass123", DistributorMenu.class);
        // Moving 2000 into special first gives the own-stock transfer something to move back.
        call("DisSpecialTransfer", "amount=2000");
        TransferActivity transfer = start(TransferActivity.class);
        // For a distributor moving their own stock, the name field shows the distributor's own
        // login.
        assertEquals("distributor1", text(transfer, R.id.tv_retailer_name));

        // Transfer asks for a PIN in a dialog before it sends anything.
        type(transfer, R.id.et_amount, "500");
        Dialog pin = clickForDialog(transfer, R.id.tv_transfer, R.id.et_pin);
        ((EditText) pin.findViewById(R.id.et_pin)).setText("4321");
        pin.findViewById(R.id.tv_done).performClick();

        // Moving 500 from special to main gives 48000 + 500 = 48500.00 and 2000 - 500 = 1500.00.
        assertEquals("SUCCESS: Rs.500 moved to main. MAIN 48500.00 SPECIAL 1500.00", text(awaitDialog(pin, R.id.tv_message), R.id.tv_message));
    }

    @Test
    public void ownStockTransferRefusesAWrongPinAndMoreThanTheSpecialBalance() {
        login("distributor1", "pass123", DistributorMenu.class);
        TransferActivity transfer = start(TransferActivity.class);
        type(transfer, R.id.et_amount, "500");

        // 1111 is not the account's PIN, so the backend answers with the wrong-PIN message.
        Dialog pin = clickForDialog(transfer, R.id.tv_transfer, R.id.et_pin);
        ((EditText) pin.findViewById(R.id.et_pin)).setText("1111");
        pin.findViewById(R.id.tv_done).performClick();
        assertEquals("Enter Pin is Wrong Please Try Again !!!.", text(awaitDialog(pin, R.id.tv_message), R.id.tv_message));

        // the right PIN, but the special balance is 0.00
        transfer = start(TransferActivity.class);
        type(transfer, R.id.et_amount, "500");
        pin = clickForDialog(transfer, R.id.tv_transfer, R.id.et_pin);
        ((EditText) pin.findViewById(R.id.et_pin)).setText("4321");
        pin.findViewById(R.id.tv_done).performClick();
        // No earlier special transfer happened in this test, so even the right PIN 4321 is
        // refused.
        assertEquals("Please Try Again !!!.", text(awaitDialog(pin, R.id.tv_message), R.id.tv_message));
    }

    @Test
    public void ownStockTransferThatCannotReachTheBackendClosesItsLoadingDialog() {
        login("distributor1", "pass123", DistributorMenu.class);
        TransferActivity transfer = start(TransferActivity.class);
        // The domain is set after the screen starts, so only the transfer call fails.
        NativeUtils.setShdPrefByKey(transfer, "app_domain", "http://127.0.0.1:1/");
        type(transfer, R.id.et_amount, "500");

        Dialog pin = clickForDialog(transfer, R.id.tv_transfer, R.id.et_pin);
        ((EditText) pin.findViewById(R.id.et_pin)).setText("4321");
        pin.findViewById(R.id.tv_done).performClick();
        // Right after the PIN is submitted, the latest dialog is the transfer's loading dialog,
        // which must be closed once the failure message appears.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Please Try Again !!!.", text(awaitDialog(pin, R.id.tv_message), R.id.tv_message));
        assertFalse(loading.isShowing());
    }

    @Test
    public void ownStockTransferScreenDestroyedWhileTheTransferRunsGetsNoResultDialog() throws ReflectiveOperationException {
        login("distributor1", "pass123", DistributorMenu.class);
        // The controller is built here rather than with start(), so the test can pause, stop and
        // destroy the activity itself.
        ActivityController<TransferActivity> screen = Robolectric.buildActivity(TransferActivity.class).setup();
        type(screen.get(), R.id.et_amount, "500");
        Dialog pin = clickForDialog(screen.get(), R.id.tv_transfer, R.id.et_pin);
        ((EditText) pin.findViewById(R.id.et_pin)).setText("4321");

        AsyncTask<?, ?, ?> transfer;
        synchronized (backend) {   // the stand-in answers once the screen is gone, as after turning the phone
            pin.findViewById(R.id.tv_done).performClick();
            // The running task is taken while the screen still exists, so its status can be polled
            // after the destroy.
            transfer = task(screen.get());
            screen.pause().stop().destroy();
        }
        // The latest dialog before the task ends must still be the latest after it, so the
        // destroyed screen shows no result dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        await("the transfer to end", () -> transfer.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    // ---- 7. payment hub ----

    @Test
    public void paymentHubOpensPostpaidAndElectricity() {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        PaymentHome hub = start(PaymentHome.class);

        // Postpaid opens the mobile network screen with "postpaid" in the "activity" extra, and
        // electricity opens the electricity menu.
        assertEquals("postpaid", opens(hub, R.id.img_postpaid, MobileNetwork.class).getStringExtra("activity"));
        opens(hub, R.id.img_elecricity, EbMenu.class);
    }

    // ---- 8. network hub ----

    @Test
    public void networkHubShowsRecentTransactionsAndOpensMobileAndDth() throws IOException {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        // Two recharges give the hub two recent transactions to list.
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        call("Recharge", "mno=9876500000&amount=149&msp=15&tpass=1234");
        SelectNetworkDthActivity hub = start(SelectNetworkDthActivity.class);

        // The list shows the newest first: the 149 recharge comes before the 50.
        List<String> rows = rows(hub, R.id.rv_recent_transactions);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("9876500000 JIO Rs\\.149 \\S+ \\S+ SUCCESS"));
        assertTrue(rows.get(1), rows.get(1).matches("9876543210 AIRTEL Rs\\.50 \\S+ \\S+ SUCCESS"));
        // opens() takes each started intent off the screen's queue, so the second check sees only
        // the DTH screen.
        opens(hub, R.id.img_mobile, MobileNetwork.class);   // R.string.network_spinner is "False"
        opens(hub, R.id.img_dth, DTHNetwork.class);
    }

    @Test
    public void networkHubRefreshedWhileLoadingListsEachTransactionOnce() throws IOException, ReflectiveOperationException {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        call("Recharge", "mno=9876543210&amount=50&msp=01&tpass=1234");
        SelectNetworkDthActivity hub;
        // The refresh starts a second load while the first is still waiting for the backend.
        synchronized (backend) {   // the stand-in answers once the list is pulled to refresh during the first load
            hub = start(SelectNetworkDthActivity.class);
            pullToRefresh(hub);
        }
        // The task taken after the refresh is the second load, and its end is awaited before the
        // list is read.
        AsyncTask<?, ?, ?> second = task(hub);
        await("the second load", () -> second.getStatus() == AsyncTask.Status.FINISHED);

        List<String> rows = rows(hub, R.id.rv_recent_transactions);
        // One recharge must give one row, with no duplicate left by the two overlapping loads.
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("9876543210 AIRTEL Rs\\.50 \\S+ \\S+ SUCCESS"));
    }

    // ---- 9. money-transfer hub ----

    @Test
    public void moneyTransferHubFetchesTheCredentialsAndOpensItsScreens() {
        login("retailer1", "pass123", RetailerMenuActivity.class);
        MoneyTransferHome hub = start(MoneyTransferHome.class);

        // The hub fetches the money-service credentials into preferences; mnypwd is empty until
        // they arrive, and the three values then read m1001, 1001 and mpw1001.
        assertEquals("m1001 1001 mpw1001", await("the money-service credentials",
                () -> pref("mnypwd").isEmpty() ? null : pref("mnyuid") + " " + pref("mnyrid") + " " + pref("mnypwd")));
        // Each tile opens its own money-transfer screen.
        opens(hub, R.id.ll_transfer, CustomerBeneficiaryDetailsActivity.class);
        opens(hub, R.id.ll_add_customer, MoneyAddCustomerActivity.class);
        opens(hub, R.id.ll_add_beneficiary, MoneyCreateBeneficiay.class);
    }

    @Test
    public void moneyTransferHubTellsAnIneligibleRetailer() {
        // retailer2 is not enabled for money transfer, so the hub shows a toast.
        login("retailer2", "pass123", RetailerMenuActivity.class);
        start(MoneyTransferHome.class);

        assertEquals("You are Not Elgible to Money Transfer", await("the toast", ShadowToast::getTextOfLatestToast));
        // The three credential preferences must stay empty, so their concatenation is empty.
        assertEquals("", pref("mnyuid") + pref("mnyrid") + pref("mnypwd"));
    }

    // ---- helpers ----

    /** Makes the call that the app's own screens make, as the logged-in user. */
    private static String call(String method, String query) throws IOException {
        // The URL joins the saved domain, the service path, the method, the uid, pwd and rid
        // preferences, and the query as given, unencoded; for example "Recharge" with
        // "mno=9876543210&amount=50..." appends those pairs after "&RID=".
        String response = new PostData(context()).postData(pref("app_domain") + "GPRSService.asmx/" + method + "?uid=" + pref("uid")
                + "&pwd=" + pref("pwd") + "&RID=" + pref("rid") + "&" + query);
        // Any answer without "SUCCESS" or "TRANSFERRED" fails the test at once, so seeding errors
        // do not show up later as wrong balances.
        assertTrue(response, response.contains("SUCCESS") || response.contains("TRANSFERRED"));
        return response;
    }

    /** What the stand-in recorded in one of its lists. */
    private List<?> recorded(String list) throws ReflectiveOperationException {
        // The list is read from the backend's declared field by name through reflection, so the
        // name must match the field exactly, such as "payRequests" or "complaints".
        Field field = backend.getClass().getDeclaredField(list);
        field.setAccessible(true);
        return (List<?>) field.get(backend);
    }

    /** Taps the view that opens a date picker, and sets the day in it. */
    private static void pickDate(Activity screen, int id, LocalDate day) {
        // The latest dialog is saved so the wait accepts only a date picker opened by this tap.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) await("the date picker", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof DatePickerDialog ? ShadowDialog.getLatestDialog() : null);
        // DatePickerDialog months start at 0, so a month value of 3 becomes 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Pressing the positive button delivers the date to the screen, and idling the main looper
        // runs the work it posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and checks which screen it starts. */
    private static Intent opens(Activity screen, int id, Class<? extends Activity> type) {
        click(screen, id);
        // getNextStartedActivity removes the intent it returns, so each call sees only the screen
        // started by that tap.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent is returned so callers can check its extras.
        return intent;
    }

    /** The main and special balances that SpecialTransfer shows. */
    private static String balances(SpecialTransfer screen) {
        // The wait goes on while either balance field is still empty, so both loaded values are
        // read together as "main / special".
        return await("both balances", () -> text(screen, R.id.tv_dist_mainbal).isEmpty() || text(screen, R.id.tv_dist_splbal).isEmpty()
                ? null : text(screen, R.id.tv_dist_mainbal) + " / " + text(screen, R.id.tv_dist_splbal));
    }

    /** Waits until no loading dialog shown since the mark (a count of shown dialogs) is left over the screen. */
    private static void awaitLoadingClosed(int mark) {
        // Dialogs shown before the mark are skipped, and the wait ends once none of the later
        // progress dialogs is still showing.
        await("the loading dialogs to close", () -> ShadowDialog.getShownDialogs().stream().skip(mark)
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /**
     * dd/MM/yyyy is the form the screens show dates in and the backend records them in.
     */
    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * Reads a value the app saved in its shared preferences, such as uid or app_domain.
     */
    private static String pref(String key) {
        return NativeUtils.getShdPrefByKey(context(), key);
    }

    private static DayReport openDayReport(RetailerMenuActivity menu) {
        // the phone's clock shows today (Robolectric's starts in 1970), so the calendar opens on this month
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The day book opens in two taps: transaction list on the menu, then day book on the
        // reports screen.
        click(menu, R.id.ll_transaction_list);
        ReportHomeActivity reports = next(menu, ReportHomeActivity.class);
        click(reports, R.id.ll_day_book);
        return next(reports, DayReport.class);
    }

    /** Taps the day in the calendar's month view, as a person (or an accessibility service) would. */
    private static void pickDay(Activity screen, LocalDate day) {
        // The layout is laid out first, so the calendar's month views have built their
        // accessibility nodes.
        View root = layout(screen.getWindow().getDecorView());
        // Each day node's content description reads like "05" followed by the full month name and
        // year, so matching the whole string picks today's month and not an adjacent one that also
        // has that day number.
        String wanted = DateFormat.format("dd MMMM yyyy",
                new GregorianCalendar(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth())).toString();
        // The month view is found by asking each view's node provider for the virtual node whose
        // id is the day of the month.
        View month = find(root.findViewById(R.id.cv_date), v -> {
            AccessibilityNodeProvider p = v.getAccessibilityNodeProvider();
            if (p == null) return false;
            AccessibilityNodeInfo info = p.createAccessibilityNodeInfo(day.getDayOfMonth());
            return info != null && wanted.equals(String.valueOf(info.getContentDescription()));
        });
        assertTrue("day " + wanted + " in the calendar", month != null);
        // Clicking through the provider selects the day the way an accessibility service would;
        // the looper is then idled to run the callbacks that follow.
        month.getAccessibilityNodeProvider().performAction(day.getDayOfMonth(), AccessibilityNodeInfo.ACTION_CLICK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first from the view itself, returning the first match and null when nothing
     * matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog clickForDialog(Activity screen, int id, int dialogViewId) {
        // The dialog showing before the tap is passed on, so the wait can tell a new dialog from
        // an old one that also holds the view.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, id);
        return awaitDialog(before, dialogViewId);
    }
}
