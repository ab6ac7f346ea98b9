// BackendStub: a stand-in for the app's backend (DynamicURL.php, GPRSService.asmx, MoneyTransfer.asmx),
// written for local runs and tests. It is not the real service: all state is kept in memory, loaded at
// start from stubs/seed.txt (system property stub.seed, or the path given to start(), may override it),
// and every answer is computed from that state and from what the app sends.
// Run alone from the project root:  java stubs/backend/BackendStub.java [port]   (default 8095, 127.0.0.1)
// In tests:  BackendStub s = BackendStub.start(0, seedPath); ... s.port() ... s.stop();
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;

public class BackendStub {

    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    static final DateTimeFormatter DAY_SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter DAY_PLAIN = DateTimeFormatter.ofPattern("ddMMyyyy");
    static final String LOGIN_FAILED = "LOGIN FAILED";

    // ---- state records ----
    static final class Account {
        String login, password, rid, name, tpass, type, parent, contact = "";
        double main, special, outstanding, commission;
        boolean mtEligible;
        String mnyUser, mnyPass, mnyRid;
    }

    /** One recorded sale: kind RECHARGE, EB or MT (money transfer). */
    static final class Txn {
        int id;
        LocalDateTime time;
        String rid, kind, mno, msp, network, status = "", remarks = "";
        String name = "", mobile = "", account = "";   // EB: consumer name, mobile; MT: account no
        double amount, balance;
    }

    record Cred(String user, String pass, String rid) {}
    record Transfer(int id, LocalDateTime time, String from, String to, double raw, double amount, boolean paid, double fromBalance) {}
    record Payment(LocalDateTime time, String distributor, String retailer, double amount, double prevOs, double curOs) {}
    record Movement(LocalDateTime time, String rid, int ac, String kind, double delta, double after) {}
    record Complaint(int id, LocalDateTime time, String rid, String category, String refNo, String mobile, String amount,
                     String msp, String text, String status, String balance) {}
    record PayRequest(int id, LocalDateTime time, String rid, String mode, String bid, double amount, String ref, String date, String status) {}

    static final class Customer { String mobile, name, pincode; final List<Beneficiary> beneficiaries = new ArrayList<>(); }
    static final class Beneficiary { String id, name, mobile, account, ifsc, otp; boolean verified; }

    interface Call { String run(Account a, Map<String, String> p); }
    interface MoneyCall { String run(Cred c, Map<String, String> p); }

    // ---- in-memory state ----
    final Map<String, Account> accounts = new LinkedHashMap<>();      // by RID
    final Map<String, String> appIds = new HashMap<>();               // "APP|id" / "MONEY|id"
    final Map<String, Cred> mlids = new HashMap<>();                  // ValidateRCPandaCredentials
    final List<Cred> moneyLogins = new ArrayList<>();
    final Map<String, String> banks = new LinkedHashMap<>();
    String care1 = "", care2 = "", scroller = "";
    double chargePercent = 1, chargeMin = 10;
    final List<Txn> txns = new ArrayList<>();
    final List<Transfer> transfers = new ArrayList<>();
    final List<Payment> collections = new ArrayList<>();
    final List<Movement> movements = new ArrayList<>();
    final List<Complaint> complaints = new ArrayList<>();
    final List<PayRequest> payRequests = new ArrayList<>();
    final Map<String, Customer> customers = new LinkedHashMap<>();  // money-service remitters, by mobile
    int nextTxn = 5001, nextTransfer = 1, nextComplaint = 1, nextRequest = 1, nextBeneficiary = 301;
    final Random random = new Random();
    /** Texts of the SMS the money service would send (beneficiary OTPs), oldest first. */
    public final List<String> sms = Collections.synchronizedList(new ArrayList<>());
    /** The target of each request received (path and query as sent), oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    final Map<String, Function<Map<String, String>, String>> routes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    HttpServer server;

    // ---- life cycle ----
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        BackendStub stub = start(port, null);
        System.out.println("BackendStub listening on http://127.0.0.1:" + stub.port() + " (seed " + defaultSeed() + ")");
    }

    static Path defaultSeed() { return Paths.get(System.getProperty("stub.seed", "stubs/seed.txt")); }

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port) with state loaded from seed (null = the default seed). */
    public static BackendStub start(int port, Path seed) throws IOException {
        BackendStub stub = new BackendStub();
        stub.load(seed == null ? defaultSeed() : seed);
        stub.routes();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- seed ----
    void load(Path seed) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                switch (f[0]) {
                    case "account" -> {
                        Account a = new Account();
                        a.login = f[1]; a.password = f[2]; a.rid = f[3]; a.name = f[4]; a.tpass = f[5]; a.type = f[6].toUpperCase();
                        a.parent = f[7]; a.main = Double.parseDouble(f[8]); a.special = Double.parseDouble(f[9]);
                        a.outstanding = Double.parseDouble(f[10]); a.commission = Double.parseDouble(f[11]);
                        a.mtEligible = Boolean.parseBoolean(f[12]); a.mnyUser = f[13]; a.mnyPass = f[14]; a.mnyRid = f[15];
                        accounts.put(a.rid, a);
                        if (!a.mnyUser.isEmpty()) moneyLogins.add(new Cred(a.mnyUser, a.mnyPass, a.mnyRid));
                    }
                    case "appid" -> appIds.put(f[1].toUpperCase() + "|" + f[2], f[2]);
                    case "mlid" -> {
                        Cred c = new Cred(f[2], f[3], f[4]);
                        mlids.put(f[1], c);
                        moneyLogins.add(c);
                    }
                    case "care" -> { care1 = f[1]; care2 = f[2]; }
                    case "scroller" -> scroller = f[1];
                    case "bank" -> banks.put(String.valueOf(Integer.parseInt(f[1])), f[2]);
                    case "charge" -> { chargePercent = Double.parseDouble(f[1]); chargeMin = Double.parseDouble(f[2]); }
                    default -> throw new IllegalArgumentException("unknown record type " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(seed + " line " + n + ": " + e, e);
            }
        }
    }

