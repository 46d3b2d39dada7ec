/*
 * Fetches one page of a remote playlist over HTTP and reduces it to a compact song list.
 * getPlaylistSongs builds a fixed query around the caller's RN, PN and playlist id and runs the
 * request as a task on a shared thread pool. It then holds the caller for a fixed delay before
 * waiting on the result. Inside the task the reply is rejected when the HTTP status fails, the
 * body is empty or the JSON carries an error pair; otherwise processResponse maps each musiclist
 * entry to four fields under "songs". The HTTP client, JSON parser and executor are static and
 * shared by all calls.
 */
package com.seltanix.rongle.modules;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CoolMix {

    private static final String BASE_URL = "http://nplserver.kuwo.cn/pl.svc";
    /**
     * One client serves every call, so connections are pooled across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    /**
     * Cached pool: a new thread is created only when none is idle, so concurrent calls each get a
     * worker.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Kuwo
     * @param playlistId 歌单id
     * @return JsonObject{
     *     "songs":[
     *         "albumid","FARTIST","name","musicattachinfoid"
     *     ]
     * }
     */
    public static JsonObject getPlaylistSongs(int RN, int PN, Object playlistId) throws Exception {
        // RN is sent as rn and PN as pn; the id goes through String.valueOf, so a null id is sent
        // as the text null.
        Callable<JsonObject> task = () -> {
            Map<String, String> params = new HashMap<>();
            params.put("op", "getlistinfo");
            params.put("pid", String.valueOf(playlistId));
            params.put("pn", String.valueOf(PN));
            params.put("rn", String.valueOf(RN));
            params.put("encode", "utf8");
            params.put("keyset", "pl2012");
            params.put("identity", "kuwo");
            params.put("pcmp4", "1");
            params.put("vipver", "MUSIC_9.0.5.0_W1");
            params.put("newver", "1");
            params.put("_", "16231270");

            // 构建URL
            String url = buildUrlWithParameters(BASE_URL, params);

            // 创建请求
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)")
                    .build();

            // 发送请求并获取响应
            try (Response response = client.newCall(request).execute()) {
                // A failed status throws inside the task; the caller receives it wrapped in
                // ExecutionException from future.get().
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                // 解析响应内容
                String responseBody = response.body().string();
                // 检查响应是否为空
                if (responseBody == null || responseBody.isEmpty()) {
                    throw new IOException("Empty response from server");
                }
                JsonObject responseObject = gson.fromJson(responseBody, JsonObject.class);
                if (responseObject == null) {
                    throw new IOException("Failed to parse JSON response");
                }
                // Any body with both a message and a code field is treated as an error whatever
                // the code value, so such a page is never parsed.
                if (responseObject.has("message") && responseObject.has("code")) {
                    String apiMessage = responseObject.get("message").getAsString();
                    int apiCode = responseObject.get("code").getAsInt();
                    throw new IOException("API Error: " + apiMessage + " (Code: " + apiCode + ")");
                }

                return processResponse(responseObject, playlistId);
            }
        };

        // 提交请求任务
        Future<JsonObject> future = executor.submit(task);

        try {
            // The delay starts after submit, so the request runs meanwhile and each call takes at
            // least 700 ms; a 300 ms response still returns at about 700 ms.
            Thread.sleep(700); // 700毫秒延迟
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to IOException so callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Thread was interrupted", e);
        }

        // 返回JSON内容
        return future.get();
    }

    /**
     * Builds {"songs":[...]} from response.musiclist; a missing musiclist fails the whole page,
     * while a bad entry only drops that entry.
     */
    private static JsonObject processResponse(JsonObject response, Object playlistId) throws IOException {
        // 创建一个新的JsonObject来存放处理后的数据
        JsonObject processedResponse = new JsonObject();

        if (!response.has("musiclist")) {
            // 如果响应中没有musiclist字段，记录日志并返回错误
            System.out.println("Response does not contain 'musiclist': " + response);
            throw new IOException("Invalid response format: missing 'musiclist' field");
        }

        // 获取原始的musiclist数组
        com.google.gson.JsonArray musicListArray = response.getAsJsonArray("musiclist");
        if (musicListArray == null) {
            throw new IOException("Invalid response format: 'musiclist' is not an array");
        }

        // 创建一个新的数组来存放处理后的歌曲列表
        com.google.gson.JsonArray processedSongs = new com.google.gson.JsonArray();

        // 遍历原始的musiclist数组中的每个JsonObject
        for (int i = 0; i < musicListArray.size(); i++) {
            // Per-entry guard: if entry 1 of 3 is not an object or a field can't be read as a
            // string, it is logged and skipped, and songs holds 2 entries.
            try {
                JsonObject songData = musicListArray.get(i).getAsJsonObject();

                // 检查是否有 data 对象，如果有，则使用 data 中的数据
                if (songData.has("data")) {
                    // When a data object is present it replaces the entry, so fields beside data
                    // are not read.
                    songData = songData.getAsJsonObject("data");
                }

                // 创建一个新的JsonObject来存储处理后的歌曲信息
                JsonObject songInfo = new JsonObject();

                // 添加 albumid，使用播放列表ID
                if (playlistId instanceof Number) {
                    // albumid comes from the playlist id, not the song, so every song on the page
                    // gets the same value; intValue truncates, e.g. 12.7 becomes 12.
                    songInfo.addProperty("albumid", ((Number) playlistId).intValue());
                } else {
                    // A null id throws here, and the guard then drops every entry, leaving songs
                    // empty.
                    songInfo.addProperty("albumid", playlistId.toString());
                }

                // 添加 FARTIST (艺术家)
                if (songData.has("FARTIST")) {
                    // Artist falls back from FARTIST to artist to an empty string, so the key is
                    // always present.
                    songInfo.addProperty("FARTIST", songData.get("FARTIST").getAsString());
                } else if (songData.has("artist")) {
                    songInfo.addProperty("FARTIST", songData.get("artist").getAsString());
                } else {
                    songInfo.addProperty("FARTIST", "");
                }

                // 添加 name (歌曲名)
                if (songData.has("name")) {
                    songInfo.addProperty("name", songData.get("name").getAsString());
                } else {
                    songInfo.addProperty("name", "");
                }

                // 添加 musicattachinfoid (没有时使用 songData 中的 id)
                if (songData.has("musicattachinfoid")) {
                    // Same fallback chain: musicattachinfoid, then id, then an empty string.
                    songInfo.addProperty("musicattachinfoid", songData.get("musicattachinfoid").getAsString());
                } else if (songData.has("id")) {
                    songInfo.addProperty("musicattachinfoid", songData.get("id").getAsString());
                } else {
                    songInfo.addProperty("musicattachinfoid", "");
                }

                // 将处理后的歌曲信息添加到处理后的歌曲列表数组中
                processedSongs.add(songInfo);
            } catch (Exception e) {
                // 记录带有索引的错误信息
                System.out.println("Error processing song at index " + i + ": " + e.getMessage());
                // 继续处理下一首歌曲，而不是抛出异常
                e.printStackTrace();
            }
        }

        // 将处理后的歌曲列表数组添加到新的响应对象中
        processedResponse.add("songs", processedSongs);

        // 返回新的响应对象
        return processedResponse;
    }

    /**
     * Joins pairs as key=value& in HashMap iteration order, not insertion order, then drops the
     * trailing &. Example: {a=1, b=2} gives base?a=1&b=2, and an empty map gives base? with
     * nothing after it.
     */
    private static String buildUrlWithParameters(String baseUrl, Map<String, String> parameters) {
        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        urlBuilder.append("?");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            urlBuilder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        // 移除最后一个多余的'&'
        if (parameters.size() > 0) {
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        return urlBuilder.toString();
    }

}
