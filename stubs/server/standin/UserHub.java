/*
 * Stand-in for the account side of the app's server on links.example (see StandInServer): sign-in
 * (the e-mail code goes to the stand-in's log instead of a mail), profiles, devices, follows, privacy,
 * energy, invites, played history, search history, playlists, favourites, rankings, shares,
 * announcements and update checks, all worked out on the Store. Every userhub call checks user_id and
 * token; calls that look at someone else's data without a token see what that user's privacy allows.
 */
package standin;

import static standin.StandInServer.m;
import static standin.StandInServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToDoubleFunction;
import standin.StandInServer.ApiError;
import standin.StandInServer.Body;
import standin.StandInServer.Req;
import standin.Store.Device;
import standin.Store.Entry;
import standin.Store.Played;
import standin.Store.Playlist;
import standin.Store.Share;
import standin.Store.User;

/**
 * Registers one handler per links.example path in the route map that addTo receives, plus a "*"
 * fallback that serves an uploaded file from the Store or otherwise renders the path as a share
 * page. Most handlers that change data first resolve the caller through Store.auth from the
 * request's user id and token. The handlers then read or change the Store's in-memory users,
 * playlists, shares and releases. Each handler returns a map wrapped by ok or envelope, or a Body
 * for files, pages and packages, and reports rejected input by throwing ApiError with a status and
 * message.
 */
final class UserHub {
    private static final String L = "links.example/";
    private final Store st;

    UserHub(Store st) { this.st = st; }

    void addTo(Map<String, StandInServer.Route> routes) {
        routes.put(L + "utilnex/email", this::email);
        routes.put(L + "userhub/login", this::login);
        routes.put(L + "userhub/set_password", this::setPassword);
        routes.put(L + "userhub/get_user", this::getUser);
        routes.put(L + "userhub/update_info", this::updateInfo);
        routes.put(L + "userhub/punch_card", this::punchCard);
        routes.put(L + "userhub/follow_api", this::follow);
        routes.put(L + "userhub/update_private", this::privacy);
        routes.put(L + "domain/device_api", this::devices);
        routes.put(L + "userhub/heartbeat", r -> ok(m("today", Store.day(System.currentTimeMillis()), "user_id", auth(r).id)));
        routes.put(L + "userhub/update_duration", this::duration);
        routes.put(L + "userhub/energy_log", this::energyLog);
        routes.put(L + "userhub/invite", this::invite);
        routes.put(L + "userhub/search_history", this::searchHistory);
        routes.put(L + "userhub/played", this::played);
        routes.put(L + "userhub/playlistinfo", r -> ok(m("list", playlistsOf(r))));
        routes.put(L + "userhub/playlist_api", this::playlistApi);
        routes.put(L + "userhub/myfaves", this::myfaves);
        routes.put(L + "userhub/rank_data", this::rank);
        routes.put(L + "userhub/user_share_list", this::shareList);
        routes.put(L + "utilnex/share/sharelog", this::sharelog);
        routes.put(L + "utilnex/share/rendering", r -> page(r.get("p_id", "")));
        routes.put(L + "domain/announcement_api", this::announcement);
        routes.put(L + "utilnex/update_publish", this::updatePublish);
        routes.put(L + "utilnex/download", this::download);
        routes.put(L + "*", this::file);
    }

    private User auth(Req r) { return st.auth(r.get("user_id"), r.get("token")); }

    // ---- sign-in and account ----

