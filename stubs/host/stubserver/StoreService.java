// Stand-in for the store and article servers.
package stubserver;

import static stubserver.StubServer.dict;
import static stubserver.StubServer.error;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.map;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Stands in for the store and article servers, serving from the data folder: catalog zips built
 * from catalogs/&lt;name&gt;/ (another app's, by its App-Identifier, from catalogs/&lt;app id&gt;/&lt;name&gt;/), display units (units.json), showcases, collections, panes and
 * banners (lists.json), entities (store.json: items, products, series, memberships, points, apps,
 * ads, events, notifications), images/, files/ (a folder is sent zipped), book zips built from
 * books/&lt;itemId&gt;/, article zips from articles/&lt;id&gt;/ and RSS feeds with their audio from feeds/. A book of a product that is not
 * free of charge is sent only to a member whose purchase of it the payment service recorded. A reader's
 * book suggestion is kept and answered as recorded; a quiz's answers are marked against the quiz of the served
 * MainApp catalog (collections.quiz: the choice whose answer-N is "selected" is right).
 */
final class StoreService {
    /** The id of the app this server is for (its assets' AppInfo.json, General/AppID). */
    static final String APP_ID = "kr.co.fennenia.jjang";
    static final List<String> KINDS = Arrays.asList("items", "products", "series", "memberships", "points",
            "apps", "ads", "events", "notifications");

    private final StubServer mServer;
    private final Map<String, Object> mEntities;
    private final Map<String, Object> mUnits;
    private final Map<String, Object> mLists;
    private final Map<String, Integer> mLikes = StubServer.concurrentMap();
    /** Tokens handed out by submitted events: token → {points_id, amount}. */
    final Map<String, Map<String, Object>> mTokens = StubServer.concurrentMap();
    private final java.util.Set<String> mDeviceTokens = StubServer.concurrentSet();
    /** Book titles readers suggested the store should have, in the order they came. */
    private final List<String> mSuggestions = Collections.synchronizedList(new ArrayList<>());

    StoreService(StubServer server) {
        mServer = server;
        mEntities = server.readData("store.json");
        mUnits = server.readData("units.json");
        mLists = server.readData("lists.json");
    }

    /** An entity's data dictionary; products are matched without regard to case. */
    Map<String, Object> getEntity(String kind, String id) {
        Map<String, Object> section = dict(mEntities.get(kind));
        if (section.containsKey(id)) {
            return dict(section.get(id));
        }
        if (kind.equals("products")) {
            for (String key : section.keySet()) {
                if (key.equalsIgnoreCase(id)) {
                    return dict(section.get(key));
                }
            }
        }
        return null;
    }

    java.util.Set<String> getIdentifiers(String kind) {
        return dict(mEntities.get(kind)).keySet();
    }

    String getProductKey(String id) {
        for (String key : dict(mEntities.get("products")).keySet()) {
            if (key.equalsIgnoreCase(id)) {
                return key;
            }
        }
        return id;
    }

    // ------------------------------------------------------------------------------------------
    // Store

    Reply serveStore(Call call) throws IOException {
        String[] s = call.segments;
        String method = call.method;
        if (s.length == 0) {
            return null;
        }
        String kind = s[0];
        if (kind.equals("catalogs") && s.length == 2 && method.equals("POST")) {
            String folder = getCatalogsFolder(call.header("App-Identifier"));
            // The version the app already has is not sent again (304, nothing newer: no body);
            // another app's catalog carries settings.bon, so that app's agents talk to this server too.
            if (folder != null && call.param("version") != null
                    && call.param("version").equals(getCatalogVersion(folder + stripStore(s[1])))) {
                return new Reply(304, null, new byte[0]);
            }
            byte[] zip = folder == null ? null : folder.equals("catalogs/") ? mServer.zipFolder(folder + stripStore(s[1]))
                    : mServer.zipFolderWithSettings(folder + stripStore(s[1]));
            return zip != null ? StubServer.bytes(zip, "application/zip") : error(404, "no such catalog");
        } else if (kind.equals("catalogs") && s.length == 3) {
            Map<String, Object> unit = dict(dict(mUnits.get(stripStore(s[1]))).get(s[2]));
            if (unit.isEmpty()) {
                return error(404, "no such unit");
            }
            // A unit names this server's own files as "{server}/…", made absolute as it is served.
            String text = StubServer.JSON.writeValueAsString(unit).replace("{server}", "http://" + call.header("Host"));
            return StubServer.bytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
        } else if ((kind.equals("showcases") || kind.equals("collections")) && s.length == 3) {
            return serveList(call, kind, stripStore(s[1]), s[2]);
        } else if ((kind.equals("panes") || kind.equals("banners")) && s.length == 3) {
            return serveList(call, kind, s[1], s[2]);
        } else if (kind.equals("items") && s.length == 3 && s[2].equals("download")) {
            return serveBook(call, s[1]);
        } else if (kind.equals("images") && s.length == 2) {
            File file = mServer.file("images/" + s[1]);
            return file.isFile() ? StubServer.bytes(Files.readAllBytes(file.toPath()), "application/octet-stream") : error(404, "no such image");
        } else if (kind.equals("files") && s.length == 2) {
            // A folder is sent as the zip of its files (book and package files).
            File file = mServer.file("files/" + s[1]);
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : mServer.zipFolder("files/" + s[1]);
            return data != null ? StubServer.bytes(data, "application/octet-stream") : error(404, "no such file");
        } else if (kind.equals("feeds") && s.length == 2) {
            // An RSS feed and its enclosures; a feed names this server's own files as "{server}/…", made absolute as it is served.
            File file = mServer.file("feeds/" + s[1]);
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            return data == null ? error(404, "no such feed") : !s[1].endsWith(".xml") ? StubServer.bytes(data, "audio/wav")
                    : StubServer.bytes(new String(data, java.nio.charset.StandardCharsets.UTF_8).replace("{server}", "http://" + call.header("Host"))
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/rss+xml");
        } else if (kind.equals("events") && s.length == 3 && s[2].equals("submit")) {
            return submitEvent(s[1]);
        } else if (kind.equals("devices") && s.length == 2 && s[1].equals("tokens")) {
            if (method.equals("POST")) {
                mDeviceTokens.add(call.param("token"));
            } else {
                mDeviceTokens.remove(call.param("token"));
            }
            return json(map());
        } else if (kind.equals("suggestions") && s.length == 1 && method.equals("POST")) {
            // A reader's suggestion is kept; the answer is the suggestion as the store recorded it.
            String title = call.param("title");
            if (title == null || title.trim().isEmpty()) {
                return error(400, "no title");
            }
            mSuggestions.add(title.trim());
            return json(map("title", title.trim(), "status", "Received by the store, suggestion " + mSuggestions.size()));
        } else if (kind.equals("quizzes") && s.length == 2 && method.equals("POST")) {
            // The answers come as question id → the chosen choice's text.
            List<Object> questions = list(dict(mServer.readData("catalogs/MainApp/catalog.bon").get("collections")).get(s[1]));
            int right = 0;
            for (Object question : questions) {
                Map<String, Object> q = dict(question);
                String answer = call.param(String.valueOf(q.get("id")));
                right += answer != null && answer.equals(q.get("selected".equals(q.get("answer-1")) ? "choice-1" : "choice-2")) ? 1 : 0;
            }
            return json(map("title", right + " of " + questions.size() + " answers right", "status", "Marked by the store"));
        } else if (KINDS.contains(kind) && s.length == 2 && method.equals("GET")) {
            Map<String, Object> entity = getEntity(kind, s[1]);
            return entity != null ? json(entity) : error(404, "not found");
        } else if (KINDS.contains(kind) && s.length == 1 && method.equals("POST")) {
            Map<String, Object> section = new LinkedHashMap<>();
            if (call.body.containsKey("query")) {
                Object productId = dict(call.body.get("query")).get("product_id");
                for (Object itemId : list(dict(getEntity("products", String.valueOf(productId))).get("items"))) {
                    putEntity(section, kind, String.valueOf(itemId));
                }
            } else {
                for (Object id : list(call.body.get(kind))) {
                    putEntity(section, kind, String.valueOf(id));
                }
            }
            return json(map(kind, section));
        }
        return null;
    }

    private void putEntity(Map<String, Object> section, String kind, String id) {
        Map<String, Object> entity = getEntity(kind, id);
        if (entity != null) {
            section.put(kind.equals("products") ? getProductKey(id) : id, entity);
        }
    }

    /**
     * The folder of the catalogs of the app that the App-Identifier header names: this app's own
     * ({@link #APP_ID}) lie at the top of catalogs/, another app's in catalogs/&lt;its id&gt;/; null
     * for an app the server doesn't hold.
     */
    private String getCatalogsFolder(String appId) {
        if (APP_ID.equals(appId)) {
            return "catalogs/";
        }
        return mServer.file("catalogs/" + appId).isDirectory() ? "catalogs/" + appId + "/" : null;
    }

    /** The "version" of a catalog folder's catalog.bon, or null. */
    private String getCatalogVersion(String folder) throws IOException {
        File file = mServer.file(folder + "/catalog.bon");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(file.isFile() ? new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "");
        return m.find() ? m.group(1) : null;
    }

    /** "MainApp.jalsavo" → "MainApp": the store name the path carries is not kept apart. */
    private static String stripStore(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private Reply serveList(Call call, String kind, String catalogId, String name) {
        Map<String, Object> lists = dict(dict(mLists.get(kind)).get(catalogId));
        if (!lists.containsKey(name)) {
            return error(404, "no such " + kind);
        }
        String category = call.param("category");
        String keyword = call.param("keyword");
        List<Object> units = new ArrayList<>();
        for (Object object : list(lists.get(name))) {
            Map<String, Object> unit = dict(object);
            if (category != null && !category.equals(unit.get("category")) && !list(unit.get("categories")).contains(category)) {
                continue;
            }
            if (keyword != null && !String.valueOf(unit.get("title")).toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }
            units.add(unit);
        }
        final String sortKey = call.param("sortkey");
        String sortOrder = call.param("sortOrder");
        if ("random".equals(sortOrder)) {
            Collections.shuffle(units);
        } else if (sortKey != null) {
            units.sort(Comparator.comparing(unit -> String.valueOf(dict(unit).get(sortKey))));
            if ("descending".equals(sortOrder)) {
                Collections.reverse(units);
            }
        }
        return json(kind.equals("panes") || kind.equals("banners") ? units : StubServer.page(units, call));
    }

    /** The zip of books/&lt;itemId&gt;/ when the item is free or the payment service recorded it paid. */
    private Reply serveBook(Call call, String itemId) throws IOException {
        if (getEntity("items", itemId) == null) {
            return error(404, "no such item");
        }
        boolean allowed = false;
        CloudService.Account account = mServer.mCloud.getAccountForCall(call);
        for (Map.Entry<String, Object> product : dict(mEntities.get("products")).entrySet()) {
            Map<String, Object> p = dict(product.getValue());
            if (list(p.get("items")).contains(itemId)) {
                allowed |= "yes".equals(p.get("free-of-charge"))
                        || (account != null && account.paid.contains(product.getKey()));
            }
        }
        if (!allowed) {
            return error(account == null ? 401 : 402, "not purchased");
        }
        byte[] zip = mServer.zipFolder("books/" + itemId);
        return zip != null ? StubServer.bytes(zip, "application/zip") : error(404, "no book file");
    }

    /** An event whose data names "token-points" and "token-amount" hands out a token for them. */
    private Reply submitEvent(String eventId) {
        Map<String, Object> event = getEntity("events", eventId);
        if (event == null) {
            return error(404, "no such event");
        }
        if (event.get("token-points") == null) {
            return json(map());
        }
        String token = "T-" + java.util.UUID.randomUUID();
        mTokens.put(token, map("points_id", event.get("token-points"), "amount", event.get("token-amount")));
        return json(map("token", token, "total_amount", event.get("token-amount")));
    }

    // ------------------------------------------------------------------------------------------
    // Article

    /** Form posts to /article/&lt;command&gt; with article_id (and offset for a resumed download). */
    Reply serveArticle(Call call) throws IOException {
        String article = call.param("article_id");
        if (article == null || !mServer.file("articles/" + article).isDirectory()) {
            return error(404, "no such article");
        }
        switch (call.path) {
            case "article": {
                byte[] zip = mServer.zipFolder("articles/" + article);
                int offset = (int) Math.min(zip.length, Math.max(0, call.number("offset", 0)));
                return StubServer.bytes(Arrays.copyOfRange(zip, offset, zip.length), "application/zip");
            }
            case "like":
                mLikes.merge(article, 1, Integer::sum);
                return json(map("likes", mLikes.get(article)));
            case "status":
                return json(map("article_id", article, "likes", mLikes.getOrDefault(article, 0)));
            case "recommend": {
                List<Object> others = new ArrayList<>();
                String[] names = mServer.file("articles").list();
                Arrays.sort(names);
                for (String name : names) {
                    if (!name.equals(article)) {
                        others.add(map("article_id", name));
                    }
                }
                return json(others);
            }
            default:
                return null;
        }
    }
}
