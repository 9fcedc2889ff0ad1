// Stand-in for the cloud and tracker servers.
package stubserver;

import static stubserver.StubServer.dict;
import static stubserver.StubServer.error;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Stands in for the cloud and tracker servers: accounts (seeded from accounts.json), sessions,
 * devices, the cloud library, synced locations, marks, reading steps, reviews, user info and data,
 * inquiries (a guest's too, when it gives an e-mail to answer), profile images and reading tracks,
 * all kept in memory. Passwords are kept as the MD5 text the app sends; a wrong one is refused with
 * 403, an unknown account with 404. Marks saved on top of a version other than their list's current
 * one are refused with 409.
 *
 * Mail is "sent" by printing it and keeping it in an outbox: a new member's activation link, a
 * password reset's new password, and the link that confirms a changed e-mail. Following a link
 * (GET /cloud/mail/&lt;key&gt;) activates the account or takes the new e-mail.
 */
final class CloudService {
    static final int MAX_DEVICES = 5;
    static final long SESSION_SECONDS = 30L * 24 * 3600;

    /** One member and everything kept for them, payment state included. */
    static final class Account {
        final String userId;
        String email;
        String password;
        String name;
        boolean adult;
        boolean activated;
        /** An e-mail the member asked for and has not confirmed yet. */
        String pendingEmail;
        final List<Object> apps = new ArrayList<>();
        /** Products the payment service recorded as paid (or gave for free). */
        final java.util.Set<String> paid = new java.util.LinkedHashSet<>();
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        /** productId → purchase_info. */
        final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
        final List<Object> purchaseLog = new ArrayList<>();
        int itemListVersion = 1;
        final Map<String, Object> locations = new LinkedHashMap<>();
        final Map<String, Versioned> marks = new LinkedHashMap<>();
        final Map<String, Versioned> steps = new LinkedHashMap<>();
        final Map<String, String> reviews = new LinkedHashMap<>();
        final Map<String, Object> userData = new LinkedHashMap<>();
        final List<Object> inquiries = new ArrayList<>();
        final List<Object> actions = new ArrayList<>();
        final List<Object> tracks = new ArrayList<>();
        final Map<String, Long> points = new LinkedHashMap<>();
        /** code → coupon row as the coupon list answers it. */
        final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
        /** membershipId → membership entry of the invoice envelope. */
        final Map<String, Map<String, Object>> memberships = new LinkedHashMap<>();
        byte[] profileImage;

        Account(String userId, String email, String password, String name) {
            this.userId = userId;
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    static final class Versioned {
        int version;
        List<Object> entries = new ArrayList<>();
    }

    private final StubServer mServer;
    private final Map<String, Account> mAccounts = StubServer.concurrentMap();
    private final Map<String, String> mSessions = StubServer.concurrentMap();
    /** Mail link key → {action: activate|email, user: userId}. */
    private final Map<String, Map<String, Object>> mMailKeys = StubServer.concurrentMap();
    /** Inquiries sent without a session (the support form answers by e-mail). */
    private final List<Object> mGuestInquiries = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Backup files sent by devices, by "device id/file name". */
    private final Map<String, byte[]> mBackups = StubServer.concurrentMap();
    final List<Object> mOutbox = java.util.Collections.synchronizedList(new ArrayList<>());

    CloudService(StubServer server) {
        mServer = server;
        for (Object entry : list(server.readData("accounts.json").get("accounts"))) {
            Map<String, Object> d = dict(entry);
            Account account = addAccount((String) d.get("email"), (String) d.get("password"), (String) d.get("name"));
            account.activated = !"no".equals(d.get("activated"));
            account.apps.addAll(list(d.get("apps")));
            for (Object device : list(d.get("devices"))) {
                Map<String, Object> dev = dict(device);
                account.devices.put(String.valueOf(dev.get("device_id")), map("device_id", dev.get("device_id"),
                        "device_name", dev.get("device_name"), "device_type", dev.get("device_type"),
                        "os_version", dev.get("os_version"), "status", "normal", "login_at", now(), "updated_at", now()));
            }
        }
    }

    /** Prints the mail and keeps it; a link key (when given) is kept for {@link #followMailLink}. */
    private void sendMail(String to, String subject, String body, String key, String action, Account account) {
        if (key != null) {
            mMailKeys.put(key, map("action", action, "user", account.userId));
        }
        mOutbox.add(map("to", to, "subject", subject, "body", body));
        System.out.println("(mail to " + to + ": " + subject + ": " + body + ")");
    }

    private String mailLink(Call call, String key) {
        return "http://" + call.header("Host") + "/cloud/mail/" + key;
    }

    private synchronized Account addAccount(String email, String password, String name) {
        Account account = new Account("u" + (mAccounts.size() + 1), email, password, name);
        Map<String, Object> initial = dict(mServer.readData("payment.json").get("initial-points"));
        for (Map.Entry<String, Object> entry : initial.entrySet()) {
            account.points.put(entry.getKey(), Long.parseLong(String.valueOf(entry.getValue())));
        }
        mAccounts.put(email.toLowerCase(), account);
        return account;
    }

    /** The account whose session key the call carries, or null. */
    Account getAccountForCall(Call call) {
        String key = call.header("Session-Key");
        String userId = key != null ? mSessions.get(key) : null;
        if (userId != null) {
            for (Account account : mAccounts.values()) {
                if (account.userId.equals(userId)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The session's account when the path's user is that account's; null otherwise. */
    private Account getAccountForUserPath(Call call) {
        Account account = getAccountForCall(call);
        return account != null && call.segments.length > 0 && account.userId.equals(call.segments[0]) ? account : null;
    }

    // ------------------------------------------------------------------------------------------
    // Cloud

    Reply serveCloud(Call call) {
        String path = call.path;
        if (call.method.equals("POST") && path.equals("users")) {
            return register(call);
        } else if (call.method.equals("POST") && path.equals("sessions")) {
            return login(call);
        } else if (call.method.equals("POST") && path.equals("users/password")) {
            return resetPassword(call.param("email"));
        } else if (call.method.equals("GET") && call.segments.length == 2 && call.segments[0].equals("mail")) {
            return followMailLink(call.segments[1]);
        } else if (call.method.equals("POST") && path.equals("anonymous/inquiries") && call.param("email") != null) {
            mGuestInquiries.add(call.body);
            return json(map());
        } else if (call.segments.length == 4 && path.startsWith("anonymous/backups/")) {
            return serveBackup(call, call.segments[2] + "/" + call.segments[3]);
        }
        Account account = getAccountForUserPath(call);
        if (account == null) {
            return error(401, "login required");
        }
        synchronized (account) {
            return serveUser(call, account, call.segments);
        }
    }

    /** A device's backup file (a page script's upload): kept as sent, sent back as kept. */
    private Reply serveBackup(Call call, String key) {
        if (call.method.equals("PUT") || call.method.equals("POST")) {
            mBackups.put(key, call.raw);
            return json(map());
        }
        byte[] data = mBackups.get(key);
        return data != null ? StubServer.bytes(data, "application/zip") : error(404, "no backup");
    }

    private Reply register(Call call) {
        String email = call.param("email");
        String password = call.param("password");
        if (email == null || password == null) {
            return error(400, "email and password required");
        }
        if (mAccounts.containsKey(email.toLowerCase())) {
            return error(409, "already registered");
        }
        Account account = addAccount(email, password, call.param("name"));
        String key = UUID.randomUUID().toString();
        sendMail(email, "Activate your account", mailLink(call, key), key, "activate", account);
        return json(map("user_id", account.userId));
    }

    private Reply login(Call call) {
        String email = call.param("email");
        Account account = email != null ? mAccounts.get(email.toLowerCase()) : null;
        if (account == null) {
            return error(404, "no such account");
        }
        if (!account.password.equals(call.param("password"))) {
            return error(403, "wrong password");
        }
        String key = UUID.randomUUID().toString();
        mSessions.put(key, account.userId);
        String deviceId = call.header("Device-Identifier");
        boolean known = deviceId != null && account.devices.containsKey(deviceId);
        return json(map("user_id", account.userId, "session_key", key, "session_expired", now() + SESSION_SECONDS,
                "name", account.name, "email", account.email, "activated", account.activated,
                "device_status", known ? "normal" : "unregistered", "email_status", account.pendingEmail != null ? "unverified" : "verified",
                "external_id", account.userId, "channel_data", map(), "linked", new ArrayList<>()));
    }

    /** Gives the account a new password and mails it (the app sends passwords as their MD5). */
    private Reply resetPassword(String email) {
        Account account = email != null ? mAccounts.get(email.toLowerCase()) : null;
        if (account == null) {
            return error(404, "no such account");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        synchronized (account) {
            account.password = md5(password);
        }
        sendMail(account.email, "Your new password", password, null, null, account);
        return json(map());
    }

    /** A link from a mail: activates the account or takes the e-mail it confirms, once. */
    private Reply followMailLink(String key) {
        Map<String, Object> link = mMailKeys.remove(key);
        Account account = link != null ? getAccountByUserId(String.valueOf(link.get("user"))) : null;
        if (account == null) {
            return error(404, "no such link");
        }
        synchronized (account) {
            if ("activate".equals(link.get("action"))) {
                account.activated = true;
            } else if (account.pendingEmail != null) {
                mAccounts.remove(account.email.toLowerCase());
                account.email = account.pendingEmail;
                account.pendingEmail = null;
                mAccounts.put(account.email.toLowerCase(), account);
            }
        }
        return StubServer.bytes("<html><body>Done.</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply serveUser(Call call, Account account, String[] s) {
        String method = call.method;
        String what = s.length > 1 ? s[1] : "";
        if (s.length == 2 && what.equals("verify")) {
            return account.password.equals(call.param("password")) ? json(map()) : error(403, "wrong password");
        } else if (s.length == 2 && what.equals("activate")) {
            if (account.activated) {
                return error(409, "already activated");
            }
            String key = UUID.randomUUID().toString();
            sendMail(account.email, "Activate your account", mailLink(call, key), key, "activate", account);
            return json(map());
        } else if (what.equals("devices")) {
            return serveDevices(call, account, s.length > 2 ? s[2] : null);
        } else if (s.length == 2 && what.equals("apps")) {
            List<Object> apps = new ArrayList<>();
            for (Object app : account.apps) {
                if (mServer.mStore.getEntity("apps", String.valueOf(app)) != null) {
                    apps.add(app);
                }
            }
            return json(apps);
        } else if (s.length == 2 && what.equals("items")) {
            return json(map("items", getItemList(account), "item_list_version", account.itemListVersion));
        } else if (s.length == 2 && what.equals("purchases") && method.equals("POST")) {
            Map<String, Object> errors = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : dict(call.body.get("purchases")).entrySet()) {
                Map<String, Object> product = mServer.mStore.getEntity("products", entry.getKey());
                if (product == null) {
                    errors.put(entry.getKey(), 404);
                } else if (!"yes".equals(product.get("free-of-charge")) && !account.paid.contains(mServer.mStore.getProductKey(entry.getKey()))) {
                    // Receipts of other stores can't be checked here: only what the payment service recorded counts.
                    errors.put(entry.getKey(), 402);
                } else {
                    account.purchases.put(entry.getKey(), dict(entry.getValue()));
                }
            }
            account.itemListVersion++;
            return json(map("errors", errors));
        } else if (s.length == 4 && what.equals("items")) {
            return serveItem(call, account, s[2], s[3]);
        } else if (s.length == 2 && what.equals("info")) {
            if (method.equals("PUT")) {
                account.name = call.param("name") != null ? call.param("name") : account.name;
                String email = call.param("email");
                if (email != null && !email.equalsIgnoreCase(account.email)) {
                    if (mAccounts.containsKey(email.toLowerCase())) {
                        return error(409, "already registered");
                    }
                    account.pendingEmail = email;
                    String key = UUID.randomUUID().toString();
                    sendMail(email, "Confirm your e-mail", mailLink(call, key), key, "email", account);
                }
                return json(map());
            }
            return json(map("name", account.name, "email", account.email));
        } else if (s.length == 3 && what.equals("data")) {
            if (method.equals("PUT")) {
                account.userData.put(s[2], dict(call.body.get("data")));
                return json(map());
            }
            return json(map("data", dict(account.userData.get(s[2]))));
        } else if (s.length == 2 && what.equals("inquiries")) {
            account.inquiries.add(call.body);
            return json(map());
        } else if (s.length == 2 && what.equals("profile")) {
            account.profileImage = getFilePart(call);
            return account.profileImage != null ? json(map()) : error(400, "no file");
        }
        return null;
    }

    private Reply serveDevices(Call call, Account account, String deviceId) {
        if (deviceId == null && call.method.equals("GET")) {
            return json(map("devices", new ArrayList<Object>(account.devices.values())));
        } else if (deviceId == null && call.method.equals("POST")) {
            String id = call.param("device_id");
            if (!account.devices.containsKey(id) && account.devices.size() >= MAX_DEVICES) {
                return error(403, "too many devices");
            }
            account.devices.put(id, map("device_id", id, "device_name", call.param("device_name"),
                    "device_type", call.param("device_type"), "os_version", call.param("os_version"),
                    "status", "normal", "login_at", now(), "updated_at", now()));
            return json(map());
        } else if (deviceId != null && call.method.equals("GET")) {
            return account.devices.containsKey(deviceId) ? json(account.devices.get(deviceId)) : error(404, "no such device");
        } else if (deviceId != null && call.method.equals("DELETE")) {
            return account.devices.remove(deviceId) != null ? json(map()) : error(404, "no such device");
        }
        return null;
    }

    /** The items of every product the member bought, as the cloud library lists them. */
    private List<Object> getItemList(Account account) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> purchase : account.purchases.entrySet()) {
            for (Object itemId : list(dict(mServer.mStore.getEntity("products", purchase.getKey())).get("items"))) {
                Map<String, Object> item = dict(mServer.mStore.getEntity("items", (String) itemId));
                items.add(map("item_id", itemId, "title", item.get("title"), "product_id", purchase.getKey(),
                        "expired_at", purchase.getValue().get("expired_at")));
            }
        }
        return items;
    }

    private Reply serveItem(Call call, Account account, String itemId, String what) {
        boolean put = call.method.equals("PUT");
        switch (what) {
            case "purchase":
                for (Map.Entry<String, Map<String, Object>> purchase : account.purchases.entrySet()) {
                    if (list(dict(mServer.mStore.getEntity("products", purchase.getKey())).get("items")).contains(itemId)) {
                        return json(map("product_id", purchase.getKey(), "purchase_info", purchase.getValue()));
                    }
                }
                return error(404, "not purchased");
            case "location": {
                String key = itemId + "#" + call.param("episode");
                if (put) {
                    account.locations.put(key, map("location", call.number("location", 0), "volume", call.number("volume", 0), "updated_at", now()));
                    return json(map("updated_at", now()));
                }
                Object saved = account.locations.get(key);
                return json(saved != null ? saved : map("location", 0, "volume", 0, "updated_at", 0));
            }
            case "marks":
            case "steps": {
                Map<String, Versioned> lists = what.equals("marks") ? account.marks : account.steps;
                Versioned versioned = lists.computeIfAbsent(itemId, k -> new Versioned());
                if (put && what.equals("marks") && call.number("version", 0) != versioned.version) {
                    return error(409, "not the current version");
                } else if (put) {
                    versioned.entries = list(call.body.get(what));
                    versioned.version++;
                    return json(map(what.equals("marks") ? "mark_list_version" : "step_list_version", versioned.version));
                }
                return json(map(what, versioned.entries, what.equals("marks") ? "mark_list_version" : "step_list_version", versioned.version));
            }
            case "review":
                if (put) {
                    account.reviews.put(itemId, call.param("review"));
                    return json(map());
                }
                // An item not reviewed yet has an empty review, as an unsaved location is 0.
                return json(map("review", account.reviews.getOrDefault(itemId, "")));
            case "actions":
                account.actions.add(map("item", itemId, "action", call.param("action"), "date", now()));
                return json(map());
            default:
                return null;
        }
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] getFilePart(Call call) {
        String type = String.valueOf(call.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] boundary = ("\r\n--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(call.raw, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        if (start < 0) {
            return null;
        }
        start += 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        return java.util.Arrays.copyOfRange(call.raw, start, end < 0 ? call.raw.length : end);
    }

    /** GET /assets/img/profile/&lt;user&gt;: the profile image a member saved. */
    Reply serveProfileImage(Call call) {
        String[] s = call.segments;
        if (s.length == 3 && s[0].equals("img") && s[1].equals("profile")) {
            for (Account account : mAccounts.values()) {
                if (account.userId.equals(s[2]) && account.profileImage != null) {
                    return StubServer.bytes(account.profileImage, "image/jpeg");
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Tracker

    Reply serveTracker(Call call) {
        if (call.method.equals("POST") && call.path.equals("tracks")) {
            for (Object track : list(call.body.get("tracks"))) {
                Account account = getAccountByUserId(String.valueOf(dict(track).get("user")));
                if (account != null) {
                    synchronized (account) {
                        account.tracks.add(track);
                    }
                }
            }
            return json(map());
        }
        String[] s = call.segments;
        if (call.method.equals("GET") && s.length == 3 && s[0].equals("stats") && s[1].equals("users")) {
            Account account = getAccountForCall(call);
            if (account == null || !account.userId.equals(s[2])) {
                return error(401, "login required");
            }
            // The reading time (seconds) per date of the period (a day, the week's Monday, a month
            // or a year), newest first, paged, with the totals over all dates.
            String period = call.param("period") != null ? call.param("period") : "days";
            String pattern = period.equals("months") ? "yyyy-MM" : period.equals("years") ? "yyyy" : "yyyy-MM-dd";
            java.util.TreeMap<String, Long> times = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
            synchronized (account) {
                for (Object track : account.tracks) {
                    Map<String, Object> t = dict(track);
                    java.time.LocalDate day = java.time.Instant.ofEpochSecond(Long.parseLong(String.valueOf(t.getOrDefault("date", now()))))
                            .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                    if (period.equals("weeks")) {
                        day = day.with(java.time.DayOfWeek.MONDAY);
                    }
                    String date = day.format(java.time.format.DateTimeFormatter.ofPattern(pattern));
                    times.merge(date, Long.parseLong(String.valueOf(t.getOrDefault("duration", 0))), Long::sum);
                }
            }
            long total = 0;
            for (long time : times.values()) {
                total += time;
            }
            Map<String, Object> stats = new LinkedHashMap<>();
            for (Object date : StubServer.page(new ArrayList<Object>(times.keySet()), call)) {
                stats.put((String) date, times.get(date));
            }
            return json(map("stats", stats, "total-time", total,
                    "average-time", times.isEmpty() ? 0 : total / times.size(), "first-date", times.isEmpty() ? null : times.lastKey()));
        }
        return null;
    }

    private Account getAccountByUserId(String userId) {
        for (Account account : mAccounts.values()) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }
}
