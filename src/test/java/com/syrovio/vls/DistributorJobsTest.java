/*
 * Robolectric tests that log in as distributor1, drive the distributor's screens by clicking views
 * and typing into them, and check what the app shows against a stub backend that is seeded fresh
 * for each test. Most tests reach a screen with open(), which clicks a menu entry and starts
 * whatever activity that click launched. Outcomes are read from the success or failure dialog,
 * from toasts, or from the rows of a laid-out list. Failures are caused by pointing the stored
 * app_domain preference at port 1 on localhost. Timing-sensitive tests hold the serial AsyncTask
 * queue with a semaphore task, so the screens' own requests wait behind it, then release and drain
 * it.
 */
package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syrovio.vls.distributor.AccountCreation;
import com.syrovio.vls.distributor.DisTransactionListActivity;
import com.syrovio.vls.distributor.DistributorTransferList;
import com.syrovio.vls.distributor.OutstandingList;
import com.syrovio.vls.distributor.PaymentCollection;
import com.syrovio.vls.distributor.PaymentCollectionList;
import com.syrovio.vls.distributor.PaymentTransfer;
import com.syrovio.vls.distributor.RetailerListactivity;
import com.syrovio.vls.gprs.DistributorMenu;
import com.syrovio.vls.gprs.LoginActivity;
import com.syrovio.vls.gprs.RetailerMenuActivity;
import com.syrovio.vls.utils.NativeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** The distributor's jobs, each from login distributor1 → DistributorMenu, against the backend stand-in. */
public class DistributorJobsTest extends AppTestCase {

    @Test
    public void homeShowsHeaderScrollerAndNoTransfersYet() {
        DistributorMenu menu = menu();
        // 50000.00 is distributor1's seeded balance; later tests check it falls by the
        // commission-added transfer amounts.
        assertEquals("50000.00", headerBalance(menu));
        assertEquals("2001", text(menu, R.id.tv_retailer_id));
        await("the scroller", () -> text(menu, R.id.tv_scroller).startsWith("Welcome to the local test server."));
        // rows() first waits for the list's adapter, so an empty list here means a loaded, empty
        // list rather than one that has not been set yet.
        assertEquals(Collections.emptyList(), rows(menu, R.id.rv_recent_transfer_list));
    }

    @Test
    public void refreshingTheRecentTransfersKeepsTheShownListUntilTheNewOneArrives() throws IOException {
        // The transfer is made directly on the backend before login, so the home's first load
        // already has one row.
        backendCall("StockTransfer?uid=distributor1&pwd=pass123&TPass=4321&DID=1001&RawAmount=100&CommAmount=102.5&PaymentSatus=PAID");
        DistributorMenu menu = menu();
        assertEquals(1, rows(menu, R.id.rv_recent_transfer_list).size());
        backendCall("StockTransfer?uid=distributor1&pwd=pass123&TPass=4321&DID=1002&RawAmount=200&CommAmount=204&PaymentSatus=PAID");
        RecyclerView list = menu.findViewById(R.id.rv_recent_transfer_list);
        // The adapter is kept so the test can show that a refresh swaps in a new adapter rather
        // than changing the one shown.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        pullToRefresh(menu);
        // Right after the pull, the old adapter still reports one row: the list is not cleared
        // while the new request is in flight.
        assertEquals(1, shown.getItemCount());
        await("the refreshed list", () -> list.getAdapter() != shown);
        List<String> recent = rows(menu, R.id.rv_recent_transfer_list);
        assertEquals(2, recent.size());
        // Newest first, and the amount shown is the CommAmount that was sent (204), not the raw
        // 200.
        assertTrue(recent.get(0), recent.get(0).matches("1002 Demo Shop Two Rs.204 .* SUCCESS"));
    }

    @Test
    public void anUnreachableBackendLeavesNoLoadingDialogOverTheHome() {
        LoginActivity login = submitLogin("distributor1", "pass123");
        // The home's Intent is captured but not yet started, so the domain can be broken before
        // any of the home's requests run.
        Intent started = await("the home screen", () -> shadowOf(login).getNextStartedActivity());
        NativeUtils.setShdPrefByKey(login, "app_domain", "http://127.0.0.1:1/");
        start(started);
        // The test only requires that every ProgressDialog ends up closed; no content is checked.
        awaitNoLoadingDialog();
    }

