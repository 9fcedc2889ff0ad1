// Stand-in for the web pages of the payment, adult verification, sign-in and coupon services.
package stubserver;

import static stubserver.StubServer.dict;
import static stubserver.StubServer.error;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import stubserver.CloudService.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Stands in for the services whose pages the app shows in its web views, serving the pages of
 * stubs/server-data/web (${name} in a page is filled in here, HTML-escaped):
 * <ul>
 * <li>/web/payments/index.php?product_id=… (Store/Payment/URL, sent with the app's Session-Key):
 * the card payment form; its Pay (/web/payments/pay?order=…) charges the card and answers the app
 * through its bridge: {status_code:"402"} unless the product was set paid;</li>
 * <li>/adult/adult (Adult/BaseURL): the identity form; its Verify answers {status_code:"403"}, as
 * no identity can be checked here;</li>
 * <li>/web/signin.html?redirect_uri=…&amp;state=…: a third-party sign-in; it knows no accounts, so
 * it sends the browser back to redirect_uri with error=access_denied;</li>
 * <li>/web/coupon.html (Store/Coupon/URL): the coupon form; /web/coupon?code=… tells whether the
 * code is a coupon of payment.json;</li>
 * <li>any other file of web/ as it is.</li>
 * </ul>
 * A bridge answer is result.html: it queues the URL-encoded JSON for WebViewBridge.__fetch__() and
 * goes to wvb://sendResult, which the app's web view hands to its bridge.
 */
final class WebPages {
    private final StubServer mServer;
    /** Card payments begun on the form: order → {account, product id}. */
    private final Map<String, Object[]> mOrders = StubServer.concurrentMap();

    WebPages(StubServer server) {
        mServer = server;
    }

    Reply serve(String prefix, Call call) throws IOException {
        String path = prefix + "/" + call.path;
        switch (path) {
            case "web/payments/index.php": {
                String productId = call.query.get("product_id");
                Map<String, Object> product = productId != null ? mServer.mStore.getEntity("products", productId) : null;
                Account account = mServer.mCloud.getAccountForCall(call);
                if (product == null || account == null) {
                    return answer(mServer.mPayment.payByCard(account, productId));
                }
                String order = UUID.randomUUID().toString();
                mOrders.put(order, new Object[] {account, productId});
                return page("payment.html", "title", product.get("title"), "price", product.get("price"), "order", order);
            }
            case "web/payments/pay": {
                Object[] order = mOrders.remove(String.valueOf(call.param("order")));
                return order != null ? answer(mServer.mPayment.payByCard((Account) order[0], (String) order[1]))
                        : error(404, "no such order");
            }
            case "adult/adult":
                return page("adult.html");
            case "adult/verify":
                return answer(StubServer.map("status_code", "403"));
            case "web/signin.html":
                return page("signin.html", "redirect_uri", call.param("redirect_uri"), "state", call.param("state"));
            case "web/signin": {
                String back = call.param("redirect_uri");
                if (back == null || back.isEmpty()) {
                    return error(400, "invalid_request");
                }
                Reply reply = new Reply(302, "text/plain", new byte[0]);
                reply.headers.put("Location", back + (back.contains("?") ? "&" : "?") + "error=access_denied&state="
                        + URLEncoder.encode(String.valueOf(call.param("state")), "UTF-8"));
                return reply;
            }
            case "web/coupon": {
                String code = String.valueOf(call.param("code")).trim().toUpperCase();
                Map<String, Object> coupon = dict(dict(mServer.readData("payment.json").get("coupons")).get(code));
                return page("coupon.html", "message", coupon.isEmpty() ? "There is no coupon " + code + "."
                        : code + " is a coupon for " + coupon.get("title") + ". Register it in the app's Coupons.");
            }
            case "web/coupon.html":
                return page("coupon.html", "message", "");
            default:
                File file = mServer.file(path);
                if (!prefix.equals("web") || !file.isFile() || path.contains("..")) {
                    return null;
                }
                return StubServer.bytes(Files.readAllBytes(file.toPath()), URLConnection.guessContentTypeFromName(file.getName()));
        }
    }

    /** result.html with the result for the app's bridge. */
    private Reply answer(Map<String, Object> result) throws IOException {
        String data = URLEncoder.encode(StubServer.JSON.writeValueAsString(result), "UTF-8");
        return page("result.html", "result", data, "status", result.get("status_code"));
    }

    /** A page of web/ with its ${name}s filled in. */
    private Reply page(String name, Object... values) throws IOException {
        String page = new String(Files.readAllBytes(mServer.file("web/" + name).toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < values.length; i += 2) {
            String value = values[i + 1] == null ? "" : String.valueOf(values[i + 1]);
            page = page.replace("${" + values[i] + "}", value.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));
        }
        return StubServer.bytes(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
