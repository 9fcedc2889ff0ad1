// Stand-in for the YouTube Data API v3 (channels, playlists, playlistItems, videos, search).
package stubserver;

import static stubserver.StubServer.dict;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Stands in for the YouTube Data API v3, which can't be reached here: answers GET
 * /youtube/&lt;channels|playlists|playlistItems|videos|search&gt; from youtube.json (resources in the
 * API's own shape), filtered by the parameters the app sends (id, forUsername, categoryId,
 * channelId, playlistId, q, type) and paged by maxResults and pageToken (the index to go on from); thumbnail
 * URLs point at this server's images.
 */
final class YouTubeService {
    private final Map<String, Object> mData;

    YouTubeService(StubServer server) {
        mData = server.readData("youtube.json");
    }

    Reply serveYouTube(Call call) {
        if (!call.method.equals("GET")) {
            return null;
        }
        List<Object> found = new ArrayList<>();
        if (call.path.equals("search")) {
            String type = call.param("type");
            String keyword = call.param("q") != null ? call.param("q").toLowerCase() : "";
            for (String kind : Arrays.asList("channel", "playlist", "video")) {
                if (type != null && !type.equals(kind)) {
                    continue;
                }
                for (Object resource : list(mData.get(kind + "s"))) {
                    Map<String, Object> snippet = dict(dict(resource).get("snippet"));
                    if (matches(call, resource) && String.valueOf(snippet.get("title")).toLowerCase().contains(keyword)) {
                        found.add(map("kind", "youtube#searchResult", "id", map("kind", "youtube#" + kind,
                                kind + "Id", dict(resource).get("id")), "snippet", snippet));
                    }
                }
            }
        } else if (mData.containsKey(call.path)) {
            for (Object resource : list(mData.get(call.path))) {
                if (matches(call, resource)) {
                    found.add(resource);
                }
            }
        } else {
            return null;
        }
        int start = (int) call.number("pageToken", 0);
        int count = (int) call.number("maxResults", 5);
        int end = Math.min(found.size(), start + count);
        Map<String, Object> page = map("kind", "youtube#listResponse",
                "items", start < end ? new ArrayList<>(found.subList(start, end)) : new ArrayList<>(),
                "pageInfo", map("totalResults", found.size(), "resultsPerPage", count));
        if (end < found.size()) {
            page.put("nextPageToken", String.valueOf(end));
        }
        // Thumbnails name this server's own images as "{server}/…", made absolute as they are served.
        Reply reply = json(page);
        return StubServer.bytes(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8).replace("{server}", "http://" + call.header("Host"))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8), reply.type);
    }

    /** Whether the resource fits the id, forUsername, categoryId, channelId and playlistId asked for. */
    private static boolean matches(Call call, Object resource) {
        Map<String, Object> r = dict(resource);
        Map<String, Object> snippet = dict(r.get("snippet"));
        String ids = call.param("id");
        if (ids != null && !Arrays.asList(ids.split(",")).contains(String.valueOf(r.get("id")))) {
            return false;
        }
        String[][] keys = { { "forUsername", "customUrl" }, { "categoryId", "categoryId" },
                { "channelId", "channelId" }, { "playlistId", "playlistId" } };
        for (String[] key : keys) {
            String wanted = call.param(key[0]);
            if (wanted != null && !wanted.equals(snippet.get(key[1]))) {
                return false;
            }
        }
        return true;
    }
}
