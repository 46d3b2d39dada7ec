/*
 * The stand-in server's store (see StandInServer): the songs, public playlists, listeners, the
 * announcement and the release seeded from catalogue.json, and all that the app writes (accounts,
 * tokens, devices, playlists, favourites, history, shares, energy), kept in memory for the JVM's life.
 */
package standin;

import com.google.gson.JsonElement;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import standin.StandInServer.ApiError;

/**
 * Lookups scan the in-memory lists in order: find, song and list give null for an unknown id,
 * while user and playlist throw ApiError 404, and auth throws 401 unless one of the user's devices
 * holds the token. The single counter seq numbers both new playlists and energy entries. Reading
 * rights go through allowed, which checks one privacy row (1 anyone, 2 viewers who follow the
 * owner, 3 viewers the owner follows, any other value the owner alone), and visible, which applies
 * row 5 to a sponsor playlist and otherwise admits status 1 to all and status 2 to mutual
 * followers. Level is 1 + energy / 100, capped at 10, so 250 energy gives level 3; streak counts
 * punched days back from today, or from yesterday when today has no punch.
 */
final class Store {
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Song { String id, name, artist, lyric; }
    static final class PubList { String id, name, tag; long listencnt; List<String> songs = new ArrayList<>(); }
    static final class Device { String id, manufacturer, model, aid, dfp, token, first_seen, last_seen; }
    static final class Played { String songId, songName, artist, route, cover; int count; long last; }
    static final class Entry { String song_id, name, artist, img, route; }
    static final class Announcement { long id; int level; String app_id, title, message, create_time; }
    static final class Share { String share_code, user_id, type, create_time, expire_time; JsonElement shared_data; }
    static final class Playlist {
        long id;
        String playlist_id, owner, name, description = "", source = "Rongle", create_time;
        int status = 1;
        List<Entry> songs = new ArrayList<>();
    }
    static final class User {
        String id, email, nickname, password, invite_code, invited_by, register_time;
        String avatar_url = "", background_url = "", gender = "0", introduction = "";
        int total_energy;
        long listen_seconds;
        double amount;
        /** The privacy rows of the app's settings, in its order: 0 only me, 1 everyone, 2 fans, 3 those followed. */
        int[] privacy = {1, 1, 1, 1, 1, 1, 1, 1, 1};
        Set<String> follows = new LinkedHashSet<>(), punch_days = new LinkedHashSet<>();
        Set<Long> read = new HashSet<>();
        List<Device> devices = new ArrayList<>();
        List<Played> played = new ArrayList<>();
        List<Map<String, Object>> search = new ArrayList<>(), faves = new ArrayList<>(), energy = new ArrayList<>();
    }

    List<Song> songs;
    List<PubList> lists;
    List<User> users = new ArrayList<>();
    List<Announcement> announcements = new ArrayList<>();
    List<Map<String, String>> releases = new ArrayList<>();
    final List<Playlist> playlists = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();
    /** Per e-mail: the code last sent and when. */
    final Map<String, String[]> codes = new HashMap<>();
    /** Uploaded and generated files served under their path. */
    final Map<String, StandInServer.Body> files = new HashMap<>();
    long seq = 1000;

    static Store load() {
        Store s = StandInServer.GSON.fromJson(new InputStreamReader(Store.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8), Store.class);
        for (User u : s.users) s.favourites(u);
        return s;
    }

    User find(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    User user(String id) {
        User u = find(id);
        if (u == null) throw new ApiError(404, "用户不存在");
        return u;
    }

    /** The user whose signed-in device holds this token. */
    User auth(String id, String token) {
        User u = find(id);
        if (u == null || token == null || u.devices.stream().noneMatch(d -> token.equals(d.token))) {
            throw new ApiError(401, "登录信息无效，请重新登录");
        }
        return u;
    }

    /** Who is looking: the user himself when a token comes along (it must hold), else the viewer the app names. */
    String viewer(String id, String token, String viewerId) {
        return token != null && !token.isEmpty() ? auth(id, token).id : viewerId;
    }

    boolean allowed(User owner, int row, String viewer) {
        if (owner.id.equals(viewer)) return true;
        User v = viewer == null ? null : find(viewer);
        return switch (owner.privacy[row]) {
            case 1 -> true;
            case 2 -> v != null && v.follows.contains(owner.id);
            case 3 -> v != null && owner.follows.contains(v.id);
            default -> false;
        };
    }

    User register(String email) {
        User u = new User();
        u.id = String.valueOf(10001 + users.size());
        u.email = email;
        u.nickname = "用户" + u.id;
        u.register_time = now(0);
        users.add(u);
        favourites(u);
        return u;
    }

    /** Each user's liked songs live in the playlist "sponsor" + id, named 我的喜欢. */
    Playlist favourites(User u) {
        for (Playlist p : playlists) if (p.playlist_id.equals("sponsor" + u.id)) return p;
        Playlist p = newPlaylist(u, "我的喜欢");
        p.playlist_id = "sponsor" + u.id;
        return p;
    }

    Playlist newPlaylist(User u, String name) {
        Playlist p = new Playlist();
        p.id = ++seq;
        p.playlist_id = String.valueOf(p.id);
        p.owner = u.id;
        p.name = name;
        p.create_time = now(0);
        playlists.add(p);
        return p;
    }

    Playlist playlist(String playlistId) {
        for (Playlist p : playlists) if (p.playlist_id.equals(playlistId)) return p;
        throw new ApiError(404, "歌单不存在");
    }

    boolean visible(Playlist p, String viewer) {
        if (p.owner.equals(viewer)) return true;
        if (p.playlist_id.startsWith("sponsor")) return allowed(find(p.owner), 5, viewer);
        User owner = find(p.owner), v = viewer == null ? null : find(viewer);
        return p.status == 1 || p.status == 2 && v != null && owner.follows.contains(v.id) && v.follows.contains(owner.id);
    }

    Song song(String id) {
        for (Song s : songs) if (s.id.equals(id)) return s;
        return null;
    }

    PubList list(String id) {
        for (PubList l : lists) if (l.id.equals(id)) return l;
        return null;
    }

    int plays(String songId) {
        int n = 0;
        for (User u : users) for (Played p : u.played) if (p.songId.equals(songId)) n += p.count;
        return n;
    }

    void energy(User u, String source, int value, User other, Integer otherValue, String inviteCode, String notes) {
        u.total_energy += value;
        String now = now(0);
        u.energy.add(StandInServer.m("source", source, "source_id", ++seq, "user_id", u.id,
                "other_user_id", other == null ? null : Long.valueOf(other.id), "event_date", now.substring(0, 10),
                "event_time", now.substring(11), "energy_value", value, "other_energy_value", otherValue,
                "invite_code", inviteCode, "notes", notes, "create_time", now));
    }

    int streak(User u) {
        long day = 86_400_000L, t = System.currentTimeMillis();
        if (!u.punch_days.contains(day(t))) t -= day;
        int n = 0;
        while (u.punch_days.contains(day(t - n * day))) n++;
        return n;
    }

    static int level(User u) { return Math.min(10, 1 + u.total_energy / 100); }

    static String cover(String songId) { return StandInServer.BASE + "v1/pic?id=" + songId + "&server=1&route=cloud"; }

    static String now(long plusMillis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + plusMillis)); }

    static String day(long millis) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis)); }

    static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String token(int length, String alphabet) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static boolean same(String a, String b) { return Objects.toString(a, "").equalsIgnoreCase(Objects.toString(b, "")); }
}