    @Test
    public void stockTransferMovesBalancesAndShowsInRecentTransfers() {
        DistributorMenu menu = menu();
        // Retailer two gets 1000, fetched as 1020.0 with commission and left unpaid; retailer one,
        // found by searching its id 1001, gets 100 → 102.5, marked paid.
        assertEquals("success: SUCCESS", transfer(menu, "two", "1000", "1020.0", false));
        assertEquals("success: SUCCESS", transfer(menu, "1001", "100", "102.5", true));

        // Retailer two's seeded 1000 plus the credited 1020 gives 2020.00, which shows the
        // retailer receives the commission-added amount.
        assertEquals("2020.00", headerBalance(retailerHome("retailer2", "pass123")));
        menu = menu();
        // 50000 − 1020 − 102.5 = 48877.50: the distributor is debited the commission-added
        // amounts, whether paid or not.
        assertEquals("48877.50", headerBalance(menu));
        List<String> recent = rows(menu, R.id.rv_recent_transfer_list);
        assertEquals(2, recent.size());
        assertTrue(recent.get(0), recent.get(0).matches("1001 Demo Shop One Rs.102.50 .* SUCCESS"));
        assertTrue(recent.get(1), recent.get(1).matches("1002 Demo Shop Two Rs.1020 .* SUCCESS"));
        // The transfer screen's own recent list has to match the home's row for row.
        assertEquals(recent, rows(open(menu, R.id.ll_transfer, PaymentTransfer.class), R.id.rv_recent_transfer_list));
    }

    @Test
    public void stockTransferAsksForTheStoredPinAndRefusesAWrongOne() {
        PaymentTransfer screen = transferOf100ToOne();
        // 4321 is the stored PIN, so 1111 is refused on the phone, and the next assertion shows no
        // StockTransfer request was sent.
        assertEquals("failure: Enter Pin is Wrong Please Try Again !!!.", transferWithPin(screen, "1111"));
        assertTrue(backend.requests.toString(), backend.requests.stream().noneMatch(r -> r.contains("StockTransfer")));
    }

    @Test
    public void aSecondTransferOnTheSameScreenThatFailsSaysItFailed() {
        PaymentTransfer screen = transferOf100ToOne();
        assertEquals("success: SUCCESS", transferWithPin(screen, "4321"));
        // transfer again from the same screen, now that the backend cannot be reached
        NativeUtils.setShdPrefByKey(screen, "app_domain", "http://127.0.0.1:1/");
        // The second tap has to report its own failure instead of reusing the first call's
        // success.
        assertEquals("failure: Failed Please Try again !!!", transferWithPin(screen, "4321"));
    }

    @Test
    public void transactionListShowsTheRetailersRecharges() throws IOException {
        // Two retailers' recharges are made directly on the backend; the list shows each with its
        // amount and the balance left.
        backendCall("Recharge?uid=retailer1&pwd=pass123&tpass=1234&mno=9876543210&msp=01&amount=10");
        backendCall("Recharge?uid=retailer2&pwd=pass123&tpass=5678&mno=9123456789&msp=15&amount=20");
        DisTransactionListActivity list = open(menu(), R.id.ll_transaction_list, DisTransactionListActivity.class);
        List<String> rows = rows(list, R.id.rv_transaction_list);
        assertEquals(2, rows.size());
        // Newest first: 980.00 is retailer two's 1000 less 20, and 4990.00 is retailer one's 5000
        // less 10.
        assertTrue(rows.get(0), rows.get(0).matches("9123456789 \\| .* \\| 20 \\| 980.00"));
        assertTrue(rows.get(1), rows.get(1).matches("9876543210 \\| .* \\| 10 \\| 4990.00"));
    }

    @Test
    public void outstandingListShowsWhatEachRetailerOwes() {
        DistributorMenu menu = menu();
        transfer(menu, "two", "1000", "1020.0", false);
        transfer(menu, "one", "100", "102.5", true);
        OutstandingList list = open(menu, R.id.ll_outstanding_report, OutstandingList.class);
        // Only retailer two appears, because retailer one's transfer was marked paid; the
        // outstanding is the raw 1000, not the commission-added 1020.
        assertEquals(Arrays.asList("1002 | 1000.00 | Demo Shop Two"), rows(list, R.id.rv_outstanding_list));
    }

