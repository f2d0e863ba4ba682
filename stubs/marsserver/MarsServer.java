/*
 * Stand-in for the game's Mars server (the real one is the game's own back end, not part of this
 * project): a small HTTP server on this machine, in memory, that does the work of each command
 * the SDK sends (see com.pribevan.mars.net.NetworkDefine): accounts and sessions, passwords, phone
 * codes, orders (store purchases checked against the game's store keys), error reports. The SMS
 * it would send is logged, and readable through SentSms.
 */
package marsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MarsServer {
    static final int ONECLICK = 9;
    static final int PHONE_CODE_SECONDS = 180;
    static final int PHONE_CODES_A_DAY = 5;
    static final int PHONE_WRONG_CODES_TO_LOCK = 3;

    static class Account {
        String playerID;
        String password = "";
        int bindPlatform = ONECLICK;
        String session = "";
        String phone = "";
        int phoneCodesLeft = PHONE_CODES_A_DAY;
        String pendingPhone = "";
        String pendingCode = "";
        int wrongCodes = 0;
    }

    static class Order {
        String orderNo;
        String playerID;
        String product;
        /** The character the order is for: the three fields the game names it by. */
        List<String> character;
        boolean paid;
        boolean delivered;
        String purchaseToken = "";
    }

    private static final Logger LOG = Logger.getLogger("MarsServer");
    private static MarsServer _running = null;

    private final HttpServer _http;
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, String> _deviceAccounts = new HashMap<>();
    private final Map<String, String> _snsAccounts = new HashMap<>();
    private final Map<String, String> _sessions = new HashMap<>();
    final Map<String, Order> _orders = new HashMap<>();
    private final List<String> _sms = new ArrayList<>();
    private final List<String> _errorLog = new ArrayList<>();
    private String _googlePublicKey = "";
    private String _oneStorePublicKey = "";
    private List<String> _oneStoreProducts = new ArrayList<>();

    /**
     * Starts the server at the url the app is set to (its mars_server_url), replacing one already
     * running.
     */
    public static synchronized MarsServer Start(String url) throws IOException {
        if (_running != null)
            _running._http.stop(0);
        URI uri = URI.create(url);
        _running = new MarsServer(new InetSocketAddress(uri.getHost(), uri.getPort()), uri.getPath());
        return _running;
    }

    private MarsServer(InetSocketAddress address, String path) throws IOException {
        _http = HttpServer.create(address, 0);
        _http.createContext(path, this::Handle);
        _http.start();
    }

    public void Stop() {
        _http.stop(0);
    }

    /** The SMS sent so far: "phone code". */
    public synchronized List<String> SentSms() {
        return new ArrayList<>(_sms);
    }

    public synchronized List<String> ErrorLog() {
        return new ArrayList<>(_errorLog);
    }

    /** The game's Google Play key (base64 X.509), which signs its players' purchases. */
    public synchronized void SetGooglePublicKey(String base64PublicKey) {
        _googlePublicKey = base64PublicKey;
    }

    /** The game's OneStore license key (base64 X.509) and the products it sells there. */
    public synchronized void SetOneStore(String base64PublicKey, String... productIDs) {
        _oneStorePublicKey = base64PublicKey;
        _oneStoreProducts = Arrays.asList(productIDs);
    }

    /** Opens an order of the player, as a purchase that was never finished would have left it. */
    public synchronized String OpenOrder(String playerID, String product, String... character) {
        return NewOrder(playerID, product, character).orderNo;
    }

    /** The web billing page's part: the player paid there for an order of the character. */
    public synchronized void PayOnWeb(String playerID, String product, String... character) {
        NewOrder(playerID, product, character).paid = true;
    }

    /** How many paid orders of the character were delivered to it. */
    public synchronized int DeliveredOrders(String... character) {
        int count = 0;
        for (Order order : _orders.values())
            if (order.delivered && order.character.equals(Arrays.asList(character)))
                count++;
        return count;
    }

    private void Handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> reply;
        try {
            reply = Command(Integer.parseInt(form.get("cmd").get(0)), form.get("session").get(0),
                    form.getOrDefault("arg", new ArrayList<>()).toArray(new String[0]));
        } catch (RuntimeException | JSONException e) {
            reply = Arrays.asList("FAIL", "BadRequest");
        }
        StringBuilder text = new StringBuilder();
        for (String line : reply)
            text.append(URLEncoder.encode(line, StandardCharsets.UTF_8)).append('\n');
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized List<String> Command(int cmd, String session, String[] args) throws JSONException {
        switch (cmd) {
            case 1: // one-click login: login type, device id
                return Login(_deviceAccounts.computeIfAbsent(args[1], d -> NewAccount().playerID));
            case 2: { // player id, password
                Account account = _accounts.get(args[0]);
                if (account == null || account.password.isEmpty() || !account.password.equals(args[1]))
                    return Arrays.asList("FAIL", "LoginFail");
                return Login(account.playerID);
            }
            case 3: { // SNS login: platform, info whose first field is the platform's user id
                int platform = Integer.parseInt(args[0]);
                String key = platform + ":" + args[1].split(",")[0];
                String playerID = _snsAccounts.computeIfAbsent(key, k -> {
                    Account account = NewAccount();
                    account.bindPlatform = platform;
                    return account.playerID;
                });
                return Login(playerID);
            }
            case 5: // error report
                _errorLog.add(args[0]);
                LOG.info("error report: " + args[0]);
                return Arrays.asList("OK");
            default:
                break;
        }
        // Every other command needs the player's current session.
        String playerID = _sessions.get(session);
        if (playerID == null)
            return Arrays.asList("DIRTY");
        Account account = _accounts.get(playerID);
        if (!account.session.equals(session))
            return Arrays.asList("DUPLICATE");
        return PlayerCommand(cmd, account, args);
    }

    List<String> PlayerCommand(int cmd, Account account, String[] args) throws JSONException {
        switch (cmd) {
            case 4: // new password, confirmation
                if (!args[0].equals(args[1]))
                    return Arrays.asList("FAIL", "PasswordConfirmError");
                if (!args[0].matches("\\S{6,16}"))
                    return Arrays.asList("FAIL", "NewPasswordFormatError");
                account.password = args[0];
                return Arrays.asList("OK");
            case 6: { // phone number: send a code
                for (Account other : _accounts.values())
                    if (other != account && other.phone.equals(args[0]))
                        return Arrays.asList("FAIL", "PhoneRepeat");
                if (account.phoneCodesLeft <= 0)
                    return Arrays.asList("FAIL", "Locked");
                account.phoneCodesLeft--;
                account.pendingPhone = args[0];
                account.pendingCode = String.format("%06d", _random.nextInt(1000000));
                account.wrongCodes = 0;
                _sms.add(args[0] + " " + account.pendingCode);
                LOG.info("SMS to " + args[0] + ": " + account.pendingCode);
                return Arrays.asList("OK", String.valueOf(PHONE_CODE_SECONDS), String.valueOf(account.phoneCodesLeft));
            }
            case 7: // the code
                if (!account.pendingCode.isEmpty() && account.pendingCode.equals(args[0])) {
                    account.phone = account.pendingPhone;
                    account.pendingCode = "";
                    return Arrays.asList("OK");
                }
                if (++account.wrongCodes >= PHONE_WRONG_CODES_TO_LOCK) {
                    account.pendingCode = "";
                    return Arrays.asList("FAIL", "Locked");
                }
                return Arrays.asList("FAIL", "WrongCode");
            case 10: { // Google order: product, user id, server id, role id, content
                Order order = NewOrder(account.playerID, args[0], args[1], args[2], args[3]);
                return Arrays.asList("OK", args[0], order.orderNo, account.playerID);
            }
            case 11: { // Google purchase: signature, purchase JSON
                if (!VerifySignature(_googlePublicKey, "SHA1withRSA", args[1], args[0]))
                    return Arrays.asList("FAIL", "KeyNotMatch");
                JSONObject purchase = new JSONObject(args[1]);
                return PayOrder(account, purchase.getString("developerPayload"), purchase.getString("productId"), purchase.getString("purchaseToken"));
            }
            case 13: // the Google key the game uses
                return args[0].equals(_googlePublicKey) ? Arrays.asList("OK") : Arrays.asList("FAIL", "KeyNotMatch");
            case 12: // the character's three fields (all empty: any): deliver its paid orders
            case 23:
                return Arrays.asList("OK", String.valueOf(Deliver(account, Arrays.asList(args))));
            case 20: { // OneStore product ids
                List<String> reply = new ArrayList<>(Arrays.asList("OK"));
                reply.addAll(_oneStoreProducts);
                return reply;
            }
            case 21: // OneStore order: product id, the character's three fields, uuid
                return Arrays.asList("OK", args[0], NewOrder(account.playerID, args[0], args[1], args[2], args[3]).orderNo);
            case 22: { // OneStore purchase: signature, purchase JSON; deliver the character's paid orders
                if (!VerifySignature(_oneStorePublicKey, "SHA512withRSA", args[1], args[0]))
                    return Arrays.asList("FAIL", "KeyNotMatch");
                JSONObject purchase = new JSONObject(args[1]);
                String orderNo = purchase.getString("developerPayload");
                List<String> paid = PayOrder(account, orderNo, purchase.getString("productId"), purchase.getString("purchaseToken"));
                if (!paid.get(0).equals("OK"))
                    return paid;
                return Arrays.asList("OK", String.valueOf(Deliver(account, _orders.get(orderNo).character)));
            }
            default:
                return Arrays.asList("FAIL", "UnknownCommand");
        }
    }

    /** Marks the player's order paid by the store purchase; the same purchase again is fine. */
    private List<String> PayOrder(Account account, String orderNo, String product, String purchaseToken) {
        Order order = _orders.get(orderNo);
        if (order == null || !order.playerID.equals(account.playerID) || !order.product.equals(product))
            return Arrays.asList("FAIL", "OrderNotFound");
        if (order.paid && !order.purchaseToken.equals(purchaseToken))
            return Arrays.asList("FAIL", "OrderPaid");
        order.paid = true;
        order.purchaseToken = purchaseToken;
        return Arrays.asList("OK");
    }

    /** Delivers the player's paid orders of the character (all three fields empty: any). */
    private int Deliver(Account account, List<String> character) {
        boolean anyCharacter = String.join("", character).isEmpty();
        int count = 0;
        for (Order order : _orders.values()) {
            if (order.playerID.equals(account.playerID) && order.paid && !order.delivered
                    && (anyCharacter || order.character.equals(character))) {
                order.delivered = true;
                count++;
            }
        }
        return count;
    }

    private static boolean VerifySignature(String base64PublicKey, String algorithm, String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private Account NewAccount() {
        Account account = new Account();
        account.playerID = "P" + (10000000 + _accounts.size());
        _accounts.put(account.playerID, account);
        return account;
    }

    Order NewOrder(String playerID, String product, String... character) {
        Order order = new Order();
        order.orderNo = "UJ" + (100000 + _orders.size());
        order.playerID = playerID;
        order.product = product;
        order.character = Arrays.asList(character);
        _orders.put(order.orderNo, order);
        return order;
    }

    /** A new session replaces the account's older one. */
    private List<String> Login(String playerID) {
        Account account = _accounts.get(playerID);
        account.session = UUID.randomUUID().toString();
        _sessions.put(account.session, playerID);
        return Arrays.asList("OK", account.playerID, account.session, String.valueOf(account.bindPlatform),
                account.phone.isEmpty() ? "0" : "1", String.valueOf(account.phoneCodesLeft));
    }
}