    // ---- HTTP ----
    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            requests.add(uri.toString());
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            parseParams(uri.getRawQuery(), p);
            byte[] in = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (in.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded")))
                parseParams(new String(in, StandardCharsets.UTF_8), p);
            List<String> seg = new ArrayList<>();
            for (String s : (uri.getPath() == null ? "" : uri.getPath()).split("/")) if (!s.isEmpty()) seg.add(s);
            String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            String folder = seg.size() < 2 ? "" : seg.get(seg.size() - 2);
            int code = 200;
            String type = "text/xml; charset=utf-8", out;
            synchronized (this) {
                if (last.equalsIgnoreCase("DynamicURL.php")) {
                    type = "text/plain; charset=utf-8";
                    out = dynamicUrl(p);
                } else {
                    Function<Map<String, String>, String> h = routes.get(folder + "/" + last);
                    if (h != null) out = h.apply(p);
                    else { code = 404; out = ds(air("UNKNOWN METHOD " + folder + "/" + last)); }
                }
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = ds(air("SERVER ERROR " + e)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    static void parseParams(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            p.putIfAbsent(k, v);
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    String dynamicUrl(Map<String, String> p) {
        String key = get(p, "ServiceType").toUpperCase() + "|" + get(p, "ID");
        return appIds.containsKey(key) ? "http://127.0.0.1:" + port() : "0 results";
    }

    // ---- routing ----
    void gprs(String name, String onBadLogin, Call c) {
        routes.put("GPRSService.asmx/" + name, p -> { Account a = login(p); return a == null ? onBadLogin : c.run(a, p); });
    }

    void money(String name, String onBadLogin, MoneyCall c) {
        routes.put("MoneyTransfer.asmx/" + name, p -> { Cred m = moneyLogin(p); return m == null ? onBadLogin : c.run(m, p); });
    }

    void routes() {
        String lf = ds(air(LOGIN_FAILED));
        String lfRecent = ds(air(LOGIN_FAILED + "$FAILED"));
        String lfNested = ds(rec("RESULT", "RESULT", LOGIN_FAILED));
        String lfNone = ds("<MESSAGE>" + LOGIN_FAILED + "</MESSAGE>");   // no record at all where a record would be misread

        // login and home
        gprs("ValidateLoginCredentials", lf, (a, p) -> ds(rec("AIR", "RESULT", "SUCCESS", "ID", a.rid, "NAME", a.name, "RID", a.rid, "TPASS", a.tpass)));
        gprs("CheckUserCategory", lf, (a, p) -> ds(air(a.type)));
        gprs("DoFrameHeader", ds(rec("AIR", "RESULT", LOGIN_FAILED, "ID", LOGIN_FAILED, "MAIN", "0.00", "SPECIAL", "0.00")),
                (a, p) -> ds(rec("AIR", "ID", a.rid, "MAIN", money(a.main), "SPECIAL", money(a.special))));
        gprs("ROV", lf, (a, p) -> ds(air(scroller)));
        gprs("DoFecthCustomerCareNos", ds(rec("RESULT", "NO1", "", "NO2", "", "MESSAGE", LOGIN_FAILED)),
                (a, p) -> ds(rec("RESULT", "NO1", care1, "NO2", care2)));
        gprs("MONEYTRANSFERELIGIBLE", lf, (a, p) -> ds(air(a.mtEligible ? "TRUE" : "FALSE")));
        gprs("DoFetchRecentTransactions", lfRecent, this::recentTransactions);

        // recharge, EB, retailer reports
        gprs("Recharge", lf, this::recharge);
        gprs("EBRequest", lf, this::ebRequest);
        gprs("EBStatus", ds(rec("AIR", "SERVICENO", "", "NAME", "", "AMOUNT", "", "STATUS", "FAILED", "REFNO", "", "REMARKS", LOGIN_FAILED)), this::ebStatus);
        gprs("EBList", lf, this::ebList);
        gprs("TransactionList", lf, this::transactionList);
        gprs("TransactionStatus", lf, this::transactionStatus);
        gprs("PurchaseReport", lf, this::purchaseReport);
        gprs("DailyReport", ds(rec("RESULT", "DATETIME", LOGIN_FAILED, "OPENINGBAL", "", "PURCHASE", "", "SALES", "", "TRANSFERS", "", "CLBAL", "")), this::dailyReport);

        // money transfer (GPRS side)
        routes.put("GPRSService.asmx/ValidateRCPandaCredentials", p -> {
            Cred c = mlids.get(get(p, "MLID"));
            return c == null ? ds("<MESSAGE>UNKNOWN MLID</MESSAGE>") : ds(rec("RESULT", "USERNAME", c.user(), "RID", c.rid(), "PASSWORD", c.pass()));
        });
        gprs("MoneyTransferCredentials", ds(rec("RESULT", "RESULT", "FAILED")), (a, p) -> a.mtEligible && !a.mnyUser.isEmpty()
                ? ds(rec("RESULT", "USERID", a.mnyUser, "RID", a.mnyRid, "PASSWORD", a.mnyPass)) : ds(rec("RESULT", "RESULT", "FAILED")));
        gprs("MoneyTransferCharges", lfNone, (a, p) -> {
            Double amt = positive(get(p, "Amount"));
            return amt == null ? ds("<MESSAGE>INVALID AMOUNT</MESSAGE>") : ds(rec("RESULT", "CHARGES", plain(charges(amt))));
        });
        gprs("ValidateMoneyTransferBalance", ds(air("FALSE")), (a, p) -> {
            Double amt = positive(get(p, "Amount"));
            return ds(air(amt != null && a.main >= amt ? "TRUE" : "FALSE"));
        });
        gprs("InitiateMoneyTransfer", ds(air("FALSE")), (a, p) -> ds(air("TRUE")));
        gprs("TransferMoney", ds(rec("RESULT", "STATUS", "FAILED", "REFNO", "", "ACCOUNTNO", "", "AMOUNT", "", "MESSAGE", LOGIN_FAILED)), this::transferMoney);
        gprs("MoneyTransferList", lf, this::moneyTransferList);

        // money service (MoneyTransfer.asmx)
        String badMoney = ds(data("110", "Invalid money-service credentials"));
        money("CustomerList", ds(air("NOT ELIGIBLE")), this::customerList);
        money("RegisterCustomer", badMoney, this::registerRemitter);
        money("AddBeneficiary", badMoney, this::addBeneficiary);
        money("VerifyBeneficiary", badMoney, this::verifyBeneficiary);

        // distributor
        gprs("NewRetailerList", lf, this::retailerList);
        gprs("FetchWebReferenceID", ds(rec("AIR", "RESULT", "", "MESSAGE", LOGIN_FAILED)), (a, p) -> {
            Account r = retailerOf(a, get(p, "rid"));
            return r == null ? ds(rec("AIR", "RESULT", "", "MESSAGE", "NOT YOUR RETAILER")) : ds(air(r.rid));
        });
        gprs("FetchPrimaryCommission", lfNone, (a, p) -> {
            Account r = retailerOf(a, get(p, "did"));
            return r == null ? ds("<MESSAGE>NOT YOUR RETAILER</MESSAGE>") : ds(air(plain(r.commission)));
        });
        gprs("StockTransfer", ds(rec("AIR", "STATUS", "FAILED", "MESSAGE", LOGIN_FAILED, "RESULT", LOGIN_FAILED)), this::stockTransfer);
        gprs("DisPaymentCollection", lf, this::paymentCollection);
        gprs("DisCollectionReport", lf, this::collectionReport);
        gprs("DisOutstandingList", lf, this::outstandingList);
        gprs("TransferList", lf, this::transferList);
        gprs("DisTransactionList", lf, this::disTransactionList);
        gprs("DoFetchRecentTransfers", lfRecent, this::recentTransfers);
        gprs("DoFetchRecentPayments", lfRecent, this::recentPayments);
        gprs("RegisterCustomer", lf, this::registerRetailer);
        gprs("DisGetAccountMainBalance", lf, (a, p) -> ds(air(money(a.main))));
        gprs("DisGetAccountSpecialBalance", lf, (a, p) -> ds(air(money(a.special))));
        gprs("DisSpecialTransfer", lf, this::specialTransfer);
        gprs("OWNStockTransfer", lf, this::ownStockTransfer);

        // complaints and requests
        gprs("FetchTransactionDetail", lf, this::transactionDetail);
        gprs("BookComplaint", lfNested, this::bookComplaint);
        gprs("ComplaintList", lf, this::complaintList);
        gprs("BankList", lf, (a, p) -> {
            List<String> rows = new ArrayList<>();
            banks.forEach((id, det) -> rows.add(rec("BANK", "BID", id, "BANKDET", det)));
            return ds(rows);
        });
        gprs("RemotePaymentRequest", lfNested, this::remotePaymentRequest);
    }

    // ---- auth ----
    Account login(Map<String, String> p) {
        String uid = get(p, "uid"), pwd = get(p, "pwd");
        for (Account a : accounts.values()) if (a.login.equalsIgnoreCase(uid) && a.password.equals(pwd)) return a;
        return null;
    }

    Cred moneyLogin(Map<String, String> p) {
        String uid = get(p, "uid"), pwd = get(p, "pwd"), rid = get(p, "rid");
        for (Cred c : moneyLogins) if (c.user().equals(uid) && c.pass().equals(pwd) && c.rid().equals(rid)) return c;
        return null;
    }

    Account retailerOf(Account distributor, String rid) {
        Account r = accounts.get(rid.trim());
        return r != null && r.parent.equals(distributor.rid) ? r : null;
    }

    // ---- balances: every change goes through here, so DailyReport can be computed ----
    void move(Account a, int ac, String kind, double delta) {
        double after;
        if (ac == 0) after = a.main = r2(a.main + delta);
        else after = a.special = r2(a.special + delta);
        movements.add(new Movement(now(), a.rid, ac, kind, delta, after));
    }

    Txn newTxn(Account a, String kind, String mno, String msp, String network, double amount) {
        Txn t = new Txn();
        t.id = nextTxn++; t.time = now(); t.rid = a.rid; t.kind = kind; t.mno = mno; t.msp = msp; t.network = network;
        t.amount = amount; t.balance = a.main;
        txns.add(t);
        return t;
    }

    // ---- retailer: recharge and EB ----
    String recharge(Account a, Map<String, String> p) {
        if (!a.tpass.equals(get(p, "tpass"))) return ds(air("FAILED: Wrong transaction PIN. Nothing recorded."));
        String mno = get(p, "mno").trim(), msp = get(p, "msp").trim();
        if (mno.isEmpty()) return ds(air("FAILED: Mobile or customer number missing."));
        Double amt = positive(get(p, "amount"));
        if (amt == null) return ds(air("FAILED: Invalid amount."));
        String net = network(msp);
        if (net == null) return ds(air("FAILED: Unknown operator code '" + msp + "'."));
        Txn t = newTxn(a, "RECHARGE", mno, msp, net, amt);
        if (a.main < amt) {
            t.status = "FAILED"; t.remarks = "Insufficient balance";
            return ds(air("FAILED: Insufficient balance for Rs." + plain(amt) + " recharge to " + mno + ". Txn " + t.id + ". Bal " + money(a.main)));
        }
        move(a, 0, "SALES", -amt);
        t.status = "SUCCESS"; t.balance = a.main;
        return ds(air("SUCCESS: Rs." + plain(amt) + " " + net + " recharge to " + mno + " done. Txn " + t.id + ". Bal " + money(a.main)));
    }

    String ebRequest(Account a, Map<String, String> p) {
        if (!a.tpass.equals(get(p, "tpass"))) return ds(air("FAILED: Wrong transaction PIN. Nothing recorded."));
        String consumer = get(p, "ConsumerNo").trim();
        if (consumer.isEmpty()) return ds(air("FAILED: Consumer number missing."));
        Double amt = positive(get(p, "Amount"));
        if (amt == null) return ds(air("FAILED: Invalid amount."));
        Txn t = newTxn(a, "EB", consumer, "", "EB BILL", amt);
        t.name = get(p, "CustomerName").trim(); t.mobile = get(p, "Mobileno").trim();
        if (a.main < amt) {
            t.status = "FAILED"; t.remarks = "Insufficient balance";
            return ds(air("FAILED: Insufficient balance for EB " + consumer + " Rs." + plain(amt) + ". Ref " + t.id + ". Bal " + money(a.main)));
        }
        move(a, 0, "SALES", -amt);
        t.status = "SUCCESS"; t.balance = a.main; t.remarks = "Paid";
        return ds(air("SUCCESS: EB " + consumer + " Rs." + plain(amt) + " accepted. Ref " + t.id + ". Bal " + money(a.main)));
    }

    String ebStatus(Account a, Map<String, String> p) {
        String no = get(p, "ServiceNo").trim();
        for (Txn t : reversed(txns))
            if (t.kind.equals("EB") && t.rid.equals(a.rid) && t.mno.equals(no))
                return ds(rec("AIR", "SERVICENO", t.mno, "NAME", t.name, "AMOUNT", plain(t.amount), "STATUS", t.status,
                        "REFNO", String.valueOf(t.id), "REMARKS", blank(t.remarks)));
        return ds();
    }

    String ebList(Account a, Map<String, String> p) {
        List<String> rows = new ArrayList<>();
        for (Txn t : own(a, "EB", nos(p)))
            rows.add(rec("TR", "SERVICENO", t.mno, "DATETIME", t.time.format(DATETIME), "AMOUNT", plain(t.amount), "STATUS", t.status,
                    "REFNO", String.valueOf(t.id), "REMARKS", blank(t.remarks)));
        return ds(rows);
    }

    /** The caller's transactions of one kind (null = all), newest first, at most n. */
    List<Txn> own(Account a, String kind, int n) {
        List<Txn> out = new ArrayList<>();
        for (Txn t : reversed(txns))
            if (out.size() < n && t.rid.equals(a.rid) && (kind == null || t.kind.equals(kind))) out.add(t);
        return out;
    }

    String recentTransactions(Account a, Map<String, String> p) {
        String type = get(p, "sType").trim(), msp = get(p, "sMSP").trim().toUpperCase();
        List<String> entries = new ArrayList<>();
        for (Txn t : own(a, null, Integer.MAX_VALUE)) {
            if (entries.size() >= 10) break;
            boolean recharge = t.kind.equals("RECHARGE"), dth = recharge && isDth(t.msp);
            if (type.equals("0") && !(recharge && !dth)) continue;
            if (type.equals("1") && !dth) continue;
            if (!msp.isEmpty() && !t.network.startsWith(msp)) continue;
            entries.add(entry(t.mno + " " + t.network + " Rs." + plain(t.amount) + " " + t.time.format(SHORT), t.status));
        }
        return recent(entries);
    }

    String transactionList(Account a, Map<String, String> p) {
        String mob = get(p, "MobileNo").trim();
        int n = nos(p);
        List<String> rows = new ArrayList<>();
        for (Txn t : own(a, null, Integer.MAX_VALUE)) {
            if (rows.size() >= n) break;
            if (!mob.isEmpty() && !t.mno.contains(mob)) continue;
            rows.add(rec("TR", "DATETIME", t.time.format(DATETIME), "NETWORK", t.network, "MOBILENO", t.mno, "AMOUNT", plain(t.amount),
                    "STATUS", t.status, "BALANCE", money(t.balance), "TRANSACTIONID", String.valueOf(t.id), "REMARKS", blank(t.remarks)));
        }
        return ds(rows);
    }

    String transactionStatus(Account a, Map<String, String> p) {
        String mob = get(p, "MobileNo").trim();
        List<String> rows = new ArrayList<>();
        for (Txn t : own(a, null, Integer.MAX_VALUE)) {
            if (rows.size() >= 10) break;
            if (!mob.isEmpty() && !t.mno.contains(mob)) continue;
            rows.add(rec("AIR", "DATETIME", t.time.format(DATETIME), "AMOUNT", plain(t.amount), "TRANID", String.valueOf(t.id),
                    "REASON", t.status + (t.remarks.isEmpty() ? "" : " - " + t.remarks)));
        }
        return ds(rows);
    }

    String purchaseReport(Account a, Map<String, String> p) {
        LocalDate from = day(get(p, "FDate"), DAY_SLASH), to = day(get(p, "TDate"), DAY_SLASH);
        List<String> rows = new ArrayList<>();
        if (from == null || to == null) return ds(rows);
        for (Transfer t : transfers) {
            LocalDate d = t.time().toLocalDate();
            if (t.to().equals(a.rid) && !d.isBefore(from) && !d.isAfter(to))
                rows.add(rec("TR", "DATETIME", t.time().format(DATETIME), "AMOUNT", plain(t.amount())));
        }
        return ds(rows);
    }

    String dailyReport(Account a, Map<String, String> p) {
        LocalDate d = day(get(p, "TDate"), DAY_PLAIN);
        int ac = get(p, "AcType").trim().equals("1") ? 1 : 0;
        if (d == null) return ds();
        Double open = null;
        double close = 0, purchase = 0, sales = 0, moved = 0;
        for (Movement m : movements) {
            if (!m.rid().equals(a.rid) || m.ac() != ac || !m.time().toLocalDate().equals(d)) continue;
            if (open == null) open = r2(m.after() - m.delta());
            close = m.after();
            switch (m.kind()) {
                case "PURCHASE" -> purchase += m.delta();
                case "SALES" -> sales -= m.delta();
                default -> moved -= m.delta();
            }
        }
        if (open == null) return ds();
        return ds(rec("RESULT", "DATETIME", d.format(DAY_SLASH), "OPENINGBAL", money(open), "PURCHASE", money(purchase),
                "SALES", money(sales), "TRANSFERS", money(moved), "CLBAL", money(close)));
    }

    // ---- money transfer ----
    double charges(double amount) { return r2(Math.max(chargeMin, amount * chargePercent / 100)); }

    String transferMoney(Account a, Map<String, String> p) {
        String mobile = get(p, "CustomerMobileNo").trim(), bfid = get(p, "BFID").trim();
        Double amt = positive(get(p, "Amount")), total = positive(get(p, "RetailerCharges"));
        Customer c = customers.get(mobile);
        Beneficiary b = c == null ? null : c.beneficiaries.stream().filter(x -> x.id.equals(bfid)).findFirst().orElse(null);
        String reason = !a.mtEligible ? "NOT ELIGIBLE"
                : c == null ? "Customer not registered"
                : b == null ? "Unknown beneficiary"
                : !b.verified ? "Beneficiary not verified"
                : amt == null || total == null || total < amt ? "Invalid amount" : null;
        String accountNo = b == null ? get(p, "AccountNo") : b.account;
        if (reason != null)
            return ds(rec("RESULT", "STATUS", "FAILED", "REFNO", "", "ACCOUNTNO", accountNo, "AMOUNT", get(p, "Amount"), "MESSAGE", reason));
        Txn t = newTxn(a, "MT", mobile, "", "MONEY TRANSFER", amt);
        t.account = b.account; t.name = b.name;
        if (a.main < total) {
            t.status = "FAILED"; t.remarks = "Insufficient balance";
            return ds(rec("RESULT", "STATUS", "FAILED", "REFNO", String.valueOf(t.id), "ACCOUNTNO", b.account, "AMOUNT", plain(amt), "MESSAGE", t.remarks));
        }
        move(a, 0, "SALES", -total);
        t.status = "SUCCESS"; t.balance = a.main;
        t.remarks = "To " + b.name + ", charges " + money(total - amt);
        return ds(rec("RESULT", "STATUS", "SUCCESS", "REFNO", String.valueOf(t.id), "ACCOUNTNO", b.account, "AMOUNT", plain(amt)));
    }

    String moneyTransferList(Account a, Map<String, String> p) {
        List<String> rows = new ArrayList<>();
        for (Txn t : own(a, "MT", nos(p)))
            rows.add(rec("TR", "DATETIME", t.time.format(DATETIME), "MOBILENO", t.mno, "ACCOUNTNO", t.account, "AMOUNT", plain(t.amount),
                    "STATUS", t.status, "BALANCE", money(t.balance), "TRANSACTIONID", String.valueOf(t.id), "REMARKS", blank(t.remarks)));
        return ds(rows);
    }

    String customerList(Cred m, Map<String, String> p) {
        Customer c = customers.get(get(p, "CustomerMobileNo").trim());
        if (c == null) return ds(data("123", "Mobile number not registered"));
        StringBuilder sb = new StringBuilder("<data>").append(leaf("error_code", "200")).append(leaf("resText", "Success"));
        for (Beneficiary b : c.beneficiaries)
            if (b.verified)
                sb.append(rec("beneficiaryList", "beneficiaryId", b.id, "beneficiaryName", b.name, "beneficiaryMobileNumber", b.mobile,
                        "beneficiaryAccountNumber", b.account, "ifscCode", b.ifsc));
        return ds(sb.append("</data>").toString());
    }

    String registerRemitter(Cred m, Map<String, String> p) {
        String name = get(p, "CustomerName").trim().toUpperCase(), mobile = get(p, "CustomerMobileNo").trim(), pin = get(p, "CustomerPinCode").trim();
        if (name.isEmpty() || !mobile.matches("\\d{10}") || !pin.matches("\\d{6}"))
            return ds(data("122", "Invalid customer details"));
        if (customers.containsKey(mobile)) return ds(data("201", "Customer already exists"));
        Customer c = new Customer();
        c.name = name; c.mobile = mobile; c.pincode = pin;
        customers.put(mobile, c);
        return ds(data("200", "Customer successfully registered"));
    }

    String addBeneficiary(Cred m, Map<String, String> p) {
        Customer c = customers.get(get(p, "CustomerMobileNo").trim());
        if (c == null) return ds(data("123", "Mobile number not registered"));
        String name = get(p, "BFName").trim().toUpperCase(), mobile = get(p, "BFMobileNumber").trim(),
                account = get(p, "BFAccountNo").trim(), ifsc = get(p, "IFSCCode").trim().toUpperCase();
        if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) return ds(data("124", "Invalid Ifsc Code"));
        if (name.isEmpty() || account.isEmpty()) return ds(data("125", "Invalid beneficiary details"));
        for (Beneficiary x : c.beneficiaries)
            if (x.verified && x.account.equals(account) && x.ifsc.equals(ifsc)) return ds(data("126", "Beneficiary already exists"));
        Beneficiary b = new Beneficiary();
        b.id = String.valueOf(nextBeneficiary++); b.name = name; b.mobile = mobile; b.account = account; b.ifsc = ifsc;
        b.otp = String.format("%06d", random.nextInt(1_000_000));
        c.beneficiaries.add(b);
        String text = b.otp + " is your OTP to verify beneficiary " + b.name;
        sms.add(text);
        System.out.println("SMS to " + c.mobile + ": " + text);
        return ds("<data>" + leaf("error_code", "200") + leaf("resText", "Successfully Added , Verification Pending") + leaf("beneficiaryId", b.id) + "</data>");
    }

    String verifyBeneficiary(Cred m, Map<String, String> p) {
        Customer c = customers.get(get(p, "CustomerMobileNo").trim());
        String bfid = get(p, "BFID").trim();
        Beneficiary b = c == null ? null : c.beneficiaries.stream().filter(x -> x.id.equals(bfid)).findFirst().orElse(null);
        if (b == null || !b.otp.equals(get(p, "OTP").trim())) return ds(data("127", "Invalid OTP"));
        b.verified = true;
        return ds(data("200", "Successfully Verified"));
    }

    // ---- distributor ----
    List<Account> retailers(Account d) {
        List<Account> out = new ArrayList<>();
        for (Account r : accounts.values()) if (r.parent.equals(d.rid)) out.add(r);
        return out;
    }

    String retailerList(Account a, Map<String, String> p) {
        List<String> rows = new ArrayList<>();
        for (Account r : retailers(a))
            rows.add(rec("TR", "RETAILERID", r.rid, "RETAILERNAME", r.name, "MAINBAL", money(r.main), "OUTSTANDING", money(r.outstanding)));
        return ds(rows);
    }

    String stockTransfer(Account a, Map<String, String> p) {
        Account r = retailerOf(a, get(p, "DID"));
        Double raw = positive(get(p, "RawAmount")), amt = positive(get(p, "CommAmount"));
        String reason = !a.tpass.equals(get(p, "TPass")) ? "WRONG TRANSACTION PIN"
                : r == null ? "NOT YOUR RETAILER"
                : raw == null || amt == null ? "INVALID AMOUNT"
                : a.main < amt ? "INSUFFICIENT BALANCE" : null;
        if (reason != null) return ds(rec("AIR", "STATUS", "FAILED", "MESSAGE", reason, "RESULT", reason));
        boolean paid = get(p, "PaymentSatus").trim().equalsIgnoreCase("PAID");
        move(a, 0, "TRANSFERS", -amt);
        move(r, 0, "PURCHASE", amt);
        if (!paid) r.outstanding = r2(r.outstanding + raw);
        transfers.add(new Transfer(nextTransfer++, now(), a.rid, r.rid, raw, amt, paid, a.main));
        return ds(rec("AIR", "STATUS", "SUCCESS", "RESULT", "Rs." + plain(amt) + " transferred to " + r.rid + ". Bal " + money(a.main)));
    }

    String paymentCollection(Account a, Map<String, String> p) {
        Account r = retailerOf(a, get(p, "DID"));
        Double amt = positive(get(p, "Amount"));
        if (r == null) return ds(air("FAILED: NOT YOUR RETAILER"));
        if (amt == null) return ds(air("FAILED: INVALID AMOUNT"));
        if (amt > r.outstanding) return ds(air("FAILED: AMOUNT EXCEEDS OUTSTANDING " + money(r.outstanding)));
        double prev = r.outstanding;
        r.outstanding = r2(prev - amt);
        collections.add(new Payment(now(), a.rid, r.rid, amt, prev, r.outstanding));
        return ds(air("SUCCESS: Rs." + plain(amt) + " collected from " + r.rid + ". Outstanding " + money(r.outstanding)));
    }

    String collectionReport(Account a, Map<String, String> p) {
        LocalDate d = day(get(p, "TDate"), DAY_PLAIN);
        List<String> rows = new ArrayList<>();
        for (Payment c : collections)
            if (c.distributor().equals(a.rid) && c.time().toLocalDate().equals(d))
                rows.add(rec("TR", "RETAILERID", c.retailer(), "RETAILERNAME", accounts.get(c.retailer()).name, "AMOUNT", plain(c.amount()),
                        "PREVOS", money(c.prevOs()), "CURRENTOS", money(c.curOs())));
        return ds(rows);
    }

    String outstandingList(Account a, Map<String, String> p) {
        List<String> rows = new ArrayList<>();
        for (Account r : retailers(a))
            if (r.outstanding > 0) rows.add(rec("TR", "RETAILERID", r.rid, "RETAILERNAME", r.name, "CURRENTOS", money(r.outstanding)));
        return ds(rows);
    }

    String transferList(Account a, Map<String, String> p) {
        List<String> rows = new ArrayList<>();
        for (Transfer t : reversed(transfers))
            if (t.from().equals(a.rid))
                rows.add(rec("TR", "DATETIME", t.time().format(DATETIME), "RETAILERID", t.to(), "AMOUNT", plain(t.amount()), "CURBAL", money(t.fromBalance())));
        return ds(rows);
    }

    String disTransactionList(Account a, Map<String, String> p) {
        int n = nos(p);
        List<String> rows = new ArrayList<>();
        for (Txn t : reversed(txns)) {
            if (rows.size() >= n) break;
            Account r = accounts.get(t.rid);
            if (t.kind.equals("RECHARGE") && t.status.equals("SUCCESS") && r != null && r.parent.equals(a.rid))
                rows.add(rec("TR", "DATETIME", t.time.format(DATETIME), "MOBILENO", t.mno, "AMOUNT", plain(t.amount), "BALANCE", money(t.balance)));
        }
        return ds(rows);
    }

    String recentTransfers(Account a, Map<String, String> p) {
        List<String> entries = new ArrayList<>();
        for (Transfer t : reversed(transfers))
            if (entries.size() < 10 && t.from().equals(a.rid))
                entries.add(entry(t.to() + " " + accounts.get(t.to()).name + " Rs." + plain(t.amount()) + " " + t.time().format(SHORT), "SUCCESS"));
        return recent(entries);
    }

    String recentPayments(Account a, Map<String, String> p) {
        List<String> entries = new ArrayList<>();
        for (Payment c : reversed(collections))
            if (entries.size() < 10 && c.distributor().equals(a.rid))
                entries.add(entry(c.retailer() + " " + accounts.get(c.retailer()).name + " Rs." + plain(c.amount()) + " " + c.time().format(SHORT), "SUCCESS"));
        return recent(entries);
    }

    String registerRetailer(Account a, Map<String, String> p) {
        String user = get(p, "UserName").trim(), pass = get(p, "Password"), wanted = get(p, "RetailerID").trim();
        String reason = !a.type.equals("DISTRIBUTOR") ? "FAILED: ONLY A DISTRIBUTOR CAN CREATE RETAILERS"
                : user.isEmpty() || pass.isEmpty() ? "FAILED: USER NAME AND PASSWORD REQUIRED"
                : accounts.values().stream().anyMatch(x -> x.login.equalsIgnoreCase(user)) ? "FAILED: USER NAME " + user + " ALREADY EXISTS" : null;
        if (reason != null) return ds(air(reason));
        Account r = new Account();
        r.login = user; r.password = pass; r.tpass = get(p, "TranPassword").trim(); r.type = "RETAILER"; r.parent = a.rid;
        r.name = get(p, "Cperson").trim(); r.contact = get(p, "ContactNo").trim();
        Double comm = positive(get(p, "FComm"));
        r.commission = comm == null ? 0 : comm;
        if (!wanted.isEmpty() && !accounts.containsKey(wanted)) r.rid = wanted;
        else { int id = 1001; while (accounts.containsKey(String.valueOf(id))) id++; r.rid = String.valueOf(id); }
        r.mnyUser = ""; r.mnyPass = ""; r.mnyRid = "";
        accounts.put(r.rid, r);
        return ds(air("SUCCESS"));
    }

    String specialTransfer(Account a, Map<String, String> p) {
        Double amt = positive(get(p, "amount"));
        if (amt == null) return ds(air("INVALID AMOUNT"));
        if (a.main < amt) return ds(air("INSUFFICIENT BALANCE"));
        move(a, 0, "TRANSFERS", -amt);
        move(a, 1, "PURCHASE", amt);
        return ds(air("TRANSFERRED SUCCESSFULLY. MAIN " + money(a.main) + " SPECIAL " + money(a.special)));
    }

    String ownStockTransfer(Account a, Map<String, String> p) {
        Double amt = positive(get(p, "RawAmount"));
        String did = get(p, "DID").trim();
        String reason = !a.tpass.equals(get(p, "TPass")) ? "FAILED: WRONG TRANSACTION PIN"
                : !did.isEmpty() && !did.equals(a.rid) ? "FAILED: NOT YOUR OWN ACCOUNT"
                : amt == null ? "FAILED: INVALID AMOUNT"
                : a.special < amt ? "FAILED: INSUFFICIENT SPECIAL BALANCE" : null;
        if (reason != null) return ds(air(reason));
        move(a, 1, "TRANSFERS", -amt);
        move(a, 0, "PURCHASE", amt);
        return ds(air("SUCCESS: Rs." + plain(amt) + " moved to main. MAIN " + money(a.main) + " SPECIAL " + money(a.special)));
    }

    // ---- complaints and requests ----
    String transactionDetail(Account a, Map<String, String> p) {
        LocalDate d = day(get(p, "TranDate"), DAY_SLASH);
        String no = get(p, "ReferenceNo").trim();
        Double amt = positive(get(p, "Amount"));
        List<String> rows = new ArrayList<>();
        for (Txn t : own(a, null, Integer.MAX_VALUE))
            if (t.time.toLocalDate().equals(d) && t.mno.equals(no) && (amt == null || Math.abs(t.amount - amt) < 0.005))
                rows.add(rec("TR", "REFNO", String.valueOf(t.id), "DATETIME", t.time.format(DATETIME), "MSP", t.network, "MOBILENO", t.mno,
                        "AMOUNT", plain(t.amount), "STATUS", t.status, "TID", String.valueOf(t.id), "REMARKS", blank(t.remarks)));
        return ds(rows);
    }

    String bookComplaint(Account a, Map<String, String> p) {
        String ref = get(p, "ReferenceNo").trim();
        Txn t = own(a, null, Integer.MAX_VALUE).stream().filter(x -> String.valueOf(x.id).equals(ref)).findFirst().orElse(null);
        if (t == null) return ds(rec("RESULT", "RESULT", "FAILED: UNKNOWN TRANSACTION " + ref));
        complaints.add(new Complaint(nextComplaint++, now(), a.rid, get(p, "Category"), ref, get(p, "MobileNo").trim(), get(p, "Amount").trim(),
                get(p, "MSP").trim(), get(p, "ComplaintContent").trim(), "OPEN", money(t.balance)));
        return ds(rec("RESULT", "RESULT", "SUCCESS"));
    }

    String complaintList(Account a, Map<String, String> p) {
        int n = nos(p);
        List<String> rows = new ArrayList<>();
        for (Complaint c : reversed(complaints))
            if (rows.size() < n && c.rid().equals(a.rid))
                rows.add(rec("TR", "DATETIME", c.time().format(DATETIME), "NETWORK", c.msp(), "MOBILENO", c.mobile(), "AMOUNT", c.amount(),
                        "STATUS", c.status(), "BALANCE", c.balance(), "TRANSACTIONID", c.refNo(), "REMARKS", blank(c.text())));
        return ds(rows);
    }

    String remotePaymentRequest(Account a, Map<String, String> p) {
        String mode = get(p, "PMODE").trim(), bid = get(p, "BID").trim();
        Double amt = positive(get(p, "Amount"));
        String reason = !mode.matches("[0-3]") ? "FAILED: INVALID PAYMENT MODE"
                : amt == null ? "FAILED: INVALID AMOUNT"
                : mode.equals("3") && !banks.containsKey(bid) ? "FAILED: UNKNOWN BANK" : null;
        if (reason != null) return ds(rec("RESULT", "RESULT", reason));
        payRequests.add(new PayRequest(nextRequest++, now(), a.rid, mode, bid.isEmpty() ? "0" : bid, amt, get(p, "ReferenceNo").trim(),
                get(p, "TDate").trim(), "PENDING"));
        return ds(rec("RESULT", "RESULT", "SUCCESS"));
    }

    // ---- operators ----
    static final Map<Integer, String> NETWORKS = new HashMap<>();
    static {
        String[] prepaid = {null, "AIRTEL", "AIRCEL", "VODAFONE", "RELIANCE", "BSNL", "BSNL", "DOCOMO", "DOCOMO", "IDEA", "MTS",
                "UNINOR", "UNINOR", null, null, "JIO", "SUN DIRECT", "AIRTEL DTH", "TATA SKY", "BIG TV", "DISH TV", "VIDEOCON",
                "AIRTEL POSTPAID", "AIRCEL POSTPAID", "VODAFONE POSTPAID", "RELIANCE POSTPAID", "BSNL POSTPAID", "DOCOMO POSTPAID",
                "IDEA POSTPAID", "MTS POSTPAID", "UNINOR POSTPAID", "SRILANKA AIRTEL", "MOBITEL", "DIALOG", "ETISLAT", "HUTCH"};
        for (int i = 0; i < prepaid.length; i++) if (prepaid[i] != null) NETWORKS.put(i, prepaid[i]);
    }

    /** Network name for an operator code; "" is postpaid JIO (the app sends no code for it); null if unknown. */
    static String network(String msp) {
        if (msp.isEmpty()) return "JIO POSTPAID";
        try { return NETWORKS.get(Integer.parseInt(msp)); } catch (NumberFormatException e) { return null; }
    }

    static boolean isDth(String msp) {
        try { int c = Integer.parseInt(msp); return c >= 16 && c <= 21; } catch (NumberFormatException e) { return false; }
    }

    // ---- small helpers ----
    static String get(Map<String, String> p, String name) { return p.getOrDefault(name, ""); }

    static LocalDateTime now() { return LocalDateTime.now().withNano(0); }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static String plain(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : money(v); }

    /** A finite number > 0, or null. */
    static Double positive(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            return Double.isFinite(v) && v > 0 ? r2(v) : null;
        } catch (NumberFormatException e) { return null; }
    }

    static int nos(Map<String, String> p) {
        try { int n = Integer.parseInt(get(p, "Nos").trim()); return n > 0 ? n : 10; } catch (NumberFormatException e) { return 10; }
    }

    static LocalDate day(String s, DateTimeFormatter f) {
        try { return LocalDate.parse(s.trim(), f); } catch (DateTimeParseException e) { return null; }
    }

    static <T> List<T> reversed(List<T> list) { List<T> r = new ArrayList<>(list); Collections.reverse(r); return r; }

    static String blank(String s) { return s.isEmpty() ? " " : s; }

    /** One recent-list entry: text$STATUS, with no '#' or '$' inside the text. */
    static String entry(String text, String status) {
        return text.replace('#', ' ').replace('$', ' ') + "$" + (status.isEmpty() ? "UNKNOWN" : status.replace('#', ' ').replace('$', ' '));
    }

    /** Recent lists: one AIR whose RESULT joins the entries with '#'; no entries, no AIR. */
    static String recent(List<String> entries) { return entries.isEmpty() ? ds() : ds(air(String.join("#", entries))); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String leaf(String tag, String value) { return "<" + tag + ">" + esc(value == null ? "" : value) + "</" + tag + ">"; }

    /** A record element: rec("AIR", "RESULT", "x", "ID", "y") = <AIR><RESULT>x</RESULT><ID>y</ID></AIR>. */
    static String rec(String tag, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(tag).append('>');
        for (int i = 0; i + 1 < kv.length; i += 2) sb.append(leaf(kv[i], kv[i + 1]));
        return sb.append("</").append(tag).append('>').toString();
    }

    static String air(String result) { return rec("AIR", "RESULT", result); }

    static String data(String code, String text) { return rec("data", "error_code", code, "resText", text); }

    static String ds(String... records) { return ds(List.of(records)); }

    static String ds(List<String> records) {
        return records.isEmpty() ? "<NewDataSet/>" : "<NewDataSet>" + String.join("", records) + "</NewDataSet>";
    }
}
