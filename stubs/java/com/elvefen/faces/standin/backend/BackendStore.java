/*
 * Stand-in for the Faces backend (not available): what clients have posted, kept in memory by the
 * stand-in server BackendServer. Accounts with their identities and passwords, issued salts, pin
 * codes and tokens, profiles, friends and invitations, groups, messages, moments, sticker packages,
 * devices (each with its robot, a profile the device list and GetRobotInfo tell of, and the commands sent
 * to the robot), the app versions
 * and URL filters; service tokens, calls and random-call applications, and the events kept for GetEvents;
 * how far the operator moved the stand-in's clock on.
 */
package com.elvefen.faces.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BackendStore {
    public static class Account {
        public String uid;
        public String idType;
        public String id;
        public String password;
        public String pwSalt;
        public String activationInfo;
        public boolean active;
        public String pincode;
        public long pincodeExpiry;
        public final List<String> pids = new ArrayList<>();
        public final JsonObject setting = new JsonObject();
        public final Map<String, Boolean> identities = new LinkedHashMap<>();
        public final List<JsonObject> devices = new ArrayList<>();
    }

    public static class Token {
        public String token;
        public String uid;
        public String cid;
        public long expiry;
    }

    public static class Group {
        public String gid;
        public String name;
        public String owner;
        public boolean isPublic;
        public final Set<String> members = new LinkedHashSet<>();
        /** its group call: the members rung and not yet in it, and those in it (none: no call) */
        public final Set<String> invitees = new LinkedHashSet<>();
        public final Set<String> inCall = new LinkedHashSet<>();
        /** the running call's conference id (the instigator's engine's) and meeting id, or null */
        public String conferenceId;
        public String meetingId;
        public JsonObject setting = new JsonObject();
        /** the recommended group (template) it was made from, or null */
        public String gtid;
    }

    public static class Moment {
        public String mntId;
        public String pid;
        public long time;
        public JsonObject content;
        public boolean isPublic;
        /** who it is for: "friend" (the author's friends) or "all" (everyone), as CreateMoment sends it */
        public String publicType = "friend";
        /** when it was posted, commented on or liked last (its timeline entry's lastEventTime) */
        public long lastEvent;
        public final List<JsonObject> comments = new ArrayList<>();
        public final Map<String, String> remarks = new LinkedHashMap<>();
    }

    private final AtomicLong seq = new AtomicLong(1000);
    private long lastMidTime;

    final Map<String, Account> accountsByUid = new LinkedHashMap<>();
    final Map<String, Account> accountsByIdentity = new LinkedHashMap<>();
    final Map<String, Long> salts = new LinkedHashMap<>();
    /** pid -> when the profile was made (GetProfileList's createtime) */
    final Map<String, Long> profileCreated = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    final Map<String, String> profileOwner = new LinkedHashMap<>();
    /** pid -> friend pid -> the friend's setting (alias ...) as this profile keeps it */
    final Map<String, Map<String, JsonObject>> friends = new LinkedHashMap<>();
    /** pid -> pids this profile has blocked */
    final Map<String, Set<String>> blocked = new LinkedHashMap<>();
    /** web log-in session id (its QR code) -> the profile that scanned it ("" until scanned) */
    final Map<String, String> webLoginScans = new LinkedHashMap<>();
    /** web log-in session id -> the profile it is logged in as, once the phone confirmed */
    final Map<String, String> webLogins = new LinkedHashMap<>();
    /** invited pid -> inviter pid -> message */
    final Map<String, Map<String, String>> invitations = new LinkedHashMap<>();
    /** uid -> inviter pid -> an invitation to that account {msg, key: the account's identity}, as the operator made it */
    final Map<String, Map<String, JsonObject>> accountInvitations = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** broadId -> the mass message as sent (peerList, body, scheduleTime) and its sender */
    final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    /** pid -> messages that profile takes part in, oldest first */
    final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    final Map<String, Moment> moments = new LinkedHashMap<>();
    /** the moments deleted, by id, their last event the deletion (the timeline indexes list their ids) */
    final Map<String, Moment> deletedMoments = new LinkedHashMap<>();
    /** pid -> the events told to that profile over the push socket, as GetEvents lists them {pid, time, event{type, value}} */
    final Map<String, List<JsonObject>> events = new LinkedHashMap<>();
    /** pid -> its service token (RequestServiceToken), with which its call engine signs in */
    final Map<String, String> serviceTokens = new LinkedHashMap<>();
    /** server call id -> the call: caller, callee, calltype, each side's log [{state, time}], callLength, score */
    final Map<String, JsonObject> calls = new LinkedHashMap<>();
    /** rid -> the property commands (PropCommand) sent to that robot through the push socket, oldest first */
    final Map<String, List<JsonObject>> robotCommands = new LinkedHashMap<>();
    /** pid -> {applyId, relay, applyTime} of a profile waiting to be matched for a random call (ApplyRandomCall) */
    final Map<String, JsonObject> randomCallQueue = new LinkedHashMap<>();
    /** how long a random-call applicant waits to be matched before it is told RandomCallTimeout, in ms */
    long randomCallTimeout = 30000;
    /** pid -> its AI bot as GetProfileBotList lists it (bid, pid, nickname, sex, isAutoReply, replyContent, replyScene, createTime) */
    final Map<String, JsonObject> profileBots = new LinkedHashMap<>();
    /** agents GetRecommendAgents offers: agid, name, description, avatar {l, ver} */
    final List<JsonObject> recommendedAgents = new ArrayList<>();
    final List<JsonObject> stickerPackages = new ArrayList<>();
    /** uid -> URL filters: url, type, redirect url */
    final Map<String, List<String[]>> urlFilters = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** "pid:type" -> ids (in files) of what that profile uploaded with UploadFile: avatar, cover, log ... */
    final Map<String, List<String>> uploads = new LinkedHashMap<>();
    String minVersion;
    String latestVersion;
    /** how far the stand-in's clock runs ahead of the wall clock (passTime) */
    volatile long clockAhead;

    synchronized String next(String prefix) {
        return prefix + seq.incrementAndGet();
    }

    /** A message id as RequestMsgIds gives it: a time-based (version 1) UUID of this moment, later than the one made before. */
    synchronized String mid() {
        lastMidTime = Math.max(System.currentTimeMillis() * 10000L + 0x01B21DD213814000L, lastMidTime + 1); // 100 ns steps since 1582-10-15
        long t = lastMidTime;
        long msb = (t << 32) | ((t >>> 16) & 0xFFFF0000L) | 0x1000L | ((t >>> 48) & 0x0FFFL);
        return new java.util.UUID(msb, java.util.UUID.randomUUID().getLeastSignificantBits() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L).toString();
    }

    // ---- what the operator of the stand-in sets (tests, the start) ----

    /** Moves the stand-in's clock on: what falls due by then (a scheduled mass message) happens as at that time. */
    public synchronized void passTime(long millis) {
        clockAhead += millis;
    }

    /** The versions CheckUpdate and RequestToken report; null leaves them out. */
    public synchronized void setAppVersions(String minVer, String latestVer) {
        minVersion = minVer;
        latestVersion = latestVer;
    }

    /** How long a random-call applicant waits to be matched before it is told RandomCallTimeout (a test's while is short). */
    public synchronized void setRandomCallTimeout(long millis) {
        randomCallTimeout = millis;
    }

    /** Whether the profile waits in the random-call queue (applied, not yet matched, cancelled or timed out). */
    public synchronized boolean waitsForRandomCall(String pid) {
        return randomCallQueue.containsKey(pid);
    }

    /** The property commands sent to a robot ({pid, rid, via, cmd:{type:PropCommand, value:{compId, prop, op}}, tag}), oldest first. */
    public synchronized List<JsonObject> commandsFor(String rid) {
        return new ArrayList<>(robotCommands.getOrDefault(rid, new ArrayList<>()));
    }

    /** What a profile uploaded with UploadFile as the given type (a log archive, a cover ...), oldest first. */
    public synchronized List<byte[]> uploadsOf(String pid, String type) {
        List<byte[]> out = new ArrayList<>();
        for (String fid : uploads.getOrDefault(pid + ":" + type, new ArrayList<>())) {
            out.add(files.get(fid));
        }
        return out;
    }

    /**
     * Publishes a sticker package that GetStickerPkgList and GetStickerPkgInfo list (its texts under
     * the locale named by "prefer", as the app reads them). Its stickers are kept as files
     * "SPID/SPID_N.stk" (GetStickerUrl) and zipped as "SPID/SPID.zip" (GetStickerPkg) with the package's
     * icon "SPID_icon.png"; its topic and preview pictures ("SPID/SPID_topic.png", "SPID/SPID_preview.png",
     * which the lists name as topicURL and previewURL) are plain placeholders, as is the icon.
     */
    public synchronized void addStickerPackage(String spid, String title, String author, byte[]... stickers) {
        JsonObject pkg = new JsonObject();
        pkg.addProperty("spid", spid);
        pkg.add("title", inLocale(title));
        pkg.add("author", inLocale(author));
        pkg.add("briefdesc", inLocale(title));
        pkg.add("detaildesc", inLocale(title));
        pkg.addProperty("prefer", "en_US");
        pkg.add("infoList", new JsonArray());
        stickerPackages.add(pkg);
        byte[] plain = plainPicture();
        files.put(spid + "/" + spid + "_topic.png", plain);
        files.put(spid + "/" + spid + "_preview.png", plain);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry(spid + "_icon.png"));
            out.write(plain);
            out.closeEntry();
            for (int i = 0; i < stickers.length; i++) {
                String name = spid + "_" + (i + 1) + ".stk";
                files.put(spid + "/" + name, stickers[i]);
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(stickers[i]);
                out.closeEntry();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(spid + "/" + spid + ".zip", zip.toByteArray());
    }

    /** A plain grey 120x120 PNG. */
    private static byte[] plainPicture() {
        java.awt.image.BufferedImage grey = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = grey.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(grey, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static JsonObject inLocale(String text) {
        JsonObject texts = new JsonObject();
        texts.addProperty("en_US", text);
        return texts;
    }

    /**
     * Binds a smart device (camera, robot ...) to an account, as its pairing does; listed by GetDeviceList.
     * The device comes with its robot: a profile (an id of kind 13) named after the device, with the basic
     * info (its avatar none yet), ids and components GetRobotInfo answers. The app learns of it from the
     * device (GetDeviceInfo's robots), not as a friend.
     */
    public synchronized void addDevice(String uid, String did, String alias, String group, String model, String id) {
        JsonObject ids = new JsonObject();
        ids.addProperty("group", group);
        ids.addProperty("model", model);
        ids.addProperty("id", id);
        String rid = uuid(13);
        JsonObject basic = new JsonObject();
        basic.addProperty("pid", rid);
        basic.addProperty("name", alias);
        basic.addProperty("nick", alias);
        JsonObject avatar = new JsonObject();
        for (String size : new String[]{"s", "m", "l", "xl"}) avatar.addProperty(size, "");
        avatar.addProperty("ver", "0");
        basic.add("avatar", avatar);
        JsonObject robot = new JsonObject();
        robot.addProperty("rid", rid);
        robot.add("basic", basic);
        robot.add("id", ids.deepCopy());
        robot.add("comps", new JsonArray());
        JsonArray robots = new JsonArray();
        robots.add(robot);
        JsonObject device = new JsonObject();
        device.addProperty("did", did);
        device.addProperty("alias", alias);
        device.add("id", ids);
        device.add("robots", robots);
        accountsByUid.get(uid).devices.add(device);
        profiles.put(rid, basic.deepCopy());
    }

    /** A new id as the app reads ids: a UUID whose bits 56..61 of the low half hold the kind (5 profile, 7 group, 13/17 device). */
    synchronized String uuid(int kind) {
        java.util.UUID u = java.util.UUID.randomUUID();
        long lsb = (u.getLeastSignificantBits() & ~(0x3fL << 56)) | ((long) kind << 56);
        return new java.util.UUID(u.getMostSignificantBits(), lsb).toString();
    }

    /** A friend invitation from one profile to another, as AddFriend leaves it. */
    public synchronized void invite(String fromPid, String toPid, String msg) {
        invitations.computeIfAbsent(toPid, k -> new LinkedHashMap<>()).put(fromPid, msg);
    }

    /** Two profiles that are friends, as an accepted invitation leaves them. */
    public synchronized void befriend(String a, String b) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(b, new JsonObject());
        friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).put(a, new JsonObject());
    }

    /** The profiles this one has blocked. */
    public synchronized Set<String> blockedBy(String pid) {
        return new LinkedHashSet<>(blocked.getOrDefault(pid, new LinkedHashSet<>()));
    }

    /** The account a token was issued to, or null. */
    public synchronized String uidOfToken(String token) {
        Token t = tokens.get(token);
        return t == null ? null : t.uid;
    }

    /** A group made by its owner with these members (the owner among them); returns its id. */
    public synchronized String addGroup(String owner, String name, String... members) {
        Group g = new Group();
        g.gid = uuid(7);
        g.name = name;
        g.owner = owner;
        g.members.add(owner);
        g.members.addAll(java.util.Arrays.asList(members));
        groups.put(g.gid, g);
        return g.gid;
    }

    /** A web page asking to log in by QR code: its session id, which its QR code carries. */
    public synchronized String openWebLogin() {
        String sid = next("sid");
        webLoginScans.put(sid, "");
        return sid;
    }

    /** The profile a web log-in session was confirmed for, or null. */
    public synchronized String webLoginOf(String sid) {
        return webLogins.get(sid);
    }

    /** The profiles that have invited this one and wait for an answer: inviter pid -> message. */
    public synchronized Map<String, String> invitationsTo(String pid) {
        return new LinkedHashMap<>(invitations.getOrDefault(pid, new LinkedHashMap<>()));
    }

    /** Adds a URL filter of an account, listed by GetUrlFilters. */
    public synchronized void addUrlFilter(String uid, String url, int type, String redirectUrl) {
        urlFilters.computeIfAbsent(uid, k -> new ArrayList<>()).add(new String[]{url, String.valueOf(type), redirectUrl});
    }

    /** The pin code last sent to an identity (what the user would read in the SMS or mail). */
    public synchronized String pincodeOf(String idType, String id) {
        Account account = accountsByIdentity.get(idType + ":" + id);
        return account == null ? null : account.pincode;
    }

    /** Whether a token the server issued is still in force (not revoked, not expired). */
    public synchronized boolean tokenInForce(String token) {
        Token t = tokens.get(token);
        return t != null && t.expiry >= System.currentTimeMillis();
    }

    public synchronized Account accountOf(String idType, String id) {
        return accountsByIdentity.get(idType + ":" + id);
    }

    public synchronized JsonObject profile(String pid) {
        return profiles.get(pid);
    }

    /** The AI bot of a profile as the server keeps it, or null. */
    public synchronized JsonObject profileBotOf(String pid) {
        JsonObject bot = profileBots.get(pid);
        return bot == null ? null : bot.deepCopy();
    }

    /** Publishes an agent (robot friend) that GetRecommendAgents recommends to profiles not yet its friends. */
    public synchronized void addRecommendedAgent(String agid, String name, String description, String avatarUrl) {
        JsonObject avatar = new JsonObject();
        avatar.addProperty("l", avatarUrl);
        avatar.addProperty("ver", "1");
        JsonObject agent = new JsonObject();
        agent.addProperty("agid", agid);
        agent.addProperty("name", name);
        agent.addProperty("description", description);
        agent.add("avatar", avatar);
        recommendedAgents.add(agent);
        // an agent is a profile the user can add as a friend (it accepts at once)
        JsonObject profile = new JsonObject();
        profile.addProperty("pid", agid);
        profile.addProperty("name", name);
        profile.addProperty("nick", name);
        profile.add("avatar", avatar.deepCopy());
        profiles.put(agid, profile);
    }

    /** The contents (msg, attachment as answered) of the moments a profile posted, oldest first. */
    public synchronized List<JsonObject> momentContentsOf(String pid) {
        List<JsonObject> out = new ArrayList<>();
        for (Moment m : moments.values()) if (m.pid.equals(pid)) out.add(m.content.deepCopy());
        return out;
    }

    /** A file clients uploaded, by the url the server answered (".../files/ID"), or null. */
    public synchronized byte[] file(String url) {
        return files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    public synchronized List<JsonObject> messagesOf(String pid) {
        return new ArrayList<>(messages.getOrDefault(pid, new ArrayList<>()));
    }

    /** What a client uploaded, by the url the server gave it (".../files/ID"). */
    public synchronized byte[] uploadedFile(String url) {
        return files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    public synchronized Group group(String gid) {
        return groups.get(gid);
    }

    public synchronized Map<String, JsonObject> friendsOf(String pid) {
        return new LinkedHashMap<>(friends.getOrDefault(pid, new LinkedHashMap<>()));
    }

    // ---- recommended groups, reports, identities and device settings (groups/agents/misc commands)

    /** group templates GetRecommendGroup recommends: gtid, name, description, avatar {l}, agids (the agents it brings) */
    final List<JsonObject> groupTemplates = new ArrayList<>();
    /** reports as sent (reason, info, msgIds, peer, attachment) with the reporter's pid under "from" */
    final List<JsonObject> reports = new ArrayList<>();

    /** uid -> what the user told about the app with Feedback (type, info, time) */
    final Map<String, List<JsonObject>> feedback = new LinkedHashMap<>();
    /** uid -> the phone book uploaded with UploadContacts (name, ids [{type, id}]) */
    final Map<String, List<JsonObject>> contacts = new LinkedHashMap<>();

    /** Publishes a recommended group: a template that CreateGroupByTemplate makes a group of, with these agents in it. */
    public synchronized void addGroupTemplate(String gtid, String name, String description, String avatarUrl, String... agids) {
        JsonObject avatar = new JsonObject();
        avatar.addProperty("l", avatarUrl);
        JsonArray agents = new JsonArray();
        for (String agid : agids) agents.add(agid);
        JsonObject template = new JsonObject();
        template.addProperty("gtid", gtid);
        template.addProperty("name", name);
        template.addProperty("description", description);
        template.add("avatar", avatar);
        template.add("agids", agents);
        groupTemplates.add(template);
    }

    /** The groups a profile is a member of, oldest first. */
    public synchronized List<Group> groupsOf(String pid) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(pid)) out.add(g);
        return out;
    }

    /** The reports a profile sent, oldest first. */
    public synchronized List<JsonObject> reportsBy(String pid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : reports) if (pid.equals(r.get("from").getAsString())) out.add(r.deepCopy());
        return out;
    }
}