    @Test
    public void paymentCollectionLowersTheOutstandingAndShowsInRecentPayments() {
        DistributorMenu menu = menu();
        transfer(menu, "two", "1000", "1020.0", false);
        // Collecting 400 of the 1000 outstanding leaves 600.00, which the success message states.
        assertEquals("success: SUCCESS: Rs.400 collected from 1002. Outstanding 600.00", collect(menu, "two", "400"));
        PaymentCollection collection = open(menu, R.id.ll_payment_collection, PaymentCollection.class);
        List<String> recent = rows(collection, R.id.rv_recent_transfer_list);
        assertEquals(1, recent.size());
        assertTrue(recent.get(0), recent.get(0).matches("1002 Demo Shop Two Rs.400 .* SUCCESS"));
        OutstandingList list = open(menu, R.id.ll_outstanding_report, OutstandingList.class);
        // The outstanding report reflects the collection: 1000 − 400 = 600.00.
        assertEquals(Arrays.asList("1002 | 600.00 | Demo Shop Two"), rows(list, R.id.rv_outstanding_list));
    }

    @Test
    public void aCollectionWhoseWebIdFetchFailsClosesItsLoadingDialogAndSubmitsNoPayment() {
        PaymentCollection screen = open(menu(), R.id.ll_payment_collection, PaymentCollection.class);
        pick(screen, "one");
        type(screen, R.id.edt_amount, "400");
        click(screen, R.id.tv_done);   // retailer one owes nothing: refused, and the screen stays
        // Waits until the backend has seen exactly one DisPaymentCollection request and the
        // refusal dialog is closed.
        await("the refused payment", () -> requests("DisPaymentCollection") == 1 && !ShadowDialog.getLatestDialog().isShowing());

        pick(screen, "two");
        String domain = NativeUtils.getShdPrefByKey(screen, "app_domain");
        // Breaking the domain before the tap makes the tap's first request, the web-id fetch,
        // fail.
        NativeUtils.setShdPrefByKey(screen, "app_domain", "http://127.0.0.1:1/");
        // performClick is used instead of click() so the main looper is not idled before the
        // restoring task is queued behind the fetch.
        screen.findViewById(R.id.tv_done).performClick();
        queue(() -> NativeUtils.setShdPrefByKey(screen, "app_domain", domain));   // the backend is back right after the fetch failed
        await("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        drain();
        // Still one request after draining means no payment was submitted after the failed fetch,
        // even though the backend was reachable again.
        assertEquals(1, requests("DisPaymentCollection"));
    }

    @Test
    public void recentPaymentsPulledAgainWhileLoadingShowEachPaymentOnce() throws Exception {
        // One unpaid transfer and one 400 collection are seeded, so the recent-payments list
        // should hold exactly one row.
        backendCall("StockTransfer?uid=distributor1&pwd=pass123&TPass=4321&DID=1002&RawAmount=1000&CommAmount=1020&PaymentSatus=UNPAID");
        backendCall("DisPaymentCollection?uid=distributor1&pwd=pass123&DID=1002&Amount=400");
        DistributorMenu menu = menu();
        Semaphore hold = new Semaphore(0);
        queue(hold::acquireUninterruptibly);   // the first load waits until the list is pulled again
        PaymentCollection collection = open(menu, R.id.ll_payment_collection, PaymentCollection.class);
        // The pull starts a second load while the first is still held in the queue.
        pullToRefresh(collection);
        hold.release();
        drain();
        List<String> recent = rows(collection, R.id.rv_recent_transfer_list);
        // One row, not two: the results of the overlapping loads must not be appended to each
        // other.
        assertEquals(1, recent.size());
        assertTrue(recent.get(0), recent.get(0).matches("1002 Demo Shop Two Rs.400 .* SUCCESS"));
    }

    @Test
    public void collectionReportShowsTheDaysCollections() {
        DistributorMenu menu = menu();
        transfer(menu, "two", "1000", "1020.0", false);
        collect(menu, "two", "400");
        PaymentCollectionList report = open(menu, R.id.ll_collection_report, PaymentCollectionList.class);
        // Offset 0 picks today, so the collection just made is included.
        pickDate(report, 0);
        click(report, R.id.tv_continue);
        // The row reads retailer, collected amount, name, outstanding before (1000.00) and
        // outstanding after (600.00).
        assertEquals(Arrays.asList("1002 | 400 | Demo Shop Two | 1000.00 | 600.00"), rows(report, R.id.rv_payment_collection_list));

        report = open(menu, R.id.ll_collection_report, PaymentCollectionList.class);
        // Yesterday has no collections, so continuing shows the failure dialog.
        pickDate(report, -1);
        assertEquals("failure: No Record Found", outcome(report, R.id.tv_continue));
    }

    @Test
    public void collectionReportThatCannotBeFetchedSaysSoAndClosesItsLoadingDialog() {
        PaymentCollectionList report = open(menu(), R.id.ll_collection_report, PaymentCollectionList.class);
        pickDate(report, 0);
        NativeUtils.setShdPrefByKey(report, "app_domain", "http://127.0.0.1:1/");
        // performClick does not idle the looper, so the dialog captured next is the loading dialog
        // that the tap showed.
        report.findViewById(R.id.tv_continue).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("failure: Please try again", said(loading));
        // The same loading dialog must have been dismissed along with the failure shown.
        assertFalse(loading.isShowing());
    }

    @Test
    public void screensClosedWhileTheirRequestWaitsShowNothingAfterwards() {
        // Called only for the login it performs before the screens below are built directly.
        menu();
        // Screens are built through ActivityController so the test can pause, stop and destroy
        // them mid-request.
        ActivityController<PaymentCollectionList> report = Robolectric.buildActivity(PaymentCollectionList.class).setup();
        pickDate(report.get(), 0);
        // Each of the three screens is destroyed while its request waits, and none may raise a
        // dialog after that.
        assertFalse(dialogAfterClosing(report, R.id.tv_continue));

        ActivityController<AccountCreation> creation = Robolectric.buildActivity(AccountCreation.class).setup();
        fillAccount(creation.get());
        assertFalse(dialogAfterClosing(creation, R.id.tv_continue));

        ActivityController<PaymentCollection> collection = Robolectric.buildActivity(PaymentCollection.class).setup();
        pick(collection.get(), "one");
        type(collection.get(), R.id.edt_amount, "400");
        assertFalse(dialogAfterClosing(collection, R.id.tv_done));
    }

    @Test
    public void retailerListSearchesByNameAndOpensTransferForTheRow() {
        RetailerListactivity list = open(menu(), R.id.ll_retailer_list, RetailerListactivity.class);
        // Both seeded retailers of distributor1 appear, each with its balance.
        assertEquals(Arrays.asList("1001 | 5000.00 | Demo Shop One | 0.00", "1002 | 1000.00 | Demo Shop Two | 0.00"),
                rows(list, R.id.rv_retailer_list));
        // Search ignores case: "TWO" finds Demo Shop Two.
        type(list, R.id.et_search, "TWO");
        assertEquals(Arrays.asList("1002 | 1000.00 | Demo Shop Two | 0.00"), rows(list, R.id.rv_retailer_list));

        Dialog before = ShadowDialog.getLatestDialog();
        clickRow(list.getWindow().getDecorView(), R.id.rv_retailer_list);
        // Tapping the row opens a dialog whose transfer action launches PaymentTransfer with that
        // retailer already set.
        awaitDialog(before, R.id.tv_transfer).findViewById(R.id.tv_transfer).performClick();
        PaymentTransfer transfer = next(list, PaymentTransfer.class);
        assertEquals("1002", text(transfer, R.id.tv_accountId));
        // When started from the list, the retailer-id picker is hidden.
        assertEquals(View.GONE, transfer.findViewById(R.id.tv_ret_id).getVisibility());
        type(transfer, R.id.edt_amount, "500");
        click(transfer, R.id.tv_fetch);
        // 500 → 510.0 is a 2% commission for retailer two, matching 1000 → 1020.0 elsewhere;
        // retailer one's 100 → 102.5 is 2.5%.
        await("the commission-added amount", () -> text(transfer, R.id.et_flatcommison).equals("510.0"));
    }

    @Test
    public void transferListShowsTheStockTransfers() {
        DistributorMenu menu = menu();
        transfer(menu, "one", "200", "205.0", true);
        DistributorTransferList list = open(menu, R.id.ll_transfer_list, DistributorTransferList.class);
        List<String> rows = rows(list, R.id.rv_transfer_list);
        assertEquals(1, rows.size());
        // The row reads retailer, date and time, the commission-added 205, and the distributor's
        // balance after the transfer, 50000 − 205 = 49795.00.
        assertTrue(rows.get(0), rows.get(0).matches("1001 \\| \\d\\d/\\d\\d/\\d{4} .* \\| 205 \\| 49795.00"));
    }

    @Test
    public void createdRetailerLogsInUnderThisDistributor() {
        AccountCreation creation = open(menu(), R.id.ll_retailer_creation, AccountCreation.class);
        fillAccount(creation);
        assertEquals("success: Success", outcome(creation, R.id.tv_continue));

        // Logging in as the new retailer shows the account works; the next lines read the rid and
        // tpass that this login stored.
        retailerHome("shop3", "secret9");
        assertEquals("1003", NativeUtils.getShdPrefByKey(context(), "rid"));
        assertEquals("7777", NativeUtils.getShdPrefByKey(context(), "tpass"));
        RetailerListactivity list = open(menu(), R.id.ll_retailer_list, RetailerListactivity.class);
        // The new retailer comes third in the list, with balance 0.00.
        assertEquals("1003 | 0.00 | New Shop | 0.00", rows(list, R.id.rv_retailer_list).get(2));
    }

    @Test
    public void accountCreationRefusedOrUnsentSaysSoThenCreatesTheNameAsTyped() {
        AccountCreation creation = open(menu(), R.id.ll_retailer_creation, AccountCreation.class);
        fillAccount(creation);
        // A name with "&" checks that the name arrives whole, as the last assertion shows.
        type(creation, R.id.et_shop_name, "Shah & Sons");
        type(creation, R.id.et_user_name, "retailer1");   // taken: the backend refuses
        // failedTap also asserts that no dialog other than the loading one came up.
        assertEquals("Please try again", failedTap(creation, R.id.tv_continue));

        type(creation, R.id.et_user_name, "shop3");
        String domain = NativeUtils.getShdPrefByKey(creation, "app_domain");
        NativeUtils.setShdPrefByKey(creation, "app_domain", "http://127.0.0.1:1/");
        assertEquals("Please try again", failedTap(creation, R.id.tv_continue));

        NativeUtils.setShdPrefByKey(creation, "app_domain", domain);
        // With the domain restored, the same form now succeeds, so neither earlier failure left
        // the screen stuck.
        assertEquals("success: Success", outcome(creation, R.id.tv_continue));
        String row = rows(open(menu(), R.id.ll_retailer_list, RetailerListactivity.class), R.id.rv_retailer_list).get(2);
        assertTrue(row, row.endsWith(" | Shah & Sons | 0.00"));
    }

    @Test
    public void accountCreationChecksEachEmptyField() {
        AccountCreation creation = open(menu(), R.id.ll_retailer_creation, AccountCreation.class);
        int[] fields = {R.id.et_retailer_id, R.id.et_shop_name, R.id.et_contact_number, R.id.et_transaction_number,
                R.id.et_flatcommison, R.id.et_user_name, R.id.et_user_password, R.id.et_user_tran_password};
        // For each field in turn, only the emptied one may get an error; errors are cleared after
        // each round so the next round starts clean.
        for (int empty : fields) {
            fillAccount(creation);
            type(creation, empty, "");
            click(creation, R.id.tv_continue);
            for (int field : fields) {
                assertEquals(field == empty, ((TextView) creation.findViewById(field)).getError() != null);
                ((TextView) creation.findViewById(field)).setError(null);
            }
        }
    }

    @Test
    public void transferNeedsRetailerAndAmountAndIsRefusedBeyondTheBalance() {
        DistributorMenu menu = menu();
        PaymentTransfer screen = open(menu, R.id.ll_transfer, PaymentTransfer.class);
        // With no retailer picked, fetch and transfer each refuse with a toast.
        click(screen, R.id.tv_fetch);
        assertEquals("Please select Account ID First", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_transfer);
        assertEquals("Please Enter the Valid Amount", ShadowToast.getTextOfLatestToast());

        // 60000 is more than the 50000 balance, so the transfer fails and the balance stays at
        // 50000.00.
        assertEquals("failure: Failed Please Try again !!!", transfer(menu, "one", "60000", "61500.0", false));
        assertEquals("50000.00", headerBalance(open(menu, R.id.ll_transfer, PaymentTransfer.class)));
    }

    @Test
    public void fetchAsksForTheAmountAndTellsWhenTheCommissionCannotBeFetched() {
        PaymentTransfer screen = open(menu(), R.id.ll_transfer, PaymentTransfer.class);
        pick(screen, "one");
        click(screen, R.id.tv_fetch);
        assertEquals("Please Enter the Valid Amount", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.edt_amount, "100");
        NativeUtils.setShdPrefByKey(screen, "app_domain", "http://127.0.0.1:1/");
        click(screen, R.id.tv_fetch);
        await("the failure toast", () -> screen.getString(R.string.please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        // A failed fetch leaves the commission-added field empty.
        assertEquals("", text(screen, R.id.et_flatcommison));
    }

    @Test
    public void collectionNeedsRetailerAndAmount() {
        PaymentCollection screen = open(menu(), R.id.ll_payment_collection, PaymentCollection.class);
        click(screen, R.id.tv_done);
        assertEquals("Please select account Id First", ShadowToast.getTextOfLatestToast());
        pick(screen, "one");
        click(screen, R.id.tv_done);
        // A missing amount is marked as an error on the field itself rather than shown as a toast.
        await("the amount error", () -> ((TextView) screen.findViewById(R.id.edt_amount)).getError() != null);
    }

    @Test
    public void listsWithNothingToShowSayNoRecordFound() {
        DistributorMenu menu = menu();
        // A fresh distributor has no recharges, outstanding or transfers, so each list shows a
        // failure dialog instead of rows.
        assertEquals("failure: No Record Found", openList(menu, R.id.ll_transaction_list, DisTransactionListActivity.class));
        assertEquals("failure: No Record Found", openList(menu, R.id.ll_outstanding_report, OutstandingList.class));
        assertEquals("failure: No Record Found", openList(menu, R.id.ll_transfer_list, DistributorTransferList.class));
    }

    @Test
    public void listsOnAnUnreachableBackendCloseTheirLoadingDialog() {
        DistributorMenu menu = menu();
        NativeUtils.setShdPrefByKey(menu, "app_domain", "http://127.0.0.1:1/");
        openAndAwaitLoading(menu, R.id.ll_transaction_list, DisTransactionListActivity.class);
        openAndAwaitLoading(menu, R.id.ll_outstanding_report, OutstandingList.class);
        openAndAwaitLoading(menu, R.id.ll_transfer_list, DistributorTransferList.class);
        RetailerListactivity retailers = openAndAwaitLoading(menu, R.id.ll_retailer_list, RetailerListactivity.class);
        type(retailers, R.id.et_search, "one");
        // Searching a retailer list that never loaded shows no rows.
        assertEquals(Collections.emptyList(), rows(retailers, R.id.rv_retailer_list));
    }

    // ---- helpers ----

    private static DistributorMenu menu() {
        // Each call logs in afresh and requires the started screen to be DistributorMenu.
        return login("distributor1", "pass123", DistributorMenu.class);
    }

    /** Logs in as a retailer, who has let the app send SMS (else its home asks the phone for that). */
    private static RetailerMenuActivity retailerHome(String user, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        return login(user, password, RetailerMenuActivity.class);
    }

    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        click(from, id);
        return next(from, type);
    }

    /** Opens the screen and waits until the loading dialogs shown since are closed. */
    private static <T extends Activity> T openAndAwaitLoading(Activity from, int id, Class<T> type) {
        // mark counts the dialogs shown so far, so only loading dialogs from this open are waited
        // on, not older ones.
        int mark = ShadowDialog.getShownDialogs().size();
        T screen = open(from, id, type);
        await("the loading dialog to close", () -> ShadowDialog.getShownDialogs().stream().skip(mark)
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return screen;
    }

    /** Clicks, waits for the success or failure dialog that follows (on any screen), closes it and tells what it said. */
    private static String outcome(Activity screen, int id) {
        // The latest dialog before the tap is remembered so that awaitDialog ignores it and waits
        // for a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, id);
        return said(before);
    }

    /** Opens a list that has nothing to show, and tells what its dialog said. */
    private static String openList(Activity menu, int id, Class<? extends Activity> list) {
        Dialog before = ShadowDialog.getLatestDialog();
        open(menu, id, list);
        return said(before);
    }

    private static String said(Dialog before) {
        Dialog dialog = awaitDialog(before, R.id.tv_done);
        // Both result dialogs carry tv_done and tv_message; the dialog's class decides the prefix,
        // and "other: " marks an unexpected type.
        String said = (dialog instanceof SuccessDialog ? "success: " : dialog instanceof FailDialog ? "failure: " : "other: ")
                + text(dialog, R.id.tv_message);
        // Tapping done closes the dialog so later waits start clean.
        dialog.findViewById(R.id.tv_done).performClick();
        return said;
    }

    /** Taps, waits for the toast that follows and for the loading dialog to close, checks no other dialog came up, tells the toast. */
    private static String failedTap(Activity screen, int id) {
        // Counting toasts before the tap detects a new toast even when its text equals the last
        // one.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        // Taken right after performClick, without idling, so it is the loading dialog that the tap
        // showed.
        Dialog loading = ShadowDialog.getLatestDialog();
        await("a toast", () -> ShadowToast.shownToastCount() > toasts);
        await("the loading dialog to close", () -> !loading.isShowing());
        // No newer dialog may follow; a success or failure dialog would fail this check.
        assertSame(loading, ShadowDialog.getLatestDialog());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps while the background queue is held, closes the screen, lets the queue run; tells whether a dialog came up after. */
    private static boolean dialogAfterClosing(ActivityController<? extends Activity> screen, int id) {
        Semaphore hold = new Semaphore(0);
        queue(hold::acquireUninterruptibly);
        screen.get().findViewById(id).performClick();
        // The screen is destroyed while its request is still queued behind the held task.
        screen.pause().stop().destroy();
        // Taken after destroy, so only dialogs raised later count.
        Dialog before = ShadowDialog.getLatestDialog();
        hold.release();
        drain();
        return ShadowDialog.getLatestDialog() != before;
    }

    /** Puts work in the background queue that the screens' tasks share: what is queued after it waits for it. */
    private static AsyncTask<Void, Void, Void> queue(Runnable work) {
        // execute() uses AsyncTask's default serial executor, so tasks that screens start
        // afterwards run only once work returns.
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                work.run();
                return null;
            }
        }.execute();
    }

    /** Waits until the tasks queued so far have ended and shown what they show. */
    private static void drain() {
        // An empty task queued last finishes only after everything before it; await also idles the
        // main looper so their onPostExecute work runs.
        AsyncTask<Void, Void, Void> last = queue(() -> { });
        await("the queued tasks to end", () -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    private long requests(String method) {
        // Counts under the list's own lock, so reading does not race with requests being recorded.
        synchronized (backend.requests) {
            return backend.requests.stream().filter(target -> target.contains(method)).count();
        }
    }

    /** Menu "transfer": picks the retailer that the search finds, fetches the commission-added amount, transfers with the PIN. */
    private static String transfer(DistributorMenu menu, String search, String amount, String withCommission, boolean paid) {
        PaymentTransfer screen = open(menu, R.id.ll_transfer, PaymentTransfer.class);
        pick(screen, search);
        type(screen, R.id.edt_amount, amount);
        click(screen, R.id.tv_fetch);
        // Waits for this exact text, so a wrong commission fails by timeout.
        await("the commission-added amount", () -> text(screen, R.id.et_flatcommison).equals(withCommission));
        if (paid) {
            // Marks the transfer as paid; unpaid transfers are what the outstanding report lists.
            click(screen, R.id.rdbPaymentRecd);
        }
        return transferWithPin(screen, "4321");
    }

    /** Menu "transfer" with retailer one picked, 100 typed and its commission-added amount filled in. */
    private static PaymentTransfer transferOf100ToOne() {
        PaymentTransfer screen = open(menu(), R.id.ll_transfer, PaymentTransfer.class);
        pick(screen, "one");
        type(screen, R.id.edt_amount, "100");
        // The commission-added amount is typed in rather than fetched, so no commission request is
        // made.
        type(screen, R.id.et_flatcommison, "102.5");
        return screen;
    }

    /** Taps transfer, types the PIN in the dialog that asks for distributor1's transaction PIN, and tells the outcome. */
    private static String transferWithPin(PaymentTransfer screen, String pin) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.tv_transfer);
        // The PIN dialog is the one holding et_pin; said(asked) then waits for a dialog newer than
        // it.
        Dialog asked = awaitDialog(before, R.id.et_pin);
        ((TextView) asked.findViewById(R.id.et_pin)).setText(pin);
        asked.findViewById(R.id.tv_done).performClick();
        return said(asked);
    }

    /** Menu "payment collection": picks the retailer that the search finds and collects the amount. */
    private static String collect(DistributorMenu menu, String search, String amount) {
        PaymentCollection screen = open(menu, R.id.ll_payment_collection, PaymentCollection.class);
        pick(screen, search);
        type(screen, R.id.edt_amount, amount);
        return outcome(screen, R.id.tv_done);
    }

    /** Opens the retailer picker, searches, checks that one retailer is left and picks it. */
    private static void pick(Activity screen, String search) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.tv_ret_id);
        Dialog picker = awaitDialog(before, R.id.rv_retailer_list);
        ((TextView) picker.findViewById(R.id.et_search)).setText(search);
        View root = picker.getWindow().getDecorView();
        String row = rows(root, R.id.rv_retailer_list).get(0);
        clickRow(root, R.id.rv_retailer_list);
        assertEquals(row, text(screen, R.id.tv_accountId));
        // The picked row's full text shows in tv_accountId and its first four characters, a
        // retailer id such as 1001, in tv_ret_id.
        assertEquals(row.substring(0, 4), text(screen, R.id.tv_ret_id));
    }