    private Object email(Req r) {
        String email = r.get("email", "").trim().toLowerCase();
        if (!"send".equals(r.get("action"))) throw new ApiError(400, "无效的操作类型");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "邮箱格式不正确");
        String[] last = st.codes.get(email);
        long now = System.currentTimeMillis(), wait = last == null ? 0 : 60 - (now - Long.parseLong(last[1])) / 1000;
        if (wait > 0) throw new ApiError(429, "请 " + wait + " 秒后重试");
        String code = Store.token(6, "0123456789");
        st.codes.put(email, new String[] {code, String.valueOf(now)});
        StandInServer.log("mail " + email + " code " + code);
        return StandInServer.envelope(200, "验证码已发送", null);
    }

    private Object login(Req r) {
        String email = r.get("email", "").trim().toLowerCase(), code = r.get("code"), password = r.get("password");
        User u = st.users.stream().filter(x -> email.equals(x.email)).findFirst().orElse(null);
        if (code != null) {
            String[] sent = st.codes.get(email);
            if (sent == null || !sent[0].equals(code.trim()) || System.currentTimeMillis() - Long.parseLong(sent[1]) > 600_000) {
                throw new ApiError(403, "验证码错误或已过期");
            }
            st.codes.remove(email);
            if (u == null) u = st.register(email);
        } else if (u == null) {
            throw new ApiError(401, "该邮箱尚未注册");
        } else if (password == null || !Store.hash(password).equals(u.password)) {
            throw new ApiError(403, "邮箱或密码错误");
        }
        Device d = u.devices.stream().filter(x -> Objects.equals(x.aid, r.get("aid")) && Objects.equals(x.dfp, r.get("dfp"))).findFirst().orElse(null);
        if (d == null) {
            d = new Device();
            d.id = String.valueOf(++st.seq);
            d.aid = r.get("aid");
            d.dfp = r.get("dfp");
            d.first_seen = Store.now(0);
            u.devices.add(d);
        }
        d.manufacturer = r.get("m", "");
        d.model = r.get("md", "");
        d.last_seen = Store.now(0);
        d.token = Store.token(32, "0123456789abcdef");
        return StandInServer.envelope(200, "登录成功", m("id", u.id, "token", d.token, "timestamp", System.currentTimeMillis() / 1000));
    }

    private Object setPassword(Req r) {
        User u = auth(r);
        String op = r.get("op", ""), pass = r.get("new_password", "");
        if (op.equals("1") && u.password != null) throw new ApiError(400, "已设置过密码，请修改密码");
        if (op.equals("3") && !Store.hash(r.get("old_password", "")).equals(u.password)) throw new ApiError(403, "原密码错误");
        if (!op.equals("1") && !op.equals("3")) throw new ApiError(400, "无效的操作类型");
        if (!pass.equals(r.get("confirm_password"))) throw new ApiError(400, "两次输入的密码不一致");
        if (pass.length() < 6) throw new ApiError(400, "密码至少 6 位");
        u.password = Store.hash(pass);
        return ok(null);
    }

    private Object getUser(Req r) {
        User u = st.user(r.get("id"));
        String viewer = st.viewer(u.id, r.get("token"), r.get("viewer_user_id"));
        boolean self = u.id.equals(viewer) && r.get("token") != null;
        long fans = st.users.stream().filter(x -> x.follows.contains(u.id)).count();
        Map<String, Object> user = m("id", u.id, "nickname", u.nickname, "avatar_url", u.avatar_url,
                "background_url", u.background_url, "gender", st.allowed(u, 1, viewer) ? u.gender : "0",
                "introduction", st.allowed(u, 0, viewer) ? u.introduction : "", "streak_days", st.streak(u),
                "total_energy", u.total_energy, "register_time", u.register_time, "follow_count", u.follows.size(), "fans_count", fans,
                "punch_status", m("status", u.punch_days.contains(Store.day(System.currentTimeMillis())) ? 1 : 0));
        if (self) {
            user.putAll(m("account", u.id, "email", u.email, "invite_code", u.invite_code, "password", u.password == null ? "" : "set"));
        }
        return ok(m("user", user, "extra", m("level", Store.level(u), "listen_duration", u.listen_seconds / 60)));
    }

    private Object updateInfo(Req r) {
        User u = auth(r);
        switch (r.get("op", "")) {
            case "1", "2" -> {
                byte[] image = r.files.get("image");
                if (image == null || image.length == 0) throw new ApiError(400, "缺少图片");
                String type = r.get("op").equals("1") ? "avatar" : "background";
                String path = "userhub/media/" + u.id + "-" + type + "-" + (++st.seq) + ".png";
                st.files.put(path, new Body("image/png", image));
                if (type.equals("avatar")) u.avatar_url = path; else u.background_url = path;
                return ok(m("type", type, "path", path));
            }
            case "3" -> {
                String nickname = r.get("nickname", "").trim();
                if (nickname.isEmpty() || nickname.length() > 20) throw new ApiError(400, "昵称需为 1 到 20 个字");
                u.nickname = nickname;
            }
            case "4" -> {
                String intro = r.get("introduction", "").trim();
                if (intro.length() > 200) throw new ApiError(400, "简介最多 200 字");
                u.introduction = intro;
            }
            default -> throw new ApiError(400, "无效的操作类型");
        }
        return ok(null);
    }

    private Object punchCard(Req r) {
        User u = auth(r);
        String today = Store.day(System.currentTimeMillis());
        if (u.punch_days.contains(today)) throw new ApiError(400, "今天已经打过卡了");
        u.punch_days.add(today);
        int streak = st.streak(u), value = streak >= 3 ? 15 : 10;
        st.energy(u, "punch", value, null, null, null, streak >= 3 ? "连续打卡加成" : "每日打卡");
        return ok(m("energy_value", value, "streak_days", streak, "total_energy", u.total_energy));
    }

    /** relationship: 0 none, 1 the user follows the target, 2 the target follows the user, 3 both. */
    private Object follow(Req r) {
        User u = auth(r), target = st.user(r.get("target_user_id"));
        if (target == u) throw new ApiError(400, "不能关注自己");
        switch (r.get("op", "")) {
            case "0" -> { if (!u.follows.remove(target.id)) u.follows.add(target.id); }
            case "3" -> { }
            default -> throw new ApiError(400, "无效的操作类型");
        }
        return ok(m("relationship", (u.follows.contains(target.id) ? 1 : 0) + (target.follows.contains(u.id) ? 2 : 0)));
    }

    private static final String[] PRIVACY = {"allow_view_intro", "allow_view_gender", "allow_view_like_song_count",
        "allow_view_listen_song_count", "allow_view_play_record", "allow_view_like_music", "allow_view_fav_playlist",
        "allow_view_fans_list", "allow_view_follow_list"};

    private Object privacy(Req r) {
        User u = auth(r);
        int op = r.num("op", -2), level = r.num("private_op", -1);
        if (op == -1) {
            Map<String, Object> settings = m();
            for (int i = 0; i < PRIVACY.length; i++) settings.put(PRIVACY[i], m("value", u.privacy[i]));
            return ok(m("privacy_settings", settings));
        }
        if (op < 0 || op >= PRIVACY.length || level < 0 || level > 3) throw new ApiError(400, "无效的操作类型");
        u.privacy[op] = level;
        return ok(m(PRIVACY[op], m("value", level)));
    }

    /** op 4 lists the signed-in devices, op 1 signs one out, op 3 checks that this device holds the token. */
    private Object devices(Req r) {
        User u = st.auth(r.get("uid"), r.get("tk"));
        switch (r.get("op", "")) {
            case "4" -> {
                List<Object> list = new ArrayList<>();
                for (Device d : u.devices) list.add(m("id", d.id, "manufacturer", d.manufacturer, "model", d.model, "first_seen", d.first_seen, "last_seen", d.last_seen));
                return ok(m("devices", list));
            }
            case "1" -> {
                if (!u.devices.removeIf(d -> d.id.equals(r.get("did")))) throw new ApiError(404, "设备不存在");
                return ok(null);
            }
            case "3" -> {
                Device d = u.devices.stream().filter(x -> x.token.equals(r.get("tk"))).findFirst().orElseThrow();
                boolean verified = Objects.equals(d.aid, r.get("aid")) && Objects.equals(d.dfp, r.get("dfp"));
                if (verified) d.last_seen = Store.now(0);
                return ok(m("verified", verified));
            }
            default -> throw new ApiError(400, "无效的操作类型");
        }
    }

    /** The app sends {user_id, token, long: seconds} encrypted with its own codec (util.EnigmaMage) in op_1. */
    private Object duration(Req r) {
        JsonObject payload;
        try {
            payload = JsonParser.parseString(com.seltanix.rongle.util.EnigmaMage.INSTANCE.decrypt(r.get("op_1", ""))).getAsJsonObject();
        } catch (Exception e) {
            throw new ApiError(400, "参数错误");
        }
        User u = st.auth(payload.get("user_id").getAsString(), payload.get("token").getAsString());
        long seconds = payload.get("long").getAsLong();
        if (seconds <= 0) throw new ApiError(400, "参数错误");
        u.listen_seconds += seconds;
        return ok(m("listen_duration_minutes", u.listen_seconds / 60));
    }

    private Object energyLog(Req r) {
        User u = auth(r);
        List<Map<String, Object>> newest = new ArrayList<>(u.energy);
        java.util.Collections.reverse(newest);
        int page = Math.max(1, r.num("page", 1)), limit = Math.max(1, r.num("limit", 20));
        return ok(m("records", newest.subList(Math.min(newest.size(), (page - 1) * limit), Math.min(newest.size(), page * limit)),
                "total", newest.size(), "page", page, "limit", limit));
    }

    private static final int INVITE_REWARD = 50;

    private Object invite(Req r) {
        User u = auth(r);
        if (r.get("op", "").equals("0")) {
            while (u.invite_code == null) {
                String code = Store.token(8, Store.ALNUM);
                if (st.users.stream().noneMatch(x -> code.equals(x.invite_code))) u.invite_code = code;
            }
            return ok(m("invite_code", u.invite_code));
        }
        if (!r.get("op", "").equals("1")) throw new ApiError(400, "无效的操作类型");
        String code = r.get("invite_code", "").trim();
        if (!code.matches("[A-Za-z0-9]{8}")) throw new ApiError(400, "邀请码格式不正确（需8位大小写英数字）");
        User inviter = st.users.stream().filter(x -> code.equals(x.invite_code)).findFirst().orElseThrow(() -> new ApiError(400, "邀请码不存在"));
        if (inviter == u) throw new ApiError(400, "不能填写自己的邀请码");
        if (u.invited_by != null) throw new ApiError(400, "已绑定过邀请码");
        u.invited_by = inviter.id;
        st.energy(inviter, "invite", INVITE_REWARD, u, INVITE_REWARD, code, "邀请奖励");
        st.energy(u, "invite", INVITE_REWARD, inviter, INVITE_REWARD, code, "受邀奖励");
        Map<String, Object> out = StandInServer.envelope(200, "绑定成功", null);
        out.put("data", m("inviter_reward_energy", INVITE_REWARD, "invitee_reward_energy", INVITE_REWARD));
        return out;
    }

    private Object searchHistory(Req r) {
        User u = auth(r);
        switch (r.get("op", "")) {
            case "0" -> { }
            case "1" -> {
                String keyword = r.get("keyword", "").trim();
                if (keyword.isEmpty()) throw new ApiError(400, "关键词为空");
                u.search.removeIf(x -> keyword.equals(x.get("keyword")));
                u.search.add(m("keyword", keyword, "create_time", Store.now(0)));
                if (u.search.size() > 30) u.search.remove(0);
            }
            case "2" -> u.search.clear();
            default -> throw new ApiError(400, "无效的操作类型");
        }
        return ok(m("list", u.search));
    }

    // ---- played history: GET lists (type 0 latest, 1 most played, 2 earliest, 3 by name), POST op 0 adds plays, op 3 removes; both take batch_data [{songId, route, name, artist}] ----

    private Object played(Req r) {
        if (r.method.equals("GET")) {
            User owner = st.user(r.get("user_id"));
            String viewer = st.viewer(owner.id, r.get("token"), r.get("viewer_user_id"));
            if (!st.allowed(owner, 4, viewer)) throw new ApiError(403, "对方未公开播放记录");
            List<Played> list = new ArrayList<>(owner.played);
            list.sort(switch (r.num("type", 0)) {
                case 1 -> Comparator.comparingInt((Played p) -> -p.count);
                case 2 -> Comparator.comparingLong((Played p) -> p.last);
                case 3 -> Comparator.comparing((Played p) -> p.songName);
                default -> Comparator.comparingLong((Played p) -> -p.last);
            });
            return ok(list);
        }
        User u = auth(r);
        if (r.get("op", "").equals("0")) {
            int count = 0;
            for (JsonElement e : JsonParser.parseString(r.get("batch_data", "[]")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                String id = o.has("songId") ? o.get("songId").getAsString() : "", route = o.has("route") ? o.get("route").getAsString() : "CoolMe";
                if (id.isEmpty()) throw new ApiError(400, "缺少歌曲");
                Played p = u.played.stream().filter(x -> x.songId.equals(id) && Store.same(x.route, route)).findFirst().orElse(null);
                if (p == null) {
                    p = new Played();
                    p.songId = id;
                    p.route = route;
                    u.played.add(p);
                }
                if (o.has("name")) p.songName = o.get("name").getAsString();
                if (o.has("artist")) p.artist = o.get("artist").getAsString();
                if (p.cover == null) p.cover = Store.cover(id);
                count = ++p.count;
                p.last = System.currentTimeMillis();
            }
            if (count == 0) throw new ApiError(400, "缺少歌曲");
            return ok(m("count", count));
        }
        if (!r.get("op", "").equals("3")) throw new ApiError(400, "无效的操作类型");
        int removed = 0;
        for (JsonElement e : JsonParser.parseString(r.get("batch_data", "[]")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("songId").getAsString(), route = o.has("route") ? o.get("route").getAsString() : null;
            removed += u.played.removeIf(x -> x.songId.equals(id) && (route == null || Store.same(x.route, route))) ? 1 : 0;
        }
        if (removed == 0) throw new ApiError(404, "记录不存在");
        return StandInServer.envelope(200, "批量移除成功", m("removed", removed));
    }

    // ---- playlists ----

    private Map<String, Object> json(Playlist p) {
        Entry first = p.songs.isEmpty() ? null : p.songs.get(0);
        String cover = first == null ? "" : first.img == null || first.img.isBlank() ? Store.cover(first.song_id) : first.img;
        return m("id", p.id, "playlist_id", p.playlist_id, "name", p.name, "description", p.description, "song_count", p.songs.size(),
                "source", p.source, "route", p.source, "cover", cover, "privacy_status", String.valueOf(p.status), "create_time", p.create_time);
    }

    private List<Object> playlistsOf(Req r) {
        User owner = st.user(r.get("user_id"));
        String viewer = st.viewer(owner.id, r.get("token"), r.get("viewer_user_id"));
        List<Object> list = new ArrayList<>();
        for (Playlist p : st.playlists) if (p.owner.equals(owner.id) && st.visible(p, viewer)) list.add(json(p));
        return list;
    }

    private static List<Entry> entries(String songs) {
        JsonElement e = JsonParser.parseString(songs == null || songs.isBlank() ? "[]" : songs);
        List<Entry> out = new ArrayList<>();
        for (JsonElement x : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) {
            Entry entry = StandInServer.GSON.fromJson(x, Entry.class);
            if (entry.song_id != null && !entry.song_id.isBlank()) out.add(entry);
        }
        return out;
    }

    private static int add(Playlist p, List<Entry> songs) {
        int added = 0;
        for (Entry s : songs) {
            if (p.songs.stream().noneMatch(x -> x.song_id.equals(s.song_id) && Store.same(x.route, s.route))) {
                p.songs.add(s);
                added++;
            }
        }
        return added;
    }

    private Playlist own(User u, Req r) {
        Playlist p = st.playlist(r.get("playlist_id", ""));
        if (!p.owner.equals(u.id)) throw new ApiError(403, "无权操作该歌单");
        return p;
    }

    private Object playlistApi(Req r) {
        String action = r.get("action", "");
        if (action.equals("list")) return ok(m("list", playlistsOf(r)));
        if (action.equals("info") || action.equals("songs")) {
            Playlist p = st.playlist(r.get("playlist_id", ""));
            User owner = st.find(p.owner);
            String viewer = st.viewer(r.get("user_id"), r.get("token"), r.get("viewer_user_id"));
            if (!st.visible(p, viewer)) throw new ApiError(403, "该歌单未公开");
            int limit = Math.max(1, r.num("limit", Math.max(1, p.songs.size()))), from = Math.min(p.songs.size(), (Math.max(1, r.num("page", 1)) - 1) * limit);
            List<Object> songs = new ArrayList<>();
            for (Entry e : p.songs.subList(from, Math.min(p.songs.size(), from + limit))) {
                Map<String, Object> song = m("song_id", e.song_id, "name", e.name, "artist", e.artist, "img", e.img, "route", e.route);
                song.put("play_count", owner.played.stream().filter(x -> x.songId.equals(e.song_id) && Store.same(x.route, e.route)).mapToInt(x -> x.count).sum());
                songs.add(song);
            }
            if (action.equals("songs")) return ok(m("songs", songs, "total", p.songs.size()));
            Map<String, Object> playlist = json(p);
            playlist.put("songs", songs);
            return ok(m("playlist", playlist));
        }
        User u = auth(r);
        switch (action) {
            case "create", "import" -> {
                String name = r.get("name", action.equals("import") ? "导入的歌单" : "").trim();
                if (name.isEmpty()) throw new ApiError(400, "歌单名称不能为空");
                List<Entry> songs = entries(r.get("songs"));
                if (action.equals("import") && songs.isEmpty()) throw new ApiError(400, "没有可导入的歌曲");
                Playlist p = st.newPlaylist(u, name);
                p.description = r.get("description", "");
                p.source = r.get("source", "Rongle");
                p.status = Math.max(0, Math.min(2, r.num("status", 1)));
                add(p, songs.subList(0, Math.min(200, songs.size())));
                return ok(json(p));
            }
            case "add_songs", "like_songs" -> {
                Playlist p = action.equals("like_songs") ? st.favourites(u) : own(u, r);
                List<Entry> songs = entries(r.get("songs"));
                int added = add(p, songs);
                if (added == 0) throw new ApiError(409, songs.isEmpty() ? "没有歌曲" : "歌曲已在歌单中");
                return ok(m("added", added, "song_count", p.songs.size()));
            }
            case "remove_song", "remove_songs" -> {
                Playlist p = own(u, r);
                List<Entry> keys = entries(action.equals("remove_song") ? StandInServer.GSON.toJson(m("song_id", r.get("song_id", ""))) : r.get("songs"));
                int before = p.songs.size();
                for (Entry k : keys) p.songs.removeIf(x -> x.song_id.equals(k.song_id) && (k.route == null || Store.same(x.route, k.route)));
                if (p.songs.size() == before) throw new ApiError(404, "歌曲不在歌单中");
                return ok(m("removed", before - p.songs.size(), "song_count", p.songs.size()));
            }
            case "checksong" -> {
                Playlist p = own(u, r);
                String id = r.get("song_id", ""), route = r.get("route", "");
                boolean exists = p.songs.stream().anyMatch(x -> x.song_id.equals(id) && (route.isEmpty() || Store.same(x.route, route)));
                return ok(m("exists", exists ? 1 : 0));
            }
            case "delete", "batch_delete" -> {
                List<String> ids = new ArrayList<>();
                if (action.equals("delete")) ids.add(r.get("playlist_id", ""));
                else for (JsonElement e : JsonParser.parseString(r.get("playlists", "[]")).getAsJsonArray()) ids.add(e.getAsJsonObject().get("playlist_id").getAsString());
                int deleted = 0;
                for (String id : ids) {
                    Playlist p = st.playlists.stream().filter(x -> x.playlist_id.equals(id) && x.owner.equals(u.id)).findFirst().orElse(null);
                    if (p == null || id.startsWith("sponsor")) continue;
                    st.playlists.remove(p);
                    deleted++;
                }
                if (deleted == 0) throw new ApiError(404, "没有可删除的歌单");
                return ok(m("deleted", deleted));
            }
            case "sort_favorite" -> {
                Playlist p = own(u, r);
                List<Entry> order = entries(r.get("order"));
                p.songs.sort(Comparator.comparingInt((Entry x) -> {
                    for (int i = 0; i < order.size(); i++) {
                        if (order.get(i).song_id.equals(x.song_id) && (order.get(i).route == null || Store.same(order.get(i).route, x.route))) return i;
                    }
                    return order.size();
                }));
                return ok(m("song_count", p.songs.size()));
            }
            default -> throw new ApiError(400, "无效的操作类型");
        }
    }

    /** Favourite playlists: op 0 add, 1 list, 2 remove, 3 check. Rongle playlists show their current count and privacy. */
    private Object myfaves(Req r) {
        if (r.get("op", "").equals("1")) {
            User owner = st.user(r.get("user_id"));
            String viewer = st.viewer(owner.id, r.get("token"), r.get("viewer_user_id"));
            if (!st.allowed(owner, 6, viewer)) throw new ApiError(403, "对方未公开收藏的歌单");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> f : owner.faves) {
                Map<String, Object> item = m();
                item.putAll(f);
                Playlist p = st.playlists.stream().filter(x -> x.playlist_id.equals(f.get("playlist_id")) && Store.same("Rongle", (String) f.get("source"))).findFirst().orElse(null);
                if (p != null) item.putAll(m("name", p.name, "song_count", String.valueOf(p.songs.size()), "privacy_status", String.valueOf(p.status)));
                list.add(item);
            }
            return ok(m("playlist_list", list));
        }
        User u = auth(r);
        String op = r.get("op", "");
        JsonObject given = op.equals("0") ? JsonParser.parseString(r.get("playlist", "{}")).getAsJsonObject() : null;
        String id = given != null ? given.get("playlist_id").getAsString() : r.get("playlist_id", "");
        String source = given != null && given.has("source") ? given.get("source").getAsString() : r.get("source", "");
        Map<String, Object> fave = u.faves.stream().filter(f -> id.equals(f.get("playlist_id")) && Store.same(source, (String) f.get("source"))).findFirst().orElse(null);
        switch (op) {
            case "0" -> {
                if (fave != null) throw new ApiError(409, "已收藏该歌单");
                Map<String, Object> f = m("privacy_status", "1", "create_time", Store.now(0));
                for (String k : given.keySet()) f.put(k, str(given, k));
                u.faves.add(f);
                return ok(null);
            }
            case "2" -> {
                if (fave == null) throw new ApiError(404, "未收藏该歌单");
                u.faves.remove(fave);
                return ok(null);
            }
            case "3" -> { return ok(m("is_favorited", fave == null ? 0 : 1)); }
            default -> throw new ApiError(400, "无效的操作类型");
        }
    }

    /** Rankings computed from the users: op 0 level, 1 listening minutes, 2 songs played, 3 sponsored amount, 4 energy. */
    private Object rank(Req r) {
        int op = r.num("op", 0);
        String[] field = {"level", "listen_duration", "total_listened_songs", "amount", "total_energy"};
        List<ToDoubleFunction<User>> value = List.of(Store::level, u -> u.listen_seconds / 60, u -> u.played.stream().mapToInt(p -> p.count).sum(), u -> u.amount, u -> u.total_energy);
        if (op < 0 || op >= field.length) throw new ApiError(400, "无效的操作类型");
        List<User> ranked = new ArrayList<>(st.users);
        ranked.removeIf(u -> op == 3 && u.amount <= 0);
        ranked.sort(Comparator.comparingDouble((User u) -> -value.get(op).applyAsDouble(u)).thenComparing(u -> u.id));
        List<Object> list = new ArrayList<>();
        for (User u : ranked.subList(0, Math.min(ranked.size(), Math.max(0, r.num("limit", 20))))) {
            double v = value.get(op).applyAsDouble(u);
            list.add(m("rank", list.size() + 1, "user_id", Long.valueOf(u.id), "nickname", u.nickname, "avatar_url", u.avatar_url,
                    "follow_count", u.follows.size(), "fans_count", st.users.stream().filter(x -> x.follows.contains(u.id)).count(),
                    "punch_days", u.punch_days.size(), field[op], op == 3 ? (Object) v : (Object) (long) v));
        }
        return ok(m("rank_list", list));
    }

    // ---- shares ----

    private Object sharelog(Req r) {
        if (r.get("op", "").equals("1")) {
            Share s = st.shares.stream().filter(x -> x.share_code.equals(r.get("share_code"))).findFirst().orElseThrow(() -> new ApiError(404, "分享不存在"));
            if (s.expire_time.compareTo(Store.now(0)) < 0) throw new ApiError(410, "分享已过期");
            User sharer = st.find(s.user_id);
            return ok(m("type", s.type, "shared_data", s.shared_data, "create_time", s.create_time, "expire_time", s.expire_time,
                    "sharer_info", m("nickname", sharer.nickname, "avatar_url", sharer.avatar_url)));
        }
        if (!r.get("op", "").equals("0")) throw new ApiError(400, "无效的操作类型");
        User u = st.user(r.get("user_id"));
        if (!List.of("song", "playlist").contains(r.get("type", ""))) throw new ApiError(400, "无效的分享类型");
        Share s = new Share();
        try {
            s.shared_data = JsonParser.parseString(r.get("json", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "分享内容无效");
        }
        s.share_code = Store.token(16, Store.ALNUM);
        s.user_id = u.id;
        s.type = r.get("type");
        s.create_time = Store.now(0);
        s.expire_time = Store.now(7 * 86_400_000L);
        st.shares.add(s);
        return ok(m("share_code", s.share_code, "expire_time", s.expire_time));
    }

    private Object shareList(Req r) {
        User u = auth(r);
        List<Object> list = new ArrayList<>();
        for (Share s : st.shares) if (s.user_id.equals(u.id)) list.add(0, s);
        return ok(m("list", list));
    }

    /** The page a share link opens: requestLink(code) from a QR code, or utilnex/share/rendering?p_id=code. */
    private Object page(String code) {
        Share s = st.shares.stream().filter(x -> x.share_code.equals(code)).findFirst().orElseThrow(() -> new ApiError(404, "分享不存在", 404));
        JsonObject d = s.shared_data.getAsJsonObject();
        String title = d.has("P_name") ? str(d, "P_name") + "（" + str(d, "P_count") + " 首）" : str(d, "name") + " - " + str(d, "artist");
        String html = "<html><head><meta charset=\"utf-8\"><title>Rongle</title></head><body><h1>" + escape(title)
                + "</h1><p>" + escape(st.find(s.user_id).nickname) + " 分享，有效期至 " + s.expire_time + "</p></body></html>";
        return new Body("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private Object file(Req r) {
        Body b = st.files.get(r.path);
        return b != null ? b : page(r.path);
    }

    // ---- app ----

    private Object announcement(Req r) {
        User u = auth(r);
        Store.Announcement a = st.announcements.stream().filter(x -> x.app_id.equals(r.get("app_id", "1")))
                .max(Comparator.comparingLong(x -> x.id)).orElseThrow(() -> new ApiError(404, "暂无公告"));
        if (r.get("op", "").equals("2")) u.read.add(a.id);
        else if (!r.get("op", "").equals("1")) throw new ApiError(400, "无效的操作类型");
        return ok(r.get("op").equals("2") ? null : m("id", a.id, "app_id", a.app_id, "title", a.title, "message", a.message,
                "level", a.level, "create_time", a.create_time, "has_read", u.read.contains(a.id)));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private Map<String, String> release(String version) {
        return st.releases.stream().filter(x -> version == null || x.get("version").equals(version))
                .max((a, b) -> compare(a.get("version"), b.get("version"))).orElseThrow(() -> new ApiError(404, "版本不存在", 404));
    }

    private static byte[] apk(String version) { return ("Rongle " + version + " (stand-in package)").getBytes(StandardCharsets.UTF_8); }

    private Object updatePublish(Req r) {
        if (!"check".equals(r.get("action"))) throw new ApiError(400, "无效的操作类型");
        String current = r.get("current_version", "0.0.0");
        Map<String, String> latest = release(null);
        String version = latest.get("version");
        byte[] apk = apk(version);
        String md5;
        try {
            md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(apk));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        boolean newer = compare(version, current) > 0;
        return ok(m("has_update", newer, "force_update", newer && compare(latest.get("min_version"), current) > 0, "current_version", current,
                "app_info", m("appid", r.num("appid", 1), "app_name", "Rongle", "app_version", version),
                "update_info", m("new_version", version, "update_content", latest.get("content"), "download_url",
                        StandInServer.BASE + "utilnex/download?version=" + version, "file_size", apk.length, "file_md5", md5,
                        "min_version", latest.get("min_version"), "update_time", latest.get("update_time"), "down_count", Long.parseLong(latest.get("down_count")))));
    }

    private Object download(Req r) {
        Map<String, String> release = release(r.get("version", ""));
        if (r.method.equals("GET")) release.put("down_count", String.valueOf(Long.parseLong(release.get("down_count")) + 1));
        return new Body("application/vnd.android.package-archive", apk(release.get("version")));
    }
}
