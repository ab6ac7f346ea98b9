/*
 * Drives the retailer menu's money-transfer flows end to end through the real screens. Each test
 * logs in and opens the customer lookup screen, then moves customer, beneficiary and transfer data
 * forward by typing, clicking and waiting for the next activity or dialog. It then checks what the
 * screen shows or what the backend recorded. The private helpers chain into one another, so a test
 * that needs a verified beneficiary must pass through openMoneyTransfer, register, addBeneficiary
 * and verified in that order. Failures are produced by pointing a shared-preference URL at port 1
 * on the loopback address, where no server answers, or by running a change just before a chosen
 * background task with beforeTask.
 */
package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovio.vls.gprs.RetailerMenuActivity;
import com.syrovio.vls.moneytransfer.CustomerBeneficiaryDetailsActivity;
import com.syrovio.vls.moneytransfer.MoneyAddCustomerActivity;
import com.syrovio.vls.moneytransfer.MoneyCreateBeneficiay;
import com.syrovio.vls.moneytransfer.MoneyTransferActivity;
import com.syrovio.vls.moneytransfer.MoneyTransferListAcivity;
import com.syrovio.vls.utils.NativeUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The money-transfer jobs of the retailer menu, run through the app's screens against the backend stand-in. */
public class MoneyTransferJobsTest extends AppTestCase {

    /**
     * Customer mobile number used by every registration and lookup; its ten digits are accepted
     * where a five-digit number is refused.
     */
    static final String CUSTOMER = "9876501234";
    /**
     * Beneficiary account number that the picker rows, the transfer screen and the list rows are
     * matched against.
     */
    static final String ACCOUNT = "123456789012";

    /**
     * Opening the lookup screen stores three money-service login preferences; the wait is on the
     * password, and the recent-transaction list starts empty.
     */
    @Test
    public void openMoneyTransferFetchesServiceCredentials() {
        CustomerBeneficiaryDetailsActivity cbd = openMoneyTransfer();
        // the background task stores the password last
        await("the money-service login", () -> !NativeUtils.getShdPrefByKey(cbd, "mnypwd").isEmpty());
        assertEquals("m1001", NativeUtils.getShdPrefByKey(cbd, "mnyuid"));
        assertEquals("1001", NativeUtils.getShdPrefByKey(cbd, "mnyrid"));
        assertEquals("mpw1001", NativeUtils.getShdPrefByKey(cbd, "mnypwd"));
        assertEquals(List.of(), rows(cbd, R.id.rv_recent_transactions));
    }

