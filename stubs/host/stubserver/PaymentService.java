// Stand-in for the payment server and its card payment page.
package stubserver;

import static stubserver.StubServer.dict;
import static stubserver.StubServer.error;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.CloudService.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Stands in for the payment server and its card payments (their pages are WebPages'). Points
 * balances (new members start with payment.json "initial-points"), coupons (payment.json
 * "coupons"; gift tokens, payment.json "tokens", each taken once per member), memberships and purchase records are kept in memory per member. Purchases, receipt exchanges and card payments of a
 * product that is not free of charge answer unpaid (402) unless {@link StubServer#setPaid} was
 * called for it; a paid points purchase needs the balance (493 otherwise) and takes the price
 * from it.
 */
final class PaymentService {
    private final StubServer mServer;
    private final Map<String, Object> mCoupons;
    private final Map<String, Object> mGiftTokens;
    /** userId/token of the gift tokens members took. */
    private final Set<String> mTakenTokens = StubServer.concurrentSet();
    private final Set<String> mPaid = StubServer.concurrentSet();
    private final AtomicInteger mReceipts = new AtomicInteger();

    PaymentService(StubServer server) {
        mServer = server;
        mCoupons = dict(server.readData("payment.json").get("coupons"));
        mGiftTokens = dict(server.readData("payment.json").get("tokens"));
    }

    void setPaid(String productId, boolean paid) {
        if (paid) {
            mPaid.add(productId.toLowerCase());
        } else {
            mPaid.remove(productId.toLowerCase());
        }
    }

    private boolean isPaid(String productId, Map<String, Object> product) {
        return "yes".equals(product.get("free-of-charge")) || mPaid.contains(productId.toLowerCase());
    }

    // ------------------------------------------------------------------------------------------
    // Payment server

    Reply servePayment(Call call) {
        String path = call.path;
        if (call.method.equals("GET") && path.equals("date")) {
            return json(map("timestamp", now()));
        } else if (call.method.equals("POST") && path.equals("products")) {
            List<Object> products = new ArrayList<>();
            for (Object id : list(call.body.get("products"))) {
                products.add(getPaymentProduct(String.valueOf(id)));
            }
            return json(map("products", products));
        }
        Account account = mServer.mCloud.getAccountForCall(call);
        if (account == null) {
            return error(401, "login required");
        }
        synchronized (account) {
            if (call.method.equals("GET") && path.equals("logs/purchases")) {
                return json(map("purchases", StubServer.page(account.purchaseLog, call)));
            }
            String[] s = call.segments;
            if (s.length < 2 || !s[0].equals(account.userId)) {
                return error(401, "login required");
            }
            return serveUser(call, account, s.length == 3 ? s[1] + "/" + s[2] : s[1]);
        }
    }

    private Reply serveUser(Call call, Account account, String what) {
        boolean get = call.method.equals("GET");
        switch (what) {
            case "adult":
                return json(map("adult", account.adult));
            case "purchases":
                return get ? restore(account) : purchase(call, account);
            case "receipts": {
                String productId = call.param("product_id");
                Map<String, Object> product = mServer.mStore.getEntity("products", String.valueOf(productId));
                if (product == null) {
                    return error(404, "no such product");
                }
                if (!isPaid(productId, product)) {
                    return error(402, "not paid");
                }
                Envelope envelope = new Envelope();
                grantProduct(account, productId, product, envelope, call.param("receipt"), null);
                return json(envelope.toMap());
            }
            case "tokens": {
                String value = String.valueOf(call.param("token"));
                Map<String, Object> token = mServer.mStore.mTokens.remove(value);
                if (token == null && mGiftTokens.containsKey(value) && mTakenTokens.add(account.userId + "/" + value)) {
                    token = dict(mGiftTokens.get(value));
                }
                if (token == null) {
                    return error(404, "no such token");
                }
                Envelope envelope = new Envelope();
                addPoints(account, (String) token.get("points_id"), Long.parseLong(String.valueOf(token.get("amount"))), null, envelope);
                return json(envelope.toMap());
            }
            case "coupons":
                if (get) {
                    return json(StubServer.page(new ArrayList<Object>(account.coupons.values()), call));
                }
                int status = registerCoupon(account, call.param("coupon_code"));
                return status == 200 ? json(new Envelope().toMap()) : error(status, status == 404 ? "no such coupon" : "coupon registered");
            case "coupons/exchange":
                return exchangeCoupon(account, call.param("coupon_code"));
            case "points":
                return get ? inquirePoints(call, account) : consumePoints(call, account);
            case "rewards": {
                Map<String, Object> ad = mServer.mStore.getEntity("ads", String.valueOf(call.param("ad_id")));
                if (ad == null) {
                    return error(404, "no such ad");
                }
                Envelope envelope = new Envelope();
                if (ad.get("reward-points") != null) {
                    addPoints(account, (String) ad.get("reward-points"), Long.parseLong(String.valueOf(ad.get("reward-amount"))), null, envelope);
                }
                return json(envelope.toMap());
            }
            case "memberships": {
                String id = call.param("membership_id");
                if (id != null) {
                    return account.memberships.containsKey(id) ? json(map("memberships", java.util.Collections.singletonList(account.memberships.get(id)))) : error(404, "no membership");
                }
                return json(map("memberships", new ArrayList<Object>(account.memberships.values())));
            }
            default:
                return null;
        }
    }

    /** The product as the payment server describes it, with one payment per points kind it takes. */
    private Map<String, Object> getPaymentProduct(String id) {
        Map<String, Object> product = mServer.mStore.getEntity("products", id);
        if (product == null) {
            return map("product_id", id, "invalid", true);
        }
        List<Object> payments = new ArrayList<>();
        for (Object pointsId : list(product.get("points"))) {
            Map<String, Object> points = dict(mServer.mStore.getEntity("points", String.valueOf(pointsId)));
            payments.add(map("points_id", pointsId, "payment_type", "points", "price", getPrice(product), "points_name", points.get("title")));
        }
        if (payments.isEmpty()) {
            payments.add(map("points_id", "", "payment_type", "normal", "price", getPrice(product)));
        }
        return map("product_id", mServer.mStore.getProductKey(id), "title", product.get("title"), "type", product.get("type"),
                "description", product.get("description"), "free-of-charge", product.get("free-of-charge"), "payments", payments);
    }

    private static long getPrice(Map<String, Object> product) {
        Object price = product.get("price");
        return price != null ? (long) Double.parseDouble(String.valueOf(price)) : 0;
    }

    private Reply purchase(Call call, Account account) {
        String pointsId = call.param("points_id");
        List<Object> ids = list(call.body.get("products"));
        long total = 0;
        for (Object id : ids) {
            Map<String, Object> product = mServer.mStore.getEntity("products", String.valueOf(id));
            if (product == null) {
                return error(404, "no such product");
            }
            if (!isPaid(String.valueOf(id), product)) {
                return error(402, "not paid");
            }
            total += "yes".equals(product.get("free-of-charge")) ? 0 : getPrice(product);
        }
        if (pointsId != null && total > account.points.getOrDefault(pointsId, 0L)) {
            return error(493, "not enough points");
        }
        Envelope envelope = new Envelope();
        for (Object id : ids) {
            Map<String, Object> product = mServer.mStore.getEntity("products", String.valueOf(id));
            grantProduct(account, String.valueOf(id), product, envelope, null, pointsId);
        }
        if (pointsId != null && total > 0) {
            addPoints(account, pointsId, -total, null, envelope);
        }
        return json(envelope.toMap());
    }

    private Reply restore(Account account) {
        List<Object> products = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> purchase : account.purchases.entrySet()) {
            products.add(map("product_id", purchase.getKey(), "purchase_info", purchase.getValue()));
        }
        return json(map("products", products));
    }

    /** Records the purchase (and the points or membership a product gives) in the envelope and the account. */
    private void grantProduct(Account account, String id, Map<String, Object> product, Envelope envelope, String receipt, String pointsId) {
        String productId = mServer.mStore.getProductKey(id);
        String type = product.get("type") != null ? String.valueOf(product.get("type")) : "normal";
        receipt = receipt != null ? receipt : "R-" + mReceipts.incrementAndGet();
        Map<String, Object> info = map("receipt", receipt, "type", type, "store", "jalsavo", "created_at", now());
        account.purchases.put(productId, info);
        account.paid.add(productId);
        account.itemListVersion++;
        Map<String, Object> points = pointsId != null ? mServer.mStore.getEntity("points", pointsId) : null;
        account.purchaseLog.add(map("product_id", productId, "receipt", receipt, "type", type, "created_at", now(),
                "otid", receipt, "price", getPrice(product), "points_name", points != null ? points.get("title") : null));
        envelope.products.add(map("product_id", productId, "purchase_info", info));
        if (product.get("recharge-points") != null) {
            addPoints(account, String.valueOf(product.get("recharge-points")), Long.parseLong(String.valueOf(product.get("recharge-amount"))), productId, envelope);
        }
        Object membershipId = product.get("membership");
        if (membershipId != null) {
            Map<String, Object> membership = map("membership_id", membershipId, "product_id", productId,
                    "subscription_info", map("created_at", now(), "expired_at", now() + 30L * 24 * 3600, "membership_number", "M-" + receipt));
            account.memberships.put(String.valueOf(membershipId), membership);
            envelope.memberships.add(membership);
        }
    }

    private void addPoints(Account account, String pointsId, long amount, String productId, Envelope envelope) {
        long total = account.points.getOrDefault(pointsId, 0L) + amount;
        account.points.put(pointsId, total);
        envelope.points.add(map("points_id", pointsId, "product_id", productId,
                "points_info", map("amount", amount, "total_amount", total)));
    }

    private Reply inquirePoints(Call call, Account account) {
        String id = call.param("points_id");
        Set<String> ids = new LinkedHashSet<>();
        if (id != null) {
            ids.add(id);
        } else {
            ids.addAll(mServer.mStore.getIdentifiers("points"));
            ids.addAll(account.points.keySet());
        }
        List<Object> entries = new ArrayList<>();
        for (String pointsId : ids) {
            entries.add(map("points_id", pointsId, "status", "activated",
                    "points_info", map("amount", 0, "total_amount", account.points.getOrDefault(pointsId, 0L))));
        }
        return json(map("points", entries));
    }

    /** PUT points:[{points_id, points_info:{amount:-N}}]; refused whole (493) when a balance is short. */
    private Reply consumePoints(Call call, Account account) {
        List<Object> changes = list(call.body.get("points"));
        for (Object change : changes) {
            Map<String, Object> c = dict(change);
            long amount = Long.parseLong(String.valueOf(dict(c.get("points_info")).get("amount")));
            if (account.points.getOrDefault(String.valueOf(c.get("points_id")), 0L) + amount < 0) {
                return error(493, "not enough points");
            }
        }
        Envelope envelope = new Envelope();
        for (Object change : changes) {
            Map<String, Object> c = dict(change);
            addPoints(account, String.valueOf(c.get("points_id")), Long.parseLong(String.valueOf(dict(c.get("points_info")).get("amount"))), null, envelope);
        }
        return json(map("points", envelope.points));
    }

    /** 200, or 404 for no such coupon, 450 for one the member registered already (as the app reads it). */
    private int registerCoupon(Account account, String code) {
        Map<String, Object> coupon = dict(mCoupons.get(code));
        if (coupon.isEmpty() || account.coupons.containsKey(code)) {
            return coupon.isEmpty() ? 404 : 450;
        }
        account.coupons.put(code, map("coupon_code", code, "title", coupon.get("title"), "product_id", coupon.get("product_id"),
                "status", "registered", "created_at", now(), "expired_at", coupon.get("expired_at")));
        return 200;
    }

    /** Gives what the coupon holds (points_id + amount, or product_id), once. */
    private Reply exchangeCoupon(Account account, String code) {
        Map<String, Object> coupon = dict(mCoupons.get(code));
        if (coupon.isEmpty()) {
            return error(404, "no such coupon");
        }
        registerCoupon(account, code);
        Map<String, Object> row = account.coupons.get(code);
        if ("exchanged".equals(row.get("status"))) {
            return error(450, "already exchanged");
        }
        Object expiry = coupon.get("expired_at");
        if (expiry != null && Long.parseLong(String.valueOf(expiry)) < now()) {
            return error(410, "expired");
        }
        Envelope envelope = new Envelope();
        if (coupon.get("points_id") != null) {
            addPoints(account, (String) coupon.get("points_id"), Long.parseLong(String.valueOf(coupon.get("amount"))), null, envelope);
        }
        if (coupon.get("product_id") != null) {
            String productId = (String) coupon.get("product_id");
            grantProduct(account, productId, dict(mServer.mStore.getEntity("products", productId)), envelope, null, null);
        }
        row.put("status", "exchanged");
        row.put("exchanged_at", now());
        return json(envelope.toMap());
    }

    /** The invoice envelope: products, memberships and points, each left out when empty. */
    private static final class Envelope {
        final List<Object> products = new ArrayList<>();
        final List<Object> memberships = new ArrayList<>();
        final List<Object> points = new ArrayList<>();

        Map<String, Object> toMap() {
            return map("products", products.isEmpty() ? null : products,
                    "memberships", memberships.isEmpty() ? null : memberships,
                    "points", points.isEmpty() ? null : points);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Card payment (the pages are WebPages')

    /**
     * Charges the card for the product: {status_code:"402"} unless the product was set paid (then
     * "200" with the invoice envelope); "401" without an account, "404" for an unknown product.
     */
    Map<String, Object> payByCard(Account account, String productId) {
        Map<String, Object> product = productId != null ? mServer.mStore.getEntity("products", productId) : null;
        Map<String, Object> result;
        if (product != null && account != null && isPaid(productId, product)) {
            Envelope envelope = new Envelope();
            synchronized (account) {
                grantProduct(account, productId, product, envelope, null, null);
            }
            result = envelope.toMap();
            result.put("status_code", "200");
        } else {
            result = map("status_code", account == null ? "401" : product == null ? "404" : "402");
        }
        return result;
    }
}