    private static void clickRow(View root, int listId) {
        assertEquals("rows", 1, rows(root, listId).size());
        ((RecyclerView) root.findViewById(listId)).getChildAt(0).performClick();
        // An always-true condition just idles the main looper once, so the click's posted work
        // runs.
        await("the click", () -> true);
    }

    /** Picks today plus the given days in the report's date picker. */
    private static void pickDate(PaymentCollectionList report, int days) {
        click(report, R.id.tv_date);
        // Tapping tv_date is expected to show a DatePickerDialog as the newest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, days);
        // Calendar months are 0-based, as DatePicker expects, so they are passed on unchanged.
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the date", () -> true);
        // The field shows the picked day as ddMMyyyy, with no separators.
        assertEquals(new java.text.SimpleDateFormat("ddMMyyyy").format(day.getTime()), text(report, R.id.tv_date));
    }

    private static void fillAccount(AccountCreation creation) {
        // Valid values for a new retailer 1003 with user shop3, password secret9 and PIN 7777,
        // which later tests log in with and check.
        type(creation, R.id.et_retailer_id, "1003");
        type(creation, R.id.et_shop_name, "New Shop");
        type(creation, R.id.et_contact_number, "9000012345");
        type(creation, R.id.et_transaction_number, "1");
        type(creation, R.id.et_flatcommison, "3");
        type(creation, R.id.et_user_name, "shop3");
        type(creation, R.id.et_user_password, "secret9");
        type(creation, R.id.et_user_tran_password, "7777");
    }

    /** A call that the app's other side makes (here a retailer's recharge), sent straight to the stand-in. */
    private void backendCall(String call) throws IOException {
        // Goes around the app to the stub's port under its GPRSService.asmx path, and requires
        // SUCCESS in the reply.
        try (InputStream in = new URL("http://127.0.0.1:" + backend.port() + "/GPRSService.asmx/" + call).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("SUCCESS"));
        }
    }
}