    /**
     * retailer2 is expected to fail the eligibility check, so once its progress dialog closes no
     * activity may have been started.
     */
    @Test
    public void ineligibleRetailerStaysOnTheMenu() {
        RetailerMenuActivity menu = menu("retailer2");
        headerBalance(menu);
        click(menu, R.id.ll_money_transfer);
        Dialog progress = ShadowDialog.getLatestDialog();
        await("the eligibility check", () -> !progress.isShowing());
        // The dialog closing may not be the last step, so the main looper is idled further before
        // checking that nothing was started.
        settle();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void unknownCustomerNumberOpensRegistration() {
        MoneyAddCustomerActivity add = lookup(openMoneyTransfer(), CUSTOMER, MoneyAddCustomerActivity.class);
        assertEquals(CUSTOMER, text(add, R.id.et_customer_mobile_number));
    }

    @Test
    public void registeredCustomerIsKnownToTheLookup() {
        MoneyCreateBeneficiay create = lookup(register(openMoneyTransfer(), "ravi kumar"), CUSTOMER, MoneyCreateBeneficiay.class);
        assertEquals("Customer successfully registered", ShadowToast.getTextOfLatestToast());
        assertEquals(CUSTOMER, text(create, R.id.et_customer_mobile_number));
    }

    /**
     * After one lookup opens the picker, the picker is cancelled and the service URL is sent to an
     * unreachable port. A second lookup must then end in a retry toast, with no dialog left
     * showing and no screen started.
     */
    @Test
    public void failedLookupShowsNothingOfTheLookupBefore() {
        CustomerBeneficiaryDetailsActivity cbd = verified(openMoneyTransfer());
        lookupBeneficiaries(cbd).cancel();
        NativeUtils.setShdPrefByKey(cbd, "money_transfer_url", "http://127.0.0.1:1/");
        type(cbd, R.id.et_mobile_number, "9876505678");
        await("the failure", () -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(cbd).getNextStartedActivity());
    }

    /**
     * Each case fills all three fields with exactly one bad value; errors appear on click and no
     * toast or activity follows, so no case reaches a submission.
     */
    @Test
    public void registrationChecksItsFields() {
        MoneyAddCustomerActivity add = lookup(openMoneyTransfer(), CUSTOMER, MoneyAddCustomerActivity.class);
        assertRefused(add, "", CUSTOMER, "600001", R.id.et_customer_name, "Please enter Customer Name");
        assertRefused(add, "ravi", "", "600001", R.id.et_customer_mobile_number, "Please enter Mobile Number");
        assertRefused(add, "ravi", CUSTOMER, "", R.id.et_customer_pin_code, "Please enter PinCode");
        // Five digits is too short for a mobile number, which gets a different message from an
        // empty one.
        assertRefused(add, "ravi", "98765", "600001", R.id.et_customer_mobile_number, "Please enter Valid Mobile Number");
        // A four-digit pin code is refused with its own message.
        assertRefused(add, "ravi", CUSTOMER, "6000", R.id.et_customer_pin_code, "Please enter Valid PinCode");
        settle();
        assertNull(shadowOf(add).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The registration request goes to an unreachable URL; the loading dialog must close and a
     * retry toast must replace the success path.
     */
    @Test
    public void registrationWithoutAnAnswerIsNotShownAsDone() {
        MoneyAddCustomerActivity add = lookup(openMoneyTransfer(), CUSTOMER, MoneyAddCustomerActivity.class);
        NativeUtils.setShdPrefByKey(add, "money_transfer_url", "http://127.0.0.1:1/");
        type(add, R.id.et_customer_name, "ravi kumar");
        type(add, R.id.et_customer_pin_code, "600001");
        click(add, R.id.tv_create_customer);
        await("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    /**
     * The OTP comes from the last SMS the backend sent and is delivered back to the app as a
     * received-SMS broadcast. The app must fill it in and verify it without any typing.
     */
    @Test
    public void beneficiaryVerifiedByTheOtpSmsIsListed() {
        MoneyCreateBeneficiay create = addBeneficiary(register(openMoneyTransfer(), "ravi kumar"), "Suresh");
        // The first six characters of this message are the OTP, as the assertion on et_otp below
        // expects.
        String sms = backend.sms.get(backend.sms.size() - 1);
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(context().getPackageName())
                .putExtra("pdus", new Object[]{deliverPdu("919000012345", sms)}).putExtra("format", "3gpp");
        context().sendBroadcast(received);
        Dialog result = awaitDialog(null, R.id.tv_otp_message);
        assertEquals(sms.substring(0, 6), text(create, R.id.et_otp));
        assertEquals("Successfully Verified", text(result, R.id.tv_otp_message));
        result.findViewById(R.id.tv_done).performClick();
        Dialog picker = lookupBeneficiaries(next(create, CustomerBeneficiaryDetailsActivity.class));
        // The verified beneficiary appears in the picker with its name and IFSC code upper-cased,
        // although addBeneficiary typed them in other cases.
        assertEquals(List.of("SURESH | " + ACCOUNT + " | SBIN0001234"), rows(picker.getWindow().getDecorView(), R.id.rv_customer_list));
    }

    @Test
    public void wrongOtpIsRefused() {
        MoneyCreateBeneficiay create = addBeneficiary(register(openMoneyTransfer(), "ravi kumar"), "Suresh");
        String otp = backend.sms.get(backend.sms.size() - 1).substring(0, 6);
        // Picks a code certain to differ from the real OTP: 000000, or 111111 when 000000 is the
        // OTP.
        type(create, R.id.et_otp, otp.equals("000000") ? "111111" : "000000");
        Dialog result = awaitDialog(null, R.id.tv_otp_message);
        assertEquals("Invalid OTP", text(result, R.id.tv_otp_message));
        result.findViewById(R.id.tv_done).performClick();
        // The lookup still leads to beneficiary creation rather than to the picker, so the refused
        // beneficiary was not kept.
        lookup(next(create, CustomerBeneficiaryDetailsActivity.class), CUSTOMER, MoneyCreateBeneficiay.class);
    }

    /**
     * Both beneficiary requests, adding and OTP verification, fail in turn. The saved URL is
     * restored between them so that the add can succeed and reach the OTP panel.
     */
    @Test
    public void unansweredBeneficiaryStepsLeaveNoLoadingDialog() {
        MoneyCreateBeneficiay create = lookup(register(openMoneyTransfer(), "ravi kumar"), CUSTOMER, MoneyCreateBeneficiay.class);
        String service = NativeUtils.getShdPrefByKey(create, "money_transfer_url");
        NativeUtils.setShdPrefByKey(create, "money_transfer_url", "http://127.0.0.1:1/");
        type(create, R.id.et_beneficiary_name, "Suresh");
        type(create, R.id.et_beneficiary_mobile_number, "9123456780");
        type(create, R.id.et_beneficiary_account_number, ACCOUNT);
        type(create, R.id.et_beneficiary_ifsc_code, "sbin0001234");
        click(create, R.id.tv_create_beneficiary);
        Dialog adding = ShadowDialog.getLatestDialog();
        await("the loading dialog to close", () -> !adding.isShowing());

        NativeUtils.setShdPrefByKey(create, "money_transfer_url", service);
        click(create, R.id.tv_create_beneficiary);
        await("the OTP panel", () -> create.findViewById(R.id.ll_otp_verification).isShown());
        NativeUtils.setShdPrefByKey(create, "money_transfer_url", "http://127.0.0.1:1/");
        type(create, R.id.et_otp, backend.sms.get(backend.sms.size() - 1).substring(0, 6));
        Dialog verifying = ShadowDialog.getLatestDialog();
        await("the loading dialog to close", () -> !verifying.isShowing());
    }

    /**
     * With 2000 entered, the screen shows 20.0 in charges and 2020.0 net, while the status dialog
     * reports transaction 5001 for the base amount of 2000.
     */
    @Test
    public void transferDebitsAmountPlusCharges() {
        MoneyTransferActivity transfer = pickBeneficiary(verified(openMoneyTransfer()));
        assertEquals(Arrays.asList("SURESH", ACCOUNT, "SBIN0001234"), Arrays.asList(text(transfer, R.id.tv_customer_name),
                text(transfer, R.id.tv_bf_account_number), text(transfer, R.id.tv_bf_ifsc_code)));
        enterAmount(transfer, "2000");
        assertEquals("20.0", text(transfer, R.id.tv_commison_amt));
        assertEquals("2020.0", text(transfer, R.id.tv_net_amount));
        click(transfer, R.id.tv_done);
        Dialog status = awaitDialog(null, R.id.tv_tittle);
        assertEquals(Arrays.asList("Transaction Success", "5001", "2000"), Arrays.asList(text(status, R.id.tv_tittle),
                text(status, R.id.tv_transaction_id), text(status, R.id.tv_amount)));
        status.findViewById(R.id.tv_done).performClick();
        CustomerBeneficiaryDetailsActivity cbd = next(transfer, CustomerBeneficiaryDetailsActivity.class);
        assertEquals(List.of(ACCOUNT + " - 2000 - SUCCESS"), rows(cbd, R.id.rv_recent_transactions));
        // If the balance started at 5000, the expected 2980.00 is that less the net 2020, not less
        // the base 2000.
        assertEquals("2980.00", headerBalance(transferList(cbd, R.id.cb_ten, null)));
    }

    /**
     * A pull-to-refresh reloads the recent list; a layout pass forced during the reload must still
     * find the one earlier row.
     */
    @Test
    public void recentTransfersStayListedWhileAPullReloadsThem() {
        CustomerBeneficiaryDetailsActivity cbd = send(verified(openMoneyTransfer()), "2000");
        assertEquals(List.of(ACCOUNT + " - 2000 - SUCCESS"), rows(cbd, R.id.rv_recent_transactions));
        pullToRefresh(cbd);
        RecyclerView recent = cbd.findViewById(R.id.rv_recent_transactions);
        recent.requestLayout();   // any layout pass while the reload runs
        layout(cbd.getWindow().getDecorView());
        assertEquals(1, recent.getChildCount());
    }

    /**
     * 5000 is within the allowed range, but its 5050.0 net is refused once sent, leaving no dialog
     * and no next screen.
     */
    @Test
    public void transferAboveTheBalanceIsRefused() {
        MoneyTransferActivity transfer = pickBeneficiary(verified(openMoneyTransfer()));
        enterAmount(transfer, "5000");
        assertEquals("5050.0", text(transfer, R.id.tv_net_amount));
        click(transfer, R.id.tv_done);
        await("the refusal", () -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(transfer).getNextStartedActivity());
    }

    /**
     * 6000 and 50 fall outside 100 to 5000, so the field shows an error and the send button stays
     * hidden. A valid amount whose charges request fails then leaves the charges empty and the
     * button hidden.
     */
    @Test
    public void amountOutOfRangeOrWithoutChargesCannotBeSent() {
        MoneyTransferActivity transfer = pickBeneficiary(verified(openMoneyTransfer()));
        for (String amount : new String[]{"6000", "50"}) {
            type(transfer, R.id.et_amount, amount);
            settle();
            assertEquals("Enter between 100 to 5000", String.valueOf(((TextView) transfer.findViewById(R.id.et_amount)).getError()));
            assertFalse(transfer.findViewById(R.id.tv_done).isShown());
        }
        NativeUtils.setShdPrefByKey(transfer, "app_domain", "http://127.0.0.1:1/");
        type(transfer, R.id.et_amount, "2000");
        await("the failure", () -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("", text(transfer, R.id.tv_commison_amt));
        assertFalse(transfer.findViewById(R.id.tv_done).isShown());
    }

    @Test
    public void refusedStartOfATransferSendsNoTransfer() {
        MoneyTransferActivity transfer = pickBeneficiary(verified(openMoneyTransfer()));
        enterAmount(transfer, "2000");
        // the balance check passes; then the backend refuses to start the transfer
        beforeTask(1, () -> NativeUtils.setShdPrefByKey(transfer, "pwd", "wrong"));
        click(transfer, R.id.tv_done);
        await("the refusal", () -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The backend's request log proves the transfer call itself was never made.
        assertFalse(backend.requests.toString().contains("/TransferMoney"));
    }

    @Test
    public void unansweredTransferShowsNoStatusAndLeavesNoLoadingDialog() {
        MoneyTransferActivity transfer = pickBeneficiary(verified(openMoneyTransfer()));
        enterAmount(transfer, "2000");
        // the balance check and the start pass; then the transfer itself finds no backend
        beforeTask(2, () -> NativeUtils.setShdPrefByKey(transfer, "app_domain", "http://127.0.0.1:1/"));
        click(transfer, R.id.tv_done);
        await("the failure", () -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(transfer).getNextStartedActivity());
    }

    /**
     * With no transfers yet, choosing thirty shows No Record Found and the list screen finishes on
     * Done. After sending 1500 and then 700, a custom count of 1 lists only the newer transfer of
     * 700, with id 5002.
     */
    @Test
    public void transferListShowsTheCountAskedForOrNoRecordFound() {
        CustomerBeneficiaryDetailsActivity cbd = verified(openMoneyTransfer());
        MoneyTransferListAcivity none = transferList(cbd, R.id.cb_thirty, null);
        Dialog fail = awaitDialog(null, R.id.tv_message);
        assertEquals("No Record Found", text(fail, R.id.tv_message));
        fail.findViewById(R.id.tv_done).performClick();
        assertTrue(none.isFinishing());

        cbd = send(send(cbd, "1500"), "700");
        MoneyTransferListAcivity list = transferList(cbd, R.id.cb_custom, "1");
        List<String> rows = rows(list, R.id.rv_money_transfer_list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(CUSTOMER + " | 700 | " + ACCOUNT + " | SUCCESS | "));
        assertTrue(rows.get(0), rows.get(0).contains("TranID :5002 | 2775.00"));
        // findViewById returns the first match in the hierarchy, which is the icon of the first
        // row.
        ImageView icon = list.findViewById(R.id.rv_money_transfer_list).findViewById(R.id.img_network);
        BitmapDrawable ok = await("the status icon", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // Picasso delivers in timed batches
            return (BitmapDrawable) icon.getDrawable();
        });
        // The icon must be the bitmap decoded from the ok drawable resource.
        assertEquals(R.drawable.icons8_ok_36, shadowOf(ok.getBitmap()).getCreatedFromResId());
    }

    /**
     * With no backend answering, the list dialog asks for a retry instead of reporting an empty
     * result.
     */
    @Test
    public void unansweredTransferListSaysSoAndNotNoRecord() {
        CustomerBeneficiaryDetailsActivity cbd = openMoneyTransfer();
        NativeUtils.setShdPrefByKey(cbd, "app_domain", "http://127.0.0.1:1/");
        transferList(cbd, R.id.cb_ten, null);
        assertEquals("Please try again", text(awaitDialog(null, R.id.tv_message), R.id.tv_message));
    }

    // ---- the jobs' steps, as a person does them ----

    /** Logs in to the retailer menu, the SMS permission that the menu asks for granted. */
    private static RetailerMenuActivity menu(String user) {
        // Granted before login, so the permissions the menu asks for are already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        return login(user, "pass123", RetailerMenuActivity.class);
    }

    /**
     * Logs in as retailer1, the retailer that passes the eligibility check in these tests, and
     * opens the lookup screen.
     */
    private CustomerBeneficiaryDetailsActivity openMoneyTransfer() {
        RetailerMenuActivity menu = menu("retailer1");
        click(menu, R.id.ll_money_transfer);
        return next(menu, CustomerBeneficiaryDetailsActivity.class);
    }

    /**
     * Typing a number starts the lookup, and the screen it leads to depends on the customer's
     * state. An unknown number opens registration; a registered customer without a beneficiary
     * opens beneficiary creation.
     */
    private static <T extends Activity> T lookup(CustomerBeneficiaryDetailsActivity cbd, String number, Class<T> type) {
        type(cbd, R.id.et_mobile_number, number);
        return next(cbd, type);
    }

    /**
     * For a customer with a verified beneficiary, the lookup opens a picker dialog instead of an
     * activity, found by its list view.
     */
    private static Dialog lookupBeneficiaries(CustomerBeneficiaryDetailsActivity cbd) {
        type(cbd, R.id.et_mobile_number, CUSTOMER);
        return awaitDialog(null, R.id.rv_customer_list);
    }

    /**
     * Registers CUSTOMER under the given name with pin code 600001; a successful registration
     * returns to the lookup screen.
     */
    private static CustomerBeneficiaryDetailsActivity register(CustomerBeneficiaryDetailsActivity cbd, String name) {
        MoneyAddCustomerActivity add = lookup(cbd, CUSTOMER, MoneyAddCustomerActivity.class);
        type(add, R.id.et_customer_name, name);
        type(add, R.id.et_customer_pin_code, "600001");
        click(add, R.id.tv_create_customer);
        return next(add, CustomerBeneficiaryDetailsActivity.class);
    }

    /** Adds a beneficiary for CUSTOMER and waits for the OTP panel. */
    private static MoneyCreateBeneficiay addBeneficiary(CustomerBeneficiaryDetailsActivity cbd, String name) {
        MoneyCreateBeneficiay create = lookup(cbd, CUSTOMER, MoneyCreateBeneficiay.class);
        type(create, R.id.et_beneficiary_name, name);
        type(create, R.id.et_beneficiary_mobile_number, "9123456780");
        type(create, R.id.et_beneficiary_account_number, ACCOUNT);
        type(create, R.id.et_beneficiary_ifsc_code, "sbin0001234");
        click(create, R.id.tv_create_beneficiary);
        await("the OTP panel", () -> create.findViewById(R.id.ll_otp_verification).isShown());
        assertFalse(create.findViewById(R.id.ll_beneficiary_details).isShown());
        return create;
    }

    /** Registers CUSTOMER with a verified beneficiary, the OTP typed in, and returns to the lookup. */
    private CustomerBeneficiaryDetailsActivity verified(CustomerBeneficiaryDetailsActivity cbd) {
        MoneyCreateBeneficiay create = addBeneficiary(register(cbd, "ravi kumar"), "Suresh");
        type(create, R.id.et_otp, backend.sms.get(backend.sms.size() - 1).substring(0, 6));
        awaitDialog(null, R.id.tv_otp_message).findViewById(R.id.tv_done).performClick();
        return next(create, CustomerBeneficiaryDetailsActivity.class);
    }

    /**
     * The picker's list has no child rows until it is laid out, so the dialog window is laid out
     * before the first row is clicked.
     */
    private static MoneyTransferActivity pickBeneficiary(CustomerBeneficiaryDetailsActivity cbd) {
        Dialog picker = lookupBeneficiaries(cbd);
        RecyclerView list = picker.findViewById(R.id.rv_customer_list);
        layout(picker.getWindow().getDecorView());
        list.getChildAt(0).performClick();
        return next(cbd, MoneyTransferActivity.class);
    }

    /**
     * The send button is shown only once charges have come back for the amount, which is what the
     * wait relies on.
     */
    private static void enterAmount(MoneyTransferActivity transfer, String amount) {
        type(transfer, R.id.et_amount, amount);
        await("the charges", () -> transfer.findViewById(R.id.tv_done).isShown());
    }

    /** Transfers the amount to the customer's beneficiary and returns to the lookup the status dialog leads to. */
    private static CustomerBeneficiaryDetailsActivity send(CustomerBeneficiaryDetailsActivity cbd, String amount) {
        MoneyTransferActivity transfer = pickBeneficiary(cbd);
        enterAmount(transfer, amount);
        click(transfer, R.id.tv_done);
        awaitDialog(null, R.id.tv_tittle).findViewById(R.id.tv_done).performClick();
        return next(transfer, CustomerBeneficiaryDetailsActivity.class);
    }

    /**
     * Opens the transfer-list chooser, clicks one of its checkboxes and, when a count is given,
     * types it in; Done then opens the list screen.
     */
    private static MoneyTransferListAcivity transferList(CustomerBeneficiaryDetailsActivity cbd, int choice, String count) {
        click(cbd, R.id.ll_transfer_list);
        Dialog dialog = awaitDialog(null, R.id.cb_custom);
        dialog.findViewById(choice).performClick();
        if (count != null) {
            ((TextView) dialog.findViewById(R.id.et_count)).setText(count);
        }
        dialog.findViewById(R.id.tv_done).performClick();
        return next(cbd, MoneyTransferListAcivity.class);
    }

    /**
     * Fills all three fields, submits and checks the error on the named field. The error is
     * cleared afterwards so that the next case cannot pass on an error left over from this one.
     */
    private static void assertRefused(MoneyAddCustomerActivity add, String name, String mobile, String pin, int field, String error) {
        type(add, R.id.et_customer_name, name);
        type(add, R.id.et_customer_mobile_number, mobile);
        type(add, R.id.et_customer_pin_code, pin);
        click(add, R.id.tv_create_customer);
        assertEquals(error, String.valueOf(((TextView) add.findViewById(field)).getError()));
        ((TextView) add.findViewById(field)).setError(null);
    }

    /** Idles the main looper a little longer, for work that ends without a visible sign. */
    private static void settle() {
        // Wall-clock time rather than looper time, because background threads need real time to
        // post their results and each idle runs whatever has arrived.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the action just before the screen starts its background task number n (from 0) after this call. */
    private static void beforeTask(int n, Runnable action) {
        // The counter lives in this executor's closure, so indexes count only tasks submitted
        // after the call; every task, the chosen one included, still runs in order on the serial
        // executor.
        AtomicInteger count = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // getAndIncrement compares the old count, so n = 0 matches the first task.
            if (count.getAndIncrement() == n) {
                action.run();
            }
            AsyncTask.SERIAL_EXECUTOR.execute(task);
        });
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit default alphabet) as the phone hands it over. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Zero-length service-centre address, the 'no SMSC' of the summary.
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length counts digits, not bytes: 12 for the number used in the OTP test.
        pdu.write(from.length());
        // 0x91 marks an international number in the type-of-address field.
        pdu.write(0x91);
        // Digits are stored two per byte, so an odd count is padded with F to fill the last half
        // byte.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is swapped: for 919000012345, the pair 9,1 gives byte 0x19 and the next
            // pair 9,0 gives 0x09.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // Protocol identifier and then data coding scheme, both zero; the zero coding scheme
        // selects the 7-bit default alphabet.
        pdu.write(0x00);
        pdu.write(0x00);
        // A fixed seven-byte field that the layout requires before the user data length.
        pdu.write(new byte[]{0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length counts characters (septets), not bytes.
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Only letters, digits and space are allowed, since those sit at their ASCII values in
            // the GSM default alphabet.
            assertTrue("GSM basic character " + c, Character.isLetterOrDigit(c) && c < 128 || c == ' ');
            // Each character adds 7 bits above the bits still pending, and whole bytes are written
            // low byte first. For the text 12, 0x31 waits with 7 bits; 0x32 shifted by 7 then
            // gives 0x1931, so 0x31 is written and 0x19 remains with 6 bits.
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
            }
        }
        // Leftover bits form a final partial byte, 0x19 in the example above, so the text 12 packs
        // into two bytes.
        if (bits > 0) {
            pdu.write(acc);
        }
        return pdu.toByteArray();
    }
}
