/*
 * Stand-in for the music side of the app's server on links.example and for the outside music hosts
 * (see StandInServer): home sections, keyword search, song data (url, cover, lyric), recommendations,
 * the kuwo playlist hosts (nplserver, mobilebasedata, mobilist) and cover host (img3.kwcdn), kugou
 * keyword suggestions, and a plain MyMemory stand-in. Everything is worked out from the Store's
 * catalogue; audio is generated WAV (it plays under Robolectric with no decoder) and covers are
 * generated PNGs, one colour per song.
 */
package standin;

import static standin.StandInServer.m;
import static standin.StandInServer.ok;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import standin.StandInServer.ApiError;
import standin.StandInServer.Body;
import standin.StandInServer.Req;
import standin.Store.PubList;
import standin.Store.Song;

final class Catalogue {
    private static final String L = "links.example/", KUWO_COVER = "http://img3.kwcdn.kuwo.cn/star/albumcover/";
    /** The qualities the app offers, lowest first; each plays at a higher sample rate, so sizes differ. */
    private static final List<String> QUALITIES = List.of("standard", "128kmp3", "exhigh", "192kmp3", "320kmp3", "lossless", "2000kflac", "hires", "sky", "jyeffect", "jymaster");
    private final Store st;
    private final Map<String, byte[]> audio = new HashMap<>();

    Catalogue(Store st) { this.st = st; }

    void addTo(Map<String, StandInServer.Route> routes) {
        routes.put(L + "v0/listmaster", this::listmaster);
        routes.put(L + "openapi/c", this::listSongs);
        routes.put(L + "v1/search", r -> m("abslist", search(r.get("keyword", ""), r.num("music_page", 0), r.num("limit", 30), Store::cover), "TOTAL", matches(r.get("keyword", "")).size()));
        routes.put(L + "openapi/search", r -> m("abslist", search(r.get("all", ""), r.num("pn", 0), r.num("rn", 30), id -> "120/" + id + ".jpg"), "TOTAL", matches(r.get("all", "")).size()));
        routes.put(L + "v1/nmobi", this::nmobi);
        routes.put(L + "v1/rec_logic", this::recommend);
        routes.put(L + "v1/play", this::play);
        routes.put(L + "v1/pic", r -> cover(song(r.get("id")).id, 300));
        routes.put(L + "trs8bu/merged.jpg", r -> cover("official contact", 240));
        routes.put(L + "html/level.html", r -> new Body("text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body><h1>等级说明</h1>"
                + "<p>每累计 100 能量升一级，最高 10 级。每日打卡得 10 能量，连续 3 天起每次 15；邀请好友双方各得 50。</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        routes.put("nplserver.kuwo.cn/pl.svc", this::kuwoPlaylist);
        routes.put("mobilebasedata.kuwo.cn/basedata.s", this::kuwoInfo);
        routes.put("mobilist.kuwo.cn/list.s", this::kuwoList);
        routes.put("img3.kwcdn.kuwo.cn/*", this::kuwoCover);
        routes.put("msearchcdn.kugou.com/new/app/i/search.php", this::suggest);
        routes.put("api.mymemory.translated.net/get", this::translate);
    }

    private Song song(String id) {
        Song s = st.song(id);
        if (s == null) throw new ApiError(404, "歌曲不存在", 404);
        return s;
    }

    private PubList list(String id) {
        PubList l = st.list(id);
        if (l == null) throw new ApiError(404, "歌单不存在");
        return l;
    }

    private static String listCover(PubList l) { return l.songs.isEmpty() ? "" : KUWO_COVER + "500/" + l.songs.get(0) + ".jpg"; }

    /** Home sections: type 1 all lists, 2 the lists tagged id, 3 the most listened first; count of them from start, wrapping round. */
    private Object listmaster(Req r) {
        String type = r.get("type", "1");
        List<PubList> pool = new ArrayList<>(st.lists);
        if (type.equals("2")) pool.removeIf(l -> !r.get("id", "").equals(l.tag));
        if (type.equals("3")) pool.sort(Comparator.comparingLong(l -> -l.listencnt));
        List<Object> data = new ArrayList<>();
        int start = Math.max(1, r.num("start", 1));
        for (int i = 0; i < Math.min(r.num("count", 20), pool.size()); i++) {
            PubList l = pool.get((start - 1 + i) % pool.size());
            data.add(m("id", l.id, "name", l.name, "img", listCover(l), "listencnt", String.valueOf(l.listencnt)));
        }
        return m("data", data);
    }

    private Object listSongs(Req r) {
        List<Object> out = new ArrayList<>();
        for (String id : list(r.get("id", "")).songs) {
            Song s = st.song(id);
            out.add(m("albumid", s.id, "songname", s.name, "artist", s.artist, "img", KUWO_COVER + "500/" + s.id + ".jpg"));
        }
        return out;
    }

    /** Songs whose name or artist hold every word of the keyword, ignoring case. */
    private List<Song> matches(String keyword) {
        String[] words = keyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Song> out = new ArrayList<>();
        if (keyword.isBlank()) return out;
        for (Song s : st.songs) {
            String text = (s.name + " " + s.artist).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) out.add(s);
        }
        return out;
    }

    private List<Object> search(String keyword, int page, int limit, Function<String, String> cover) {
        List<Song> found = matches(keyword);
        List<Object> out = new ArrayList<>();
        limit = Math.max(1, limit);
        for (Song s : found.subList(Math.min(found.size(), Math.max(0, page) * limit), Math.min(found.size(), (Math.max(0, page) + 1) * limit))) {
            out.add(m("DC_TARGETID", s.id, "NAME", s.name, "ARTIST", s.artist, "web_albumpic_short", cover.apply(s.id)));
        }
        return out;
    }

    /** op 0 the play url, 1 the cover, 2 the lyric of the song ids names, at quality level. */
    private Object nmobi(Req r) {
        Song s = st.song(r.get("ids", "").split(",")[0].trim());
        if (s == null) throw new ApiError(404, "歌曲不存在");
        int op = r.num("op", 0);
        if (op == 2) return ok(m("lyric", s.lyric));
        String level = r.get("level", "standard");
        if (!QUALITIES.contains(level)) throw new ApiError(404, "该音质不可用");
        String url = StandInServer.BASE + "v1/play?id=" + s.id + "&quality=" + level + "&server=" + r.get("server", "cloud");
        return ok(m("name", s.name, "ar_name", s.artist, "pic", Store.cover(s.id), "url", op == 0 ? url : null));
    }

    /** Songs for after this one: the same artist first, then the most played by all users. */
    private Object recommend(Req r) {
        Song seed = song(r.get("id"));
        List<Song> others = new ArrayList<>(st.songs);
        others.remove(seed);
        others.sort(Comparator.comparingInt((Song s) -> s.artist.equals(seed.artist) ? 0 : 1).thenComparingInt(s -> -st.plays(s.id)).thenComparing(s -> s.id));
        List<Object> out = new ArrayList<>();
        for (Song s : others.subList(0, Math.min(r.num("limit", 10), others.size()))) out.add(m("id", s.id, "name", s.name, "artist", s.artist));
        return ok(out);
    }

    /** A 3 s tone, its pitch set by the song, its sample rate by the quality. */
    private Object play(Req r) {
        Song s = song(r.get("id"));
        int q = QUALITIES.indexOf(r.get("quality", "standard"));
        if (q < 0) throw new ApiError(404, "该音质不可用", 404);
        byte[] wav = audio.computeIfAbsent(s.id + "/" + q, k -> {
            int rate = 8000 + 2000 * q, n = rate * 3;
            double pitch = 220 * Math.pow(2, st.songs.indexOf(s) / 12.0);
            ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
            for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * pitch * i / rate)));
            return b.array();
        });
        return new Body("audio/wav", wav);
    }

    /**
     * A square PNG in a colour taken from the key, with a white disc in the middle. The hue is spread from
     * the key's hash, so neighbouring ids look apart; the colour is vivid, as covers are, so that a picked
     * accent colour (Palette's vibrant swatch) exists.
     */
    static Body cover(String key, int size) throws IOException {
        int rgb = java.awt.Color.HSBtoRGB((key.hashCode() * 0x9E3779B1 >>> 8) / 16777216f, 0.7f, 0.85f);
        int red = rgb >> 16 & 255, green = rgb >> 8 & 255, blue = rgb & 255;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean disc = (x - size / 2) * (x - size / 2) + (y - size / 2) * (y - size / 2) < size * size / 16;
                raw.write(disc ? 255 : red);
                raw.write(disc ? 255 : green);
                raw.write(disc ? 255 : blue);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) { raw.writeTo(z); }
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Body("image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- outside hosts ----

    private List<Song> page(PubList l, int pn, int rn) {
        List<Song> out = new ArrayList<>();
        rn = Math.max(1, rn);
        for (String id : l.songs.subList(Math.min(l.songs.size(), Math.max(0, pn) * rn), Math.min(l.songs.size(), (Math.max(0, pn) + 1) * rn))) out.add(st.song(id));
        return out;
    }

    /** nplserver.kuwo.cn/pl.svc?op=getlistinfo: one page of a playlist's songs; each fetch counts as a listen. */
    private Object kuwoPlaylist(Req r) {
        PubList l = st.list(r.get("pid", ""));
        if (!"getlistinfo".equals(r.get("op")) || l == null) return m("message", "playlist not found", "code", 404);
        l.listencnt++;
        List<Object> songs = new ArrayList<>();
        for (Song s : page(l, r.num("pn", 0), r.num("rn", 100))) songs.add(m("id", s.id, "musicattachinfoid", s.id, "name", s.name, "artist", s.artist, "FARTIST", s.artist));
        return m("id", l.id, "title", l.name, "total", l.songs.size(), "pn", r.num("pn", 0), "rn", r.num("rn", 100), "musiclist", songs);
    }

    /** mobilebasedata.kuwo.cn/basedata.s?type=get_songlist_info2: a playlist's title, picture and size. */
    private Object kuwoInfo(Req r) {
        PubList l = st.list(r.get("id", ""));
        if (!"get_songlist_info2".equals(r.get("type")) || l == null) return m("result", "fail", "msg", "playlist not found");
        return m("result", "ok", "sl_data", m("id", l.id, "title", l.name, "pic", listCover(l), "big_pic", listCover(l), "total", l.songs.size()));
    }

    /** mobilist.kuwo.cn/list.s?type=songlist: one page of a playlist's songs. */
    private Object kuwoList(Req r) {
        PubList l = st.list(r.get("id", ""));
        if (!"songlist".equals(r.get("type")) || l == null) return m("result", "fail", "msg", "playlist not found");
        List<Object> songs = new ArrayList<>();
        for (Song s : page(l, r.num("pn", 0), r.num("rn", 100))) songs.add(m("DC_TARGETID", s.id, "name", s.name, "artist", s.artist, "img", KUWO_COVER + "500/" + s.id + ".jpg"));
        return m("result", "ok", "data", m("total", l.songs.size(), "musiclist", songs));
    }

    /** img3.kwcdn.kuwo.cn/star/albumcover/<size>/<song id>.jpg: the song's cover at that size (at most 500). */
    private Object kuwoCover(Req r) throws IOException {
        Matcher p = Pattern.compile("star/albumcover/(\\d+)/(\\w+)\\.jpg").matcher(r.path);
        if (!p.matches()) throw new ApiError(404, "not found", 404);
        return cover(song(p.group(2)).id, Math.max(16, Math.min(500, Integer.parseInt(p.group(1)))));
    }

    /** msearchcdn.kugou.com suggestions: up to 10 song names and artists that contain the keyword. */
    private Object suggest(Req r) {
        String key = r.get("keyword", "").trim().toLowerCase(Locale.ROOT);
        Set<String> words = new LinkedHashSet<>();
        for (Song s : st.songs) {
            for (String w : List.of(s.name, s.artist)) if (!key.isEmpty() && w.toLowerCase(Locale.ROOT).contains(key) && words.size() < 10) words.add(w);
        }
        List<Object> data = new ArrayList<>();
        for (String w : words) data.add(m("keyword", w));
        return m("status", 1, "errcode", 0, "data", data);
    }

    /**
     * api.mymemory.translated.net/get: a plain stand-in. It cannot translate; it answers each line of
     * the text unchanged behind a marker naming the target language, e.g. "[en] 你好" for langpair zh|en.
     */
    private Object translate(Req r) {
        String q = r.get("q", "");
        String[] pair = r.get("langpair", "").split("\\|", -1);
        if (q.isEmpty() || pair.length != 2 || pair[0].isBlank() || pair[1].isBlank()) {
            return m("responseData", m("translatedText", "INVALID LANGUAGE PAIR"), "responseStatus", 403);
        }
        return m("responseData", m("translatedText", q.replaceAll("(?m)^(?=.)", "[" + pair[1] + "] "), "match", 1), "responseStatus", 200);
    }
}
