// Stand-in for the app's backend, for development and tests: it serves the REST API of
// com.privelor.api.ApiService under /api/, media under /uploads/ and the Socket.IO events of
// SocketManager, ChatActivity, CallActivity and MeetingRoomActivity, with the data kept in memory
// and saved to DATA_DIR/store.json. It is not the production server.
//
// Environment: PORT (default 4100; it listens on 127.0.0.1 and prints "listening <port>"),
// DATA_DIR (store.json and uploads/; default a new temp dir), STUB_EXPOSE_RESET_CODE=1 (the reset
// code is also returned by auth/reset-request; it is always printed as "reset-code <email> <code>").
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const util = require('util');

const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const { Store } = require('./store');

const PORT = Number(process.env.PORT || 4100);
const DATA_DIR = process.env.DATA_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'privelor-backend-'));
const EXPOSE_RESET_CODE = process.env.STUB_EXPOSE_RESET_CODE === '1';
const UPLOADS_DIR = path.join(DATA_DIR, 'uploads');

const ACCESS_TTL_MS = 7 * 24 * 3600 * 1000;
const STORY_TTL_MS = 24 * 3600 * 1000;
const RESET_TTL_MS = 15 * 60 * 1000;
const SSO_TTL_MS = 5 * 60 * 1000;
const SSO_CLIENT_ID = 'privelor-app';
const SSO_REDIRECTS = ['aura://sso'];
const MESSAGE_TYPES = ['text', 'image', 'video', 'voice', 'file'];
const STARTED_AT = Date.now();

fs.mkdirSync(UPLOADS_DIR, { recursive: true });
const store = new Store(DATA_DIR);
if (!store.load()) store.seed(path.join(__dirname, 'seed.json'));
const db = store.db;

// ---------------------------------------------------------------- helpers

const scrypt = util.promisify(crypto.scrypt);

function nowIso() {
  return new Date().toISOString();
}

function fail(res, status, error) {
  res.status(status).json({ error });
}

function idParam(value) {
  const n = Number(value);
  return Number.isSafeInteger(n) && n > 0 ? n : 0;
}

function text(value) {
  return typeof value === 'string' ? value.trim() : '';
}

function remove(list, predicate) {
  for (let i = list.length - 1; i >= 0; i--) if (predicate(list[i])) list.splice(i, 1);
}

async function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  const hash = await scrypt(password, salt, 64);
  return `scrypt$${salt.toString('hex')}$${hash.toString('hex')}`;
}

async function checkPassword(password, stored) {
  const [kind, salt, hash] = String(stored || '').split('$');
  if (kind !== 'scrypt' || !salt || !hash) return false;
  const got = await scrypt(String(password), Buffer.from(salt, 'hex'), 64);
  const want = Buffer.from(hash, 'hex');
  return got.length === want.length && crypto.timingSafeEqual(got, want);
}

function userById(id) {
  return db.users.find((u) => u.id === id) || null;
}

function userByEmail(email) {
  const e = String(email || '').trim().toLowerCase();
  return db.users.find((u) => u.email === e) || null;
}

function isFollowing(followerId, followeeId) {
  return db.follows.some((f) => f.followerId === followerId && f.followeeId === followeeId);
}

function isBlockedEither(a, b) {
  return db.blocks.some((x) => (x.blockerId === a && x.blockedId === b) || (x.blockerId === b && x.blockedId === a));
}

// True when the viewer may see what this user publishes.
function canSee(viewerId, authorId) {
  const author = userById(authorId);
  return !!author && !author.banned && !isBlockedEither(viewerId, authorId);
}

function isExpired(isoTime) {
  return !!isoTime && Date.parse(isoTime) <= Date.now();
}

function tagsOf(caption) {
  const tags = new Set();
  for (const m of String(caption || '').matchAll(/#([\p{L}\p{N}_]+)/gu)) tags.add(m[1].toLowerCase());
  return [...tags];
}

// ---------------------------------------------------------------- tokens

function issueAccessToken(userId) {
  const token = crypto.randomBytes(32).toString('hex');
  remove(db.accessTokens, (t) => Date.parse(t.expiresAt) <= Date.now());
  db.accessTokens.push({ token, userId, expiresAt: new Date(Date.now() + ACCESS_TTL_MS).toISOString() });
  return token;
}

function userForAccessToken(token) {
  if (!token) return null;
  const t = db.accessTokens.find((x) => x.token === token);
  if (!t || Date.parse(t.expiresAt) <= Date.now()) return null;
  const u = userById(t.userId);
  return u && !u.banned ? u : null;
}

function revokeTokens(userId) {
  remove(db.accessTokens, (t) => t.userId === userId);
  remove(db.sessions, (s) => s.userId === userId);
}

// Refresh tokens are never rotated: the app keeps the first one (ApiClient.refreshBlocking).
function authResponse(user) {
  const refreshToken = crypto.randomBytes(32).toString('hex');
  db.sessions.push({ refreshToken, userId: user.id, createdAt: nowIso() });
  return {
    user: userView(user, user.id),
    accessToken: issueAccessToken(user.id),
    refreshToken,
    privateKey: null,
  };
}

// ---------------------------------------------------------------- JSON views (Gson field names)

const onlineSockets = new Map();

function isOnline(userId) {
  return (onlineSockets.get(userId) || 0) > 0;
}

function userBrief(u, viewerId) {
  if (!u) return null;
  const viewer = userById(viewerId);
  const showEmail = u.id === viewerId || (viewer && viewer.role === 'admin');
  return {
    id: u.id,
    uuid: u.uuid,
    username: u.username,
    email: showEmail ? u.email : null,
    role: u.role,
    publicKey: u.publicKey,
    bio: u.bio,
    avatarUrl: u.avatarUrl,
    isAdmin: u.role === 'admin',
    isFollowing: isFollowing(viewerId, u.id),
    online: isOnline(u.id),
    lastSeenAt: u.lastSeenAt,
  };
}

function userView(u, viewerId) {
  if (!u) return null;
  const postIds = new Set(db.posts.filter((p) => p.authorId === u.id).map((p) => p.id));
  const reelIds = new Set(db.reels.filter((r) => r.authorId === u.id).map((r) => r.id));
  return Object.assign(userBrief(u, viewerId), {
    postsCount: postIds.size,
    followersCount: db.follows.filter((f) => f.followeeId === u.id).length,
    followingCount: db.follows.filter((f) => f.followerId === u.id).length,
    likesCount: db.postLikes.filter((l) => postIds.has(l.postId)).length
      + db.reelLikes.filter((l) => reelIds.has(l.reelId)).length,
  });
}

function postView(p, viewerId) {
  return {
    id: p.id,
    authorId: p.authorId,
    author: userBrief(userById(p.authorId), viewerId),
    caption: p.caption,
    mediaType: p.mediaType,
    mediaUrl: p.mediaUrl,
    likesCount: db.postLikes.filter((l) => l.postId === p.id).length,
    commentsCount: db.comments.filter((c) => c.targetType === 'post' && c.targetId === p.id).length,
    isLiked: db.postLikes.some((l) => l.postId === p.id && l.userId === viewerId),
    isBookmarked: db.postBookmarks.some((b) => b.postId === p.id && b.userId === viewerId),
    createdAt: p.createdAt,
  };
}

function reelView(r, viewerId) {
  return {
    id: r.id,
    authorId: r.authorId,
    author: userBrief(userById(r.authorId), viewerId),
    videoUrl: r.videoUrl,
    thumbnailUrl: r.thumbnailUrl,
    caption: r.caption,
    audioTitle: r.audioTitle,
    audioUrl: r.audioUrl,
    effect: r.effect,
    speed: r.speed,
    duetOfId: r.duetOfId,
    productName: r.productName,
    productPrice: r.productPrice,
    productCurrency: r.productCurrency,
    productUrl: r.productUrl,
    likesCount: db.reelLikes.filter((l) => l.reelId === r.id).length,
    commentsCount: db.comments.filter((c) => c.targetType === 'reel' && c.targetId === r.id).length,
    isLiked: db.reelLikes.some((l) => l.reelId === r.id && l.userId === viewerId),
    isBookmarked: db.reelBookmarks.some((b) => b.reelId === r.id && b.userId === viewerId),
    isFollowingAuthor: isFollowing(viewerId, r.authorId),
    createdAt: r.createdAt,
  };
}

function commentView(c, viewerId) {
  return {
    id: c.id,
    authorId: c.authorId,
    author: userBrief(userById(c.authorId), viewerId),
    text: c.text,
    createdAt: c.createdAt,
  };
}

function storyView(s, viewerId) {
  return {
    id: s.id,
    authorId: s.authorId,
    author: userBrief(userById(s.authorId), viewerId),
    mediaUrl: s.mediaUrl,
    expiresAt: s.expiresAt,
    seen: db.storyViews.some((v) => v.storyId === s.id && v.userId === viewerId),
  };
}

function highlightView(h, viewerId) {
  return {
    id: h.id,
    userId: h.userId,
    name: h.name,
    coverUrl: h.coverUrl,
    stories: h.storyIds
      .map((id) => db.stories.find((s) => s.id === id))
      .filter(Boolean)
      .map((s) => ({ storyId: s.id, story: storyView(s, viewerId) })),
  };
}

function messageView(m, viewerId) {
  const reactions = {};
  for (const [emoji, userIds] of Object.entries(m.reactions)) if (userIds.length) reactions[emoji] = userIds.length;
  return {
    id: m.id,
    uuid: m.uuid,
    chatId: m.chatId,
    senderId: m.senderId,
    sender: userBrief(userById(m.senderId), viewerId),
    ciphertext: m.ciphertext,
    type: m.type,
    reactions,
    replyToId: m.replyToId,
    createdAt: m.createdAt,
    editedAt: m.editedAt,
    deletedAt: m.deletedAt,
    expiresAt: m.expiresAt,
    clientId: m.clientId,
  };
}

function chatMember(chat, userId) {
  return chat.members.find((m) => m.userId === userId) || null;
}

function chatMessages(chatId) {
  return db.messages.filter((m) => m.chatId === chatId && !isExpired(m.expiresAt));
}

function peerOf(chat, userId) {
  const other = chat.members.find((m) => m.userId !== userId);
  return other ? userById(other.userId) : null;
}

function chatView(chat, viewerId) {
  const me = chatMember(chat, viewerId);
  const messages = chatMessages(chat.id);
  const last = messages[messages.length - 1];
  const peer = chat.type === 'group' ? null : peerOf(chat, viewerId);
  return {
    id: chat.id,
    type: chat.type,
    name: chat.name,
    groupKey: chat.type === 'group' ? chat.groupKey : null,
    displayName: chat.type === 'group' ? chat.name : (peer ? peer.username : 'Discussion'),
    participants: chat.members
      .filter((m) => userById(m.userId))
      .map((m) => ({ id: m.id, chatId: chat.id, userId: m.userId, user: userBrief(userById(m.userId), viewerId) })),
    lastMessage: last ? messageView(last, viewerId) : null,
    unreadCount: messages.filter((m) => m.senderId !== viewerId && !m.deletedAt && m.id > me.lastReadId).length,
    isMuted: me.isMuted,
    isArchived: me.isArchived,
    isPinned: me.isPinned,
  };
}

// Direct chats give the peer's ids; groups give the lowest over the other members.
function peerReceipts(chat, userId) {
  const others = chat.members.filter((m) => m.userId !== userId);
  if (!others.length) return { peerLastReadId: 0, peerLastDeliveredId: 0 };
  return {
    peerLastReadId: Math.min(...others.map((m) => m.lastReadId)),
    peerLastDeliveredId: Math.min(...others.map((m) => Math.max(m.lastDeliveredId, m.lastReadId))),
  };
}

function callView(c, viewerId) {
  return {
    id: c.id,
    callerId: c.callerId,
    calleeId: c.calleeId,
    status: c.status,
    startedAt: c.startedAt,
    endedAt: c.endedAt,
    caller: userBrief(userById(c.callerId), viewerId),
  };
}

function meetingSummary(m) {
  return {
    id: m.id,
    name: m.name,
    hostId: m.hostId,
    members: m.live ? m.members.filter((id) => id !== m.hostId).length : m.members.length,
    live: m.live,
    locked: !!m.passwordHash,
  };
}

function meetingDetail(m, viewerId) {
  return {
    id: m.id,
    name: m.name,
    hostId: m.hostId,
    members: m.members.map((id) => userBrief(userById(id), viewerId)).filter(Boolean),
  };
}

// ---------------------------------------------------------------- realtime fan-out

let io = null;

function emitTo(userIds, event, data, extraRooms = []) {
  const rooms = userIds.map((id) => `u:${id}`).concat(extraRooms);
  if (io && rooms.length) io.to(rooms).emit(event, data);
}

function notify(userId, type, from, extra) {
  if (!from || userId === from.id) return;
  const n = {
    id: store.nextId('notifications'),
    uuid: crypto.randomUUID(),
    userId,
    type,
    payload: JSON.stringify(Object.assign({ fromUserId: from.id, fromUsername: from.username }, extra)),
    read: false,
    createdAt: nowIso(),
  };
  db.notifications.push(n);
  emitTo([userId], 'notification', n);
}

// ---------------------------------------------------------------- meetings (shared by REST and sockets)

// meetingId -> Map(userId -> Set(socketId)) of the sockets that sent meeting:join.
const presence = new Map();

function meetingById(id) {
  return db.meetings.find((m) => m.id === id) || null;
}

function activeMeeting(id) {
  const m = meetingById(id);
  return m && !m.endedAt ? m : null;
}

function mayEnterMeeting(m, userId) {
  if (m.hostId === userId || m.members.includes(userId) || m.invited.includes(userId)) return true;
  if (m.chatId) {
    const chat = db.chats.find((c) => c.id === m.chatId);
    if (chat && chatMember(chat, userId)) return true;
  }
  return !m.passwordHash;
}

function emitViewers(m) {
  if (m.live) emitTo([], 'meeting:viewers', { roomId: m.id, count: meetingSummary(m).members }, [`m:${m.id}`]);
}

function endMeeting(m) {
  m.endedAt = nowIso();
  presence.delete(m.id);
  if (io) io.in(`m:${m.id}`).socketsLeave(`m:${m.id}`);
  if (m.chatId) {
    const chat = db.chats.find((c) => c.id === m.chatId);
    if (chat) emitTo(chat.members.map((x) => x.userId), 'chat:group-call-status', { chatId: m.chatId, active: false, roomId: m.id });
  }
}

// Removes a user from a meeting; a live ends when its host leaves, any other meeting when empty.
function leaveMeeting(m, userId) {
  if (m.endedAt || !m.members.includes(userId)) return;
  m.members = m.members.filter((id) => id !== userId);
  const present = presence.get(m.id);
  if (present) present.delete(userId);
  if (io) io.in(`u:${userId}`).socketsLeave(`m:${m.id}`);
  emitTo([], 'meeting:peer-left', { roomId: m.id, userId }, [`m:${m.id}`]);
  if (m.members.length === 0 || (m.live && userId === m.hostId)) endMeeting(m);
  else emitViewers(m);
  store.save();
}

function groupIncoming(m, caller, video) {
  return {
    roomId: m.id,
    chatId: m.chatId || 0,
    chatName: m.name,
    callerId: caller.id,
    callerName: caller.username,
    video: !!video,
  };
}

// ---------------------------------------------------------------- cascades

function deletePostData(postId) {
  remove(db.posts, (p) => p.id === postId);
  remove(db.postLikes, (l) => l.postId === postId);
  remove(db.postBookmarks, (b) => b.postId === postId);
  remove(db.comments, (c) => c.targetType === 'post' && c.targetId === postId);
}

function deleteReelData(reelId) {
  remove(db.reels, (r) => r.id === reelId);
  remove(db.reelLikes, (l) => l.reelId === reelId);
  remove(db.reelBookmarks, (b) => b.reelId === reelId);
  remove(db.comments, (c) => c.targetType === 'reel' && c.targetId === reelId);
}

function deleteStoryData(storyId) {
  remove(db.stories, (s) => s.id === storyId);
  remove(db.storyViews, (v) => v.storyId === storyId);
  for (const h of db.highlights) h.storyIds = h.storyIds.filter((id) => id !== storyId);
}

function deleteUserData(userId) {
  for (const p of db.posts.filter((x) => x.authorId === userId)) deletePostData(p.id);
  for (const r of db.reels.filter((x) => x.authorId === userId)) deleteReelData(r.id);
  for (const s of db.stories.filter((x) => x.authorId === userId)) deleteStoryData(s.id);
  remove(db.highlights, (h) => h.userId === userId);
  remove(db.postLikes, (l) => l.userId === userId);
  remove(db.postBookmarks, (b) => b.userId === userId);
  remove(db.reelLikes, (l) => l.userId === userId);
  remove(db.reelBookmarks, (b) => b.userId === userId);
  remove(db.comments, (c) => c.authorId === userId);
  remove(db.storyViews, (v) => v.userId === userId);
  remove(db.follows, (f) => f.followerId === userId || f.followeeId === userId);
  remove(db.blocks, (b) => b.blockerId === userId || b.blockedId === userId);
  remove(db.notifications, (n) => n.userId === userId);
  const directIds = new Set(db.chats.filter((c) => c.type !== 'group' && chatMember(c, userId)).map((c) => c.id));
  remove(db.chats, (c) => directIds.has(c.id));
  remove(db.messages, (m) => directIds.has(m.chatId));
  for (const c of db.chats) c.members = c.members.filter((m) => m.userId !== userId);
  for (const m of db.meetings) leaveMeeting(m, userId);
  revokeTokens(userId);
  remove(db.users, (u) => u.id === userId);
  if (io) io.in(`u:${userId}`).disconnectSockets(true);
}

// ---------------------------------------------------------------- HTTP app

const app = express();
const api = express.Router();
app.disable('x-powered-by');
app.use('/uploads', express.static(UPLOADS_DIR, { index: false, fallthrough: false }));
app.use('/api', api);

api.use(express.json({ limit: '5mb' }));
// Any request that may change data schedules a save of the store.
api.use((req, res, next) => {
  if (req.method !== 'GET') res.on('finish', () => store.save());
  next();
});

const upload = multer({
  storage: multer.diskStorage({
    destination: UPLOADS_DIR,
    filename(req, file, cb) {
      const ext = path.extname(file.originalname || '').toLowerCase();
      cb(null, crypto.randomBytes(16).toString('hex') + (/^\.[a-z0-9]{1,8}$/.test(ext) ? ext : ''));
    },
  }),
  limits: { fileSize: 1024 * 1024 * 1024, files: 1 },
});

api.get('/health', (req, res) => {
  res.json({ ok: true, uptimeSec: Math.round((Date.now() - STARTED_AT) / 1000) });
});

// ---- auth (no token needed)

api.post('/auth/register', async (req, res) => {
  const b = req.body || {};
  const email = text(b.email).toLowerCase();
  const username = text(b.username);
  const password = typeof b.password === 'string' ? b.password : '';
  if (!/^[^\s@]+@[^\s@]+$/.test(email)) return fail(res, 400, 'Email invalide');
  if (!/^[\p{L}\p{N}_.]{3,30}$/u.test(username)) return fail(res, 400, "Nom d'utilisateur invalide (3 à 30 lettres, chiffres, _ ou .)");
  if (password.length < 8) return fail(res, 400, 'Mot de passe trop court (8 caractères minimum)');
  if (userByEmail(email)) return fail(res, 409, 'Cet email est déjà utilisé');
  if (db.users.some((u) => u.username.toLowerCase() === username.toLowerCase())) return fail(res, 409, "Ce nom d'utilisateur est déjà pris");
  const user = {
    id: store.nextId('users'),
    uuid: crypto.randomUUID(),
    username,
    email,
    passwordHash: await hashPassword(password),
    role: 'user',
    publicKey: text(b.publicKey) || null,
    bio: '',
    avatarUrl: null,
    banned: false,
    createdAt: nowIso(),
    lastSeenAt: null,
  };
  db.users.push(user);
  res.status(201).json(authResponse(user));
});

api.post('/auth/login', async (req, res) => {
  const b = req.body || {};
  const user = userByEmail(b.email);
  if (!user || !(await checkPassword(b.password, user.passwordHash))) return fail(res, 401, 'Email ou mot de passe incorrect');
  if (user.banned) return fail(res, 403, 'Compte suspendu');
  res.json(authResponse(user));
});

api.post('/auth/refresh', (req, res) => {
  const token = text((req.body || {}).refreshToken);
  const session = token && db.sessions.find((s) => s.refreshToken === token);
  const user = session && userById(session.userId);
  if (!user) return fail(res, 401, 'Session expirée');
  if (user.banned) return fail(res, 403, 'Compte suspendu');
  res.json({ user: userView(user, user.id), accessToken: issueAccessToken(user.id), refreshToken: token, privateKey: null });
});

api.post('/auth/reset-request', (req, res) => {
  const user = userByEmail((req.body || {}).email);
  const out = { ok: true };
  if (user && !user.banned) {
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    remove(db.resetCodes, (r) => r.userId === user.id);
    db.resetCodes.push({ userId: user.id, code, attempts: 0, expiresAt: new Date(Date.now() + RESET_TTL_MS).toISOString() });
    console.log(`reset-code ${user.email} ${code}`);
    if (EXPOSE_RESET_CODE) out.code = code;
  }
  res.json(out);
});

api.post('/auth/reset-confirm', async (req, res) => {
  const b = req.body || {};
  const user = userByEmail(b.email);
  const entry = user && db.resetCodes.find((r) => r.userId === user.id);
  if (!entry || isExpired(entry.expiresAt) || entry.attempts >= 5) return fail(res, 400, 'Code invalide');
  if (entry.code !== text(b.code)) {
    entry.attempts += 1;
    return fail(res, 400, 'Code invalide');
  }
  if (typeof b.password !== 'string' || b.password.length < 8) return fail(res, 400, 'Mot de passe trop court (8 caractères minimum)');
  user.passwordHash = await hashPassword(b.password);
  remove(db.resetCodes, (r) => r.userId === user.id);
  revokeTokens(user.id);
  res.json({ ok: true });
});

api.get('/auth/sso/config', (req, res) => {
  res.json({ enabled: true, authorizeUrl: `${req.protocol}://${req.get('host')}/sso/authorize`, clientId: SSO_CLIENT_ID });
});

api.post('/auth/sso/exchange', (req, res) => {
  const b = req.body || {};
  const entry = db.ssoCodes.find((c) => c.code === text(b.code));
  remove(db.ssoCodes, (c) => c === entry || isExpired(c.expiresAt));
  const user = entry && !isExpired(entry.expiresAt) && entry.redirectUri === b.redirect_uri
    && entry.codeChallenge === pkceChallenge(text(b.code_verifier)) ? userById(entry.userId) : null;
  if (!user) return fail(res, 400, 'Code SSO invalide');
  if (user.banned) return fail(res, 403, 'Compte suspendu');
  res.json(authResponse(user));
});

// ---- everything below needs a token

api.use((req, res, next) => {
  const header = req.get('authorization') || '';
  const user = userForAccessToken(header.startsWith('Bearer ') ? header.slice(7).trim() : '');
  if (!user) return fail(res, 401, 'Non authentifié');
  req.user = user;
  next();
});

function requireAdmin(req, res, next) {
  if (req.user.role !== 'admin') return fail(res, 403, 'Accès réservé aux administrateurs');
  next();
}

// ---- users

api.get('/users/me', (req, res) => {
  res.json({ user: userView(req.user, req.user.id) });
});

api.put('/users/me', (req, res) => updateProfile(req, res, req.user));

// Shared by a user's own profile edit and an admin's edit of another user.
function updateProfile(req, res, u) {
  const b = req.body || {};
  if (typeof b.username === 'string') {
    const username = b.username.trim();
    if (!/^[\p{L}\p{N}_.]{3,30}$/u.test(username)) return fail(res, 400, "Nom d'utilisateur invalide (3 à 30 lettres, chiffres, _ ou .)");
    if (db.users.some((x) => x.id !== u.id && x.username.toLowerCase() === username.toLowerCase())) return fail(res, 409, "Ce nom d'utilisateur est déjà pris");
    u.username = username;
  }
  if (typeof b.bio === 'string') u.bio = b.bio.slice(0, 500);
  if (typeof b.avatarUrl === 'string') u.avatarUrl = b.avatarUrl || null;
  if (typeof b.publicKey === 'string') u.publicKey = b.publicKey || null;
  res.json({ user: userView(u, req.user.id) });
}

api.put('/users/me/password', async (req, res) => {
  const b = req.body || {};
  if (!(await checkPassword(b.currentPassword, req.user.passwordHash))) return fail(res, 403, 'Mot de passe actuel incorrect');
  if (typeof b.newPassword !== 'string' || b.newPassword.length < 8) return fail(res, 400, 'Mot de passe trop court (8 caractères minimum)');
  req.user.passwordHash = await hashPassword(b.newPassword);
  res.json({ ok: true });
});

api.delete('/users/me', (req, res) => {
  deleteUserData(req.user.id);
  res.json({ ok: true });
});

api.get('/users/me/blocked', (req, res) => {
  const ids = db.blocks.filter((b) => b.blockerId === req.user.id).map((b) => b.blockedId);
  res.json({ users: ids.map(userById).filter(Boolean).map((u) => userView(u, req.user.id)) });
});

function listUsers(req, filter) {
  const me = req.user.id;
  return db.users
    .filter((u) => u.id !== me && !u.banned && !isBlockedEither(me, u.id) && filter(u))
    .map((u) => userView(u, me));
}

api.get('/users', (req, res) => {
  res.json({ users: listUsers(req, () => true) });
});

api.get('/users/search', (req, res) => {
  const q = text(req.query.q).replace(/^@/, '').toLowerCase();
  if (!q) return res.json({ users: [] });
  const users = listUsers(req, (u) => u.username.toLowerCase().includes(q));
  users.sort((a, b) => Number(!a.username.toLowerCase().startsWith(q)) - Number(!b.username.toLowerCase().startsWith(q)));
  res.json({ users: users.slice(0, 50) });
});

api.get('/users/suggested', (req, res) => {
  const users = listUsers(req, (u) => !isFollowing(req.user.id, u.id));
  users.sort((a, b) => b.followersCount - a.followersCount || b.id - a.id);
  res.json({ users: users.slice(0, 20) });
});

function targetUser(req, res) {
  const u = userById(idParam(req.params.id));
  if (!u || (u.banned && req.user.role !== 'admin')) {
    fail(res, 404, 'Utilisateur introuvable');
    return null;
  }
  return u;
}

api.get('/users/:id', (req, res) => {
  const u = targetUser(req, res);
  if (u) res.json({ user: userView(u, req.user.id) });
});

api.get('/users/:id/posts', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  const posts = canSee(req.user.id, u.id) ? db.posts.filter((p) => p.authorId === u.id) : [];
  res.json({ posts: posts.slice().reverse().map((p) => postView(p, req.user.id)) });
});

api.get('/users/:id/reels', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  const reels = canSee(req.user.id, u.id) ? db.reels.filter((r) => r.authorId === u.id) : [];
  res.json({ reels: reels.slice().reverse().map((r) => reelView(r, req.user.id)) });
});

api.post('/users/:id/follow', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  if (u.id === req.user.id) return fail(res, 400, 'Impossible de se suivre soi-même');
  if (isBlockedEither(req.user.id, u.id)) return fail(res, 403, 'Utilisateur bloqué');
  if (!isFollowing(req.user.id, u.id)) {
    db.follows.push({ followerId: req.user.id, followeeId: u.id, createdAt: nowIso() });
    notify(u.id, 'follow', req.user, {});
  }
  res.status(204).end();
});

api.delete('/users/:id/follow', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  remove(db.follows, (f) => f.followerId === req.user.id && f.followeeId === u.id);
  res.status(204).end();
});

api.post('/users/:id/block', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  if (u.id === req.user.id) return fail(res, 400, 'Impossible de se bloquer soi-même');
  if (!db.blocks.some((b) => b.blockerId === req.user.id && b.blockedId === u.id)) {
    db.blocks.push({ blockerId: req.user.id, blockedId: u.id, createdAt: nowIso() });
  }
  remove(db.follows, (f) => (f.followerId === req.user.id && f.followeeId === u.id) || (f.followerId === u.id && f.followeeId === req.user.id));
  res.json({ ok: true });
});

api.delete('/users/:id/block', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  remove(db.blocks, (b) => b.blockerId === req.user.id && b.blockedId === u.id);
  res.json({ ok: true });
});

api.get('/users/:id/followers', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  const ids = db.follows.filter((f) => f.followeeId === u.id).map((f) => f.followerId);
  res.json({ users: ids.map(userById).filter((x) => x && !x.banned).map((x) => userView(x, req.user.id)) });
});

api.get('/users/:id/following', (req, res) => {
  const u = targetUser(req, res);
  if (!u) return;
  const ids = db.follows.filter((f) => f.followerId === u.id).map((f) => f.followeeId);
  res.json({ users: ids.map(userById).filter((x) => x && !x.banned).map((x) => userView(x, req.user.id)) });
});

// ---- posts

function postOr404(req, res) {
  const p = db.posts.find((x) => x.id === idParam(req.params.id));
  if (!p || !canSee(req.user.id, p.authorId)) {
    fail(res, 404, 'Publication introuvable');
    return null;
  }
  return p;
}

api.get('/posts', (req, res) => {
  const me = req.user.id;
  const following = req.query.scope === 'following';
  const posts = db.posts
    .filter((p) => canSee(me, p.authorId) && (!following || p.authorId === me || isFollowing(me, p.authorId)))
    .slice(-200)
    .reverse();
  res.json({ posts: posts.map((p) => postView(p, me)) });
});

api.post('/posts', (req, res) => {
  const b = req.body || {};
  const mediaUrl = text(b.mediaUrl) || null;
  const caption = typeof b.caption === 'string' ? b.caption.slice(0, 5000) : '';
  const mediaType = ['text', 'image', 'video'].includes(b.mediaType) ? b.mediaType : (mediaUrl ? 'image' : 'text');
  if (!mediaUrl && !caption.trim()) return fail(res, 400, 'Publication vide');
  if (mediaType !== 'text' && !mediaUrl) return fail(res, 400, 'mediaUrl manquant');
  const post = { id: store.nextId('posts'), authorId: req.user.id, caption, mediaType, mediaUrl, createdAt: nowIso() };
  db.posts.push(post);
  res.status(201).json({ post: postView(post, req.user.id) });
});

api.get('/posts/liked', (req, res) => {
  const me = req.user.id;
  const ids = db.postLikes.filter((l) => l.userId === me).map((l) => l.postId).reverse();
  const posts = ids.map((id) => db.posts.find((p) => p.id === id)).filter((p) => p && canSee(me, p.authorId));
  res.json({ posts: posts.map((p) => postView(p, me)) });
});

api.get('/posts/bookmarked', (req, res) => {
  const me = req.user.id;
  const ids = db.postBookmarks.filter((b) => b.userId === me).map((b) => b.postId).reverse();
  const posts = ids.map((id) => db.posts.find((p) => p.id === id)).filter((p) => p && canSee(me, p.authorId));
  res.json({ posts: posts.map((p) => postView(p, me)) });
});

api.get('/posts/:id', (req, res) => {
  const p = postOr404(req, res);
  if (p) res.json({ post: postView(p, req.user.id) });
});

api.put('/posts/:id', (req, res) => {
  const p = postOr404(req, res);
  if (!p) return;
  if (p.authorId !== req.user.id && req.user.role !== 'admin') return fail(res, 403, 'Action non autorisée');
  if (typeof (req.body || {}).caption === 'string') p.caption = req.body.caption.slice(0, 5000);
  res.json({ post: postView(p, req.user.id) });
});

api.delete('/posts/:id', (req, res) => {
  const p = postOr404(req, res);
  if (!p) return;
  if (p.authorId !== req.user.id && req.user.role !== 'admin') return fail(res, 403, 'Action non autorisée');
  deletePostData(p.id);
  res.status(204).end();
});

// Likes, bookmarks and comments of posts and reels: t names the route base, the lookup, the
// collections, the id field of their rows, the comments' targetType and the notification types.
function engagementRoutes(t) {
  const mine = (req, x) => (row) => row[t.key] === x.id && row.userId === req.user.id;

  api.post(`/${t.base}/:id/like`, (req, res) => {
    const x = t.find(req, res);
    if (!x) return;
    if (!db[t.likes].some(mine(req, x))) {
      db[t.likes].push({ [t.key]: x.id, userId: req.user.id, createdAt: nowIso() });
      notify(x.authorId, t.likeType, req.user, { [t.key]: x.id });
    }
    res.status(204).end();
  });

  api.delete(`/${t.base}/:id/like`, (req, res) => {
    const x = t.find(req, res);
    if (!x) return;
    remove(db[t.likes], mine(req, x));
    res.status(204).end();
  });

  api.post(`/${t.base}/:id/bookmark`, (req, res) => {
    const x = t.find(req, res);
    if (!x) return;
    const had = db[t.bookmarks].some(mine(req, x));
    if (had) remove(db[t.bookmarks], mine(req, x));
    else db[t.bookmarks].push({ [t.key]: x.id, userId: req.user.id, createdAt: nowIso() });
    res.json({ bookmarked: !had });
  });

  api.get(`/${t.base}/:id/comments`, (req, res) => {
    const x = t.find(req, res);
    if (!x) return;
    const comments = db.comments.filter((c) => c.targetType === t.targetType && c.targetId === x.id && canSee(req.user.id, c.authorId));
    res.json({ comments: comments.map((c) => commentView(c, req.user.id)) });
  });

  api.post(`/${t.base}/:id/comments`, (req, res) => {
    const x = t.find(req, res);
    if (!x) return;
    const content = text((req.body || {}).content);
    if (!content) return fail(res, 400, 'Commentaire vide');
    const c = { id: store.nextId('comments'), targetType: t.targetType, targetId: x.id, authorId: req.user.id, text: content.slice(0, 2000), createdAt: nowIso() };
    db.comments.push(c);
    notify(x.authorId, t.commentType, req.user, { [t.key]: x.id });
    res.status(201).json({ comment: commentView(c, req.user.id) });
  });
}

engagementRoutes({
  base: 'posts', find: postOr404, likes: 'postLikes', bookmarks: 'postBookmarks', key: 'postId',
  targetType: 'post', likeType: 'like', commentType: 'comment',
});

// ---- hashtags (taken from post and reel captions)

function tagCounts(viewerId, sinceMs) {
  const counts = new Map();
  for (const item of [...db.posts, ...db.reels]) {
    if (!canSee(viewerId, item.authorId) || Date.parse(item.createdAt) < sinceMs) continue;
    for (const tag of tagsOf(item.caption)) counts.set(tag, (counts.get(tag) || 0) + 1);
  }
  return [...counts.entries()].map(([tag, count]) => ({ tag, count }))
    .sort((a, b) => b.count - a.count || a.tag.localeCompare(b.tag));
}

api.get('/hashtags/search', (req, res) => {
  const q = text(req.query.q).replace(/^#/, '').toLowerCase();
  const tags = tagCounts(req.user.id, 0).filter((t) => t.tag.includes(q));
  tags.sort((a, b) => Number(!a.tag.startsWith(q)) - Number(!b.tag.startsWith(q)));
  res.json({ hashtags: tags.slice(0, 20).map((t) => t.tag) });
});

api.get('/hashtags/trending', (req, res) => {
  res.json({ trending: tagCounts(req.user.id, Date.now() - 7 * 24 * 3600 * 1000).slice(0, 10) });
});

api.get('/hashtags/:name/posts', (req, res) => {
  const tag = String(req.params.name).replace(/^#/, '').toLowerCase();
  const posts = db.posts.filter((p) => canSee(req.user.id, p.authorId) && tagsOf(p.caption).includes(tag)).reverse();
  res.json({ posts: posts.map((p) => postView(p, req.user.id)) });
});

// ---- reels

const REEL_TEXT_FIELDS = ['caption', 'audioUrl', 'audioTitle', 'productName', 'productUrl', 'productPrice', 'productCurrency', 'effect'];

function reelOr404(req, res) {
  const r = db.reels.find((x) => x.id === idParam(req.params.id));
  if (!r || !canSee(req.user.id, r.authorId)) {
    fail(res, 404, 'Reel introuvable');
    return null;
  }
  return r;
}

function newReel(authorId, b, duetOfId) {
  const reel = {
    id: store.nextId('reels'),
    authorId,
    videoUrl: text(b.videoUrl),
    thumbnailUrl: null,
    speed: typeof b.speed === 'number' && b.speed > 0 ? b.speed : 1.0,
    duetOfId,
    split: duetOfId ? text(b.split) || 'vertical' : null,
    createdAt: nowIso(),
  };
  for (const f of REEL_TEXT_FIELDS) reel[f] = typeof b[f] === 'string' ? b[f] : null;
  db.reels.push(reel);
  return reel;
}

api.get('/reels', (req, res) => {
  let reels = db.reels.filter((r) => canSee(req.user.id, r.authorId)).slice(-200).reverse();
  // With a page, pages of 10 in the same order; without, the whole list.
  const page = Number.parseInt(req.query.page, 10);
  if (page >= 1) reels = reels.slice((page - 1) * 10, page * 10);
  res.json({ reels: reels.map((r) => reelView(r, req.user.id)) });
});

api.post('/reels', (req, res) => {
  const b = req.body || {};
  if (!text(b.videoUrl)) return fail(res, 400, 'videoUrl manquant');
  const reel = newReel(req.user.id, b, null);
  res.status(201).json({ reel: reelView(reel, req.user.id) });
});

api.get('/reels/bookmarked', (req, res) => {
  const me = req.user.id;
  const ids = db.reelBookmarks.filter((b) => b.userId === me).map((b) => b.reelId).reverse();
  const reels = ids.map((id) => db.reels.find((r) => r.id === id)).filter((r) => r && canSee(me, r.authorId));
  res.json({ reels: reels.map((r) => reelView(r, me)) });
});

api.get('/reels/:id', (req, res) => {
  const r = reelOr404(req, res);
  if (r) res.json({ reel: reelView(r, req.user.id) });
});

api.patch('/reels/:id', (req, res) => {
  const r = reelOr404(req, res);
  if (!r) return;
  if (r.authorId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  const b = req.body || {};
  for (const f of ['thumbnailUrl', ...REEL_TEXT_FIELDS]) if (typeof b[f] === 'string') r[f] = b[f];
  res.json({ reel: reelView(r, req.user.id) });
});

api.delete('/reels/:id', (req, res) => {
  const r = reelOr404(req, res);
  if (!r) return;
  if (r.authorId !== req.user.id && req.user.role !== 'admin') return fail(res, 403, 'Action non autorisée');
  deleteReelData(r.id);
  res.status(204).end();
});

engagementRoutes({
  base: 'reels', find: reelOr404, likes: 'reelLikes', bookmarks: 'reelBookmarks', key: 'reelId',
  targetType: 'reel', likeType: 'reel_like', commentType: 'reel_comment',
});

// A duet is stored as a new reel pointing at the original; the video is the uploaded one as is.
api.post('/reels/:id/duet', (req, res) => {
  const r = reelOr404(req, res);
  if (!r) return;
  const b = req.body || {};
  if (!text(b.videoUrl)) return fail(res, 400, 'videoUrl manquant');
  const reel = newReel(req.user.id, { videoUrl: b.videoUrl, caption: b.caption, split: b.split }, r.id);
  res.status(201).json({ reel: reelView(reel, req.user.id) });
});

api.get('/reels/:id/duets', (req, res) => {
  const r = reelOr404(req, res);
  if (!r) return;
  const reels = db.reels.filter((x) => x.duetOfId === r.id && canSee(req.user.id, x.authorId)).reverse();
  res.json({ reels: reels.map((x) => reelView(x, req.user.id)) });
});

// ---- stories and highlights

api.get('/stories', (req, res) => {
  const me = req.user.id;
  const stories = db.stories.filter((s) => !isExpired(s.expiresAt) && canSee(me, s.authorId)
    && (s.authorId === me || isFollowing(me, s.authorId)));
  stories.sort((a, b) => Number(b.authorId === me) - Number(a.authorId === me) || a.id - b.id);
  res.json({ stories: stories.map((s) => storyView(s, me)) });
});

api.post('/stories', (req, res) => {
  const mediaUrl = text((req.body || {}).mediaUrl);
  if (!mediaUrl) return fail(res, 400, 'mediaUrl manquant');
  const story = {
    id: store.nextId('stories'),
    authorId: req.user.id,
    mediaUrl,
    createdAt: nowIso(),
    expiresAt: new Date(Date.now() + STORY_TTL_MS).toISOString(),
  };
  db.stories.push(story);
  res.status(201).json({ story: storyView(story, req.user.id) });
});

api.delete('/stories/:id', (req, res) => {
  const s = db.stories.find((x) => x.id === idParam(req.params.id));
  if (!s) return fail(res, 404, 'Story introuvable');
  if (s.authorId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  deleteStoryData(s.id);
  res.status(204).end();
});

api.post('/stories/:id/view', (req, res) => {
  const s = db.stories.find((x) => x.id === idParam(req.params.id));
  if (!s || !canSee(req.user.id, s.authorId)) return fail(res, 404, 'Story introuvable');
  if (!db.storyViews.some((v) => v.storyId === s.id && v.userId === req.user.id)) {
    db.storyViews.push({ storyId: s.id, userId: req.user.id, viewedAt: nowIso() });
  }
  res.status(204).end();
});

api.get('/highlights', (req, res) => {
  const list = db.highlights.filter((h) => h.userId === req.user.id);
  res.json({ highlights: list.map((h) => highlightView(h, req.user.id)) });
});

api.get('/highlights/user/:userId', (req, res) => {
  const userId = idParam(req.params.userId);
  const list = canSee(req.user.id, userId) ? db.highlights.filter((h) => h.userId === userId) : [];
  res.json({ highlights: list.map((h) => highlightView(h, req.user.id)) });
});

api.post('/highlights', (req, res) => {
  const b = req.body || {};
  const name = text(b.name);
  if (!name) return fail(res, 400, 'Nom manquant');
  const wanted = Array.isArray(b.storyIds) ? b.storyIds.map(Number) : [];
  const stories = db.stories.filter((s) => s.authorId === req.user.id && wanted.includes(s.id));
  if (!stories.length) return fail(res, 400, 'Aucune story valide');
  const h = {
    id: store.nextId('highlights'),
    userId: req.user.id,
    name: name.slice(0, 60),
    coverUrl: text(b.coverUrl) || stories[0].mediaUrl,
    storyIds: stories.map((s) => s.id),
    createdAt: nowIso(),
  };
  db.highlights.push(h);
  res.status(201).json({ highlight: highlightView(h, req.user.id) });
});

api.delete('/highlights/:id', (req, res) => {
  const h = db.highlights.find((x) => x.id === idParam(req.params.id));
  if (!h) return fail(res, 404, 'Highlight introuvable');
  if (h.userId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  remove(db.highlights, (x) => x.id === h.id);
  res.status(204).end();
});

// ---- chats and messages (ciphertext is stored and relayed as is, never read)

function newMember(userId) {
  return {
    id: store.nextId('participants'),
    userId,
    joinedAt: nowIso(),
    isPinned: false,
    isMuted: false,
    isArchived: false,
    lastReadId: 0,
    lastDeliveredId: 0,
  };
}

function chatOr404(req, res) {
  const chat = db.chats.find((c) => c.id === idParam(req.params.id));
  if (!chat || !chatMember(chat, req.user.id)) {
    fail(res, 404, 'Discussion introuvable');
    return null;
  }
  return chat;
}

function messageOr404(req, res) {
  const m = db.messages.find((x) => x.id === idParam(req.params.id));
  const chat = m && db.chats.find((c) => c.id === m.chatId);
  if (!m || !chat || !chatMember(chat, req.user.id) || isExpired(m.expiresAt)) {
    fail(res, 404, 'Message introuvable');
    return {};
  }
  return { m, chat };
}

function blockedDirect(chat, userId) {
  const peer = chat.type === 'group' ? null : peerOf(chat, userId);
  return !!peer && (peer.banned || isBlockedEither(userId, peer.id));
}

function memberIds(chat) {
  return chat.members.map((m) => m.userId);
}

function maxMessageId(chatId) {
  const list = chatMessages(chatId);
  return list.length ? list[list.length - 1].id : 0;
}

api.get('/chats', (req, res) => {
  const me = req.user.id;
  const chats = db.chats.filter((c) => chatMember(c, me)).map((c) => chatView(c, me));
  const lastTime = (c) => (c.lastMessage ? c.lastMessage.id : 0);
  chats.sort((a, b) => Number(b.isPinned) - Number(a.isPinned) || lastTime(b) - lastTime(a) || b.id - a.id);
  res.json({ chats });
});

api.post('/chats', (req, res) => {
  const me = req.user.id;
  const peer = userById(Number((req.body || {}).userId));
  if (!peer || peer.banned) return fail(res, 404, 'Utilisateur introuvable');
  if (peer.id === me) return fail(res, 400, 'Impossible de discuter avec soi-même');
  if (isBlockedEither(me, peer.id)) return fail(res, 403, 'Utilisateur bloqué');
  let chat = db.chats.find((c) => c.type === 'direct' && chatMember(c, me) && chatMember(c, peer.id));
  if (!chat) {
    chat = { id: store.nextId('chats'), type: 'direct', name: null, groupKey: null, createdBy: me, createdAt: nowIso(), members: [newMember(me), newMember(peer.id)] };
    db.chats.push(chat);
  }
  res.json({ chat: chatView(chat, me) });
});

api.post('/chats/group', (req, res) => {
  const me = req.user.id;
  const b = req.body || {};
  const name = text(b.name);
  if (!name) return fail(res, 400, 'Nom du groupe manquant');
  const ids = [...new Set((Array.isArray(b.userIds) ? b.userIds : []).map(Number))]
    .filter((id) => id !== me && userById(id) && !userById(id).banned && !isBlockedEither(me, id));
  if (!ids.length) return fail(res, 400, 'Aucun membre valide');
  const chat = {
    id: store.nextId('chats'),
    type: 'group',
    name: name.slice(0, 80),
    groupKey: crypto.randomBytes(32).toString('base64'),
    createdBy: me,
    createdAt: nowIso(),
    members: [me, ...ids].map(newMember),
  };
  db.chats.push(chat);
  res.status(201).json({ chat: chatView(chat, me) });
});

api.patch('/chats/messages/:id', (req, res) => {
  const { m, chat } = messageOr404(req, res);
  if (!m) return;
  if (m.senderId !== req.user.id || m.deletedAt) return fail(res, 403, 'Action non autorisée');
  const ciphertext = (req.body || {}).ciphertext;
  if (typeof ciphertext !== 'string' || !ciphertext) return fail(res, 400, 'ciphertext manquant');
  m.ciphertext = ciphertext;
  m.editedAt = nowIso();
  emitTo(memberIds(chat), 'chat:edit', { id: m.id, chatId: m.chatId, ciphertext: m.ciphertext, editedAt: m.editedAt }, [`c:${chat.id}`]);
  res.json({ message: messageView(m, req.user.id) });
});

api.delete('/chats/messages/:id', (req, res) => {
  const { m, chat } = messageOr404(req, res);
  if (!m) return;
  if (m.senderId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  if (!m.deletedAt) {
    m.ciphertext = null;
    m.reactions = {};
    m.deletedAt = nowIso();
    emitTo(memberIds(chat), 'chat:delete', { id: m.id, chatId: m.chatId, deletedAt: m.deletedAt }, [`c:${chat.id}`]);
  }
  res.status(204).end();
});

// The same emoji again takes the reaction back.
api.post('/chats/messages/:id/reactions', (req, res) => {
  const { m, chat } = messageOr404(req, res);
  if (!m) return;
  const emoji = text((req.body || {}).emoji);
  if (!emoji || emoji.length > 16) return fail(res, 400, 'Emoji invalide');
  if (m.deletedAt) return fail(res, 400, 'Message supprimé');
  const users = m.reactions[emoji] || [];
  m.reactions[emoji] = users.includes(req.user.id) ? users.filter((id) => id !== req.user.id) : [...users, req.user.id];
  if (!m.reactions[emoji].length) delete m.reactions[emoji];
  emitTo(memberIds(chat), 'chat:reaction', { messageId: m.id, chatId: m.chatId, reactions: messageView(m, req.user.id).reactions }, [`c:${chat.id}`]);
  res.status(204).end();
});

api.get('/chats/:id', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  res.json(Object.assign({ chat: chatView(chat, req.user.id) }, peerReceipts(chat, req.user.id), {
    groupKey: chat.type === 'group' ? chat.groupKey : null,
  }));
});

api.get('/chats/:id/messages', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  const beforeId = idParam(req.query.beforeId);
  const limit = Math.min(Math.max(Number(req.query.limit) || 50, 1), 200);
  const older = chatMessages(chat.id).filter((m) => !beforeId || m.id < beforeId);
  const page = older.slice(-limit);
  res.json(Object.assign({
    messages: page.map((m) => messageView(m, req.user.id)),
    hasMore: older.length > page.length,
  }, peerReceipts(chat, req.user.id)));
});

api.post('/chats/:id/messages', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  const me = req.user.id;
  const b = req.body || {};
  if (typeof b.ciphertext !== 'string' || !b.ciphertext) return fail(res, 400, 'ciphertext manquant');
  if (blockedDirect(chat, me)) return fail(res, 403, 'Utilisateur bloqué');
  const clientId = text(b.clientId) || null;
  // The app's outbox sends the same clientId again until it gets a 2xx.
  const existing = clientId && db.messages.find((m) => m.chatId === chat.id && m.senderId === me && m.clientId === clientId);
  if (existing) return res.json({ message: messageView(existing, me) });
  const replyTo = Number(b.replyToId) > 0 ? db.messages.find((m) => m.id === Number(b.replyToId) && m.chatId === chat.id) : null;
  const ttl = Number(b.ttlSeconds);
  const m = {
    id: store.nextId('messages'),
    uuid: crypto.randomUUID(),
    chatId: chat.id,
    senderId: me,
    ciphertext: b.ciphertext,
    type: MESSAGE_TYPES.includes(b.type) ? b.type : 'text',
    clientId,
    replyToId: replyTo ? replyTo.id : null,
    reactions: {},
    createdAt: nowIso(),
    editedAt: null,
    deletedAt: null,
    expiresAt: ttl > 0 ? new Date(Date.now() + ttl * 1000).toISOString() : null,
  };
  db.messages.push(m);
  chatMember(chat, me).lastReadId = m.id;
  emitTo(memberIds(chat), 'chat:message', messageView(m, 0), [`c:${chat.id}`]);
  res.status(201).json({ message: messageView(m, me) });
});

api.post('/chats/:id/members', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  if (chat.type !== 'group') return fail(res, 400, 'Discussion privée');
  const u = userById(Number((req.body || {}).userId));
  if (!u || u.banned) return fail(res, 404, 'Utilisateur introuvable');
  if (isBlockedEither(req.user.id, u.id)) return fail(res, 403, 'Utilisateur bloqué');
  if (!chatMember(chat, u.id)) chat.members.push(newMember(u.id));
  res.status(204).end();
});

api.post('/chats/:id/read', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  const me = chatMember(chat, req.user.id);
  me.lastReadId = Math.max(me.lastReadId, maxMessageId(chat.id));
  me.lastDeliveredId = Math.max(me.lastDeliveredId, me.lastReadId);
  emitTo(memberIds(chat), 'chat:read', { chatId: chat.id, userId: req.user.id, lastMessageId: me.lastReadId }, [`c:${chat.id}`]);
  res.status(204).end();
});

function markDelivered(chat, userId, lastMessageId) {
  const me = chatMember(chat, userId);
  const max = maxMessageId(chat.id);
  const upTo = lastMessageId > 0 ? Math.min(lastMessageId, max) : max;
  if (upTo <= me.lastDeliveredId) return;
  me.lastDeliveredId = upTo;
  emitTo(memberIds(chat), 'chat:delivered', { chatId: chat.id, userId, lastDeliveredMessageId: upTo }, [`c:${chat.id}`]);
}

api.post('/chats/:id/delivered', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  markDelivered(chat, req.user.id, Number((req.body || {}).lastMessageId) || 0);
  res.status(204).end();
});

// Only the flags present in the request change.
api.patch('/chats/:id/preferences', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  const me = chatMember(chat, req.user.id);
  const b = req.body || {};
  for (const f of ['isPinned', 'isMuted', 'isArchived']) if (typeof b[f] === 'boolean') me[f] = b[f];
  res.status(204).end();
});

function removeChatMember(chat, userId) {
  chat.members = chat.members.filter((m) => m.userId !== userId);
  if (io) io.in(`u:${userId}`).socketsLeave(`c:${chat.id}`);
  if (!chat.members.length) {
    remove(db.chats, (c) => c.id === chat.id);
    remove(db.messages, (m) => m.chatId === chat.id);
  }
}

api.delete('/chats/:id/members/me', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  if (chat.type !== 'group') return fail(res, 400, 'Discussion privée');
  removeChatMember(chat, req.user.id);
  res.status(204).end();
});

api.delete('/chats/:id/members/:userId', (req, res) => {
  const chat = chatOr404(req, res);
  if (!chat) return;
  if (chat.type !== 'group') return fail(res, 400, 'Discussion privée');
  if (chat.createdBy !== req.user.id) return fail(res, 403, 'Réservé au créateur du groupe');
  const userId = idParam(req.params.userId);
  if (!chatMember(chat, userId)) return fail(res, 404, 'Membre introuvable');
  removeChatMember(chat, userId);
  res.status(204).end();
});

// ---- notifications

api.get('/notifications', (req, res) => {
  const list = db.notifications.filter((n) => n.userId === req.user.id).slice(-200).reverse();
  res.json({ notifications: list });
});

api.get('/notifications/unread-count', (req, res) => {
  res.json({ count: db.notifications.filter((n) => n.userId === req.user.id && !n.read).length });
});

api.post('/notifications/read', (req, res) => {
  for (const n of db.notifications) if (n.userId === req.user.id) n.read = true;
  res.status(204).end();
});

api.delete('/notifications/:id', (req, res) => {
  const id = idParam(req.params.id);
  const n = db.notifications.find((x) => x.id === id && x.userId === req.user.id);
  if (!n) return fail(res, 404, 'Notification introuvable');
  remove(db.notifications, (x) => x === n);
  res.status(204).end();
});

// ---- uploads (multipart part "file"; served back under /uploads/ with Range support)

api.post('/upload', upload.single('file'), (req, res) => {
  if (!req.file) return fail(res, 400, 'Fichier manquant (champ "file")');
  const kind = String(req.file.mimetype || '').split('/')[0];
  const type = ['image', 'video', 'audio'].includes(kind) ? kind : 'file';
  res.status(201).json({ url: `/uploads/${req.file.filename}`, type });
});

// ---- calls

function callOr404(req, res) {
  const c = db.calls.find((x) => x.id === idParam(req.params.id));
  if (!c || (c.callerId !== req.user.id && c.calleeId !== req.user.id)) {
    fail(res, 404, 'Appel introuvable');
    return null;
  }
  return c;
}

function otherParty(call, userId) {
  return call.callerId === userId ? call.calleeId : call.callerId;
}

function finishCall(call, status) {
  call.status = status;
  call.endedAt = nowIso();
}

api.post('/calls/initiate', (req, res) => {
  const b = req.body || {};
  const callee = userById(Number(b.calleeId));
  if (!callee || callee.banned) return fail(res, 404, 'Utilisateur introuvable');
  if (callee.id === req.user.id) return fail(res, 400, 'Impossible de s\'appeler soi-même');
  if (isBlockedEither(req.user.id, callee.id)) return fail(res, 403, 'Utilisateur bloqué');
  const call = {
    id: store.nextId('calls'),
    callerId: req.user.id,
    calleeId: callee.id,
    video: !!b.video,
    status: 'ringing',
    startedAt: nowIso(),
    answeredAt: null,
    endedAt: null,
  };
  db.calls.push(call);
  emitTo([callee.id], 'call:incoming', { id: call.id, callerId: req.user.id, callerName: req.user.username, video: call.video });
  res.status(201).json({ call: { id: call.id, status: call.status } });
});

api.get('/calls/missed', (req, res) => {
  const calls = db.calls.filter((c) => c.calleeId === req.user.id && c.status === 'missed').reverse();
  res.json({ calls: calls.map((c) => callView(c, req.user.id)) });
});

api.get('/calls/group/active', (req, res) => {
  const chatId = idParam(req.query.chatId);
  const chat = db.chats.find((c) => c.id === chatId);
  if (!chat || !chatMember(chat, req.user.id)) return fail(res, 404, 'Discussion introuvable');
  const m = db.meetings.find((x) => x.chatId === chatId && !x.endedAt);
  res.json({ active: !!m, meeting: m ? meetingSummary(m) : null });
});

api.post('/calls/group/initiate', (req, res) => {
  const b = req.body || {};
  const chat = db.chats.find((c) => c.id === Number(b.chatId));
  if (!chat || !chatMember(chat, req.user.id)) return fail(res, 404, 'Discussion introuvable');
  if (chat.type !== 'group') return fail(res, 400, 'Discussion privée');
  let m = db.meetings.find((x) => x.chatId === chat.id && !x.endedAt);
  if (!m) {
    m = {
      id: store.nextId('meetings'),
      name: chat.name,
      hostId: req.user.id,
      passwordHash: null,
      live: false,
      video: !!b.video,
      chatId: chat.id,
      members: [],
      invited: [],
      createdAt: nowIso(),
      endedAt: null,
    };
    db.meetings.push(m);
    const others = memberIds(chat).filter((id) => id !== req.user.id);
    emitTo(others, 'call:group-incoming', groupIncoming(m, req.user, m.video));
    emitTo(memberIds(chat), 'chat:group-call-status', { chatId: chat.id, active: true, roomId: m.id, callerName: req.user.username, video: m.video });
  }
  if (!m.members.includes(req.user.id)) m.members.push(req.user.id);
  res.json({ meeting: meetingDetail(m, req.user.id) });
});

api.put('/calls/:id/answer', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.calleeId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  if (c.status !== 'ringing') return fail(res, 409, 'Appel terminé');
  c.status = 'accepted';
  c.answeredAt = nowIso();
  emitTo([c.callerId], 'call:accepted', { callId: c.id });
  res.status(204).end();
});

api.put('/calls/:id/reject', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.calleeId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  if (c.status === 'ringing') {
    finishCall(c, 'rejected');
    emitTo([c.callerId], 'call:rejected', { callId: c.id });
  }
  res.status(204).end();
});

api.put('/calls/:id/reject-with-message', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.calleeId !== req.user.id) return fail(res, 403, 'Action non autorisée');
  const message = text((req.body || {}).message);
  if (c.status === 'ringing') {
    finishCall(c, 'rejected');
    if (message) {
      emitTo([c.callerId], 'call:chat-message', { callId: c.id, senderId: req.user.id, senderName: req.user.username, text: message.slice(0, 500) });
    }
    emitTo([c.callerId], 'call:rejected', { callId: c.id, message });
  }
  res.json({ ok: true });
});

// A call that ends before it was answered is a missed call for the callee.
api.put('/calls/:id/end', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.status === 'ringing' || c.status === 'accepted') {
    finishCall(c, c.status === 'ringing' ? 'missed' : 'ended');
    emitTo([otherParty(c, req.user.id)], 'call:ended', { callId: c.id });
  }
  res.status(204).end();
});

api.put('/calls/:id/missed', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.status === 'ringing') {
    finishCall(c, 'missed');
    emitTo([otherParty(c, req.user.id)], 'call:ended', { callId: c.id });
  }
  res.status(204).end();
});

// Turns a one-to-one call into a group room: the peer is moved over, the invitee is rung.
api.post('/calls/:id/invite', (req, res) => {
  const c = callOr404(req, res);
  if (!c) return;
  if (c.status !== 'ringing' && c.status !== 'accepted') return fail(res, 409, 'Appel terminé');
  const b = req.body || {};
  const invitee = userById(Number(b.userId));
  if (!invitee || invitee.banned) return fail(res, 404, 'Utilisateur introuvable');
  if (isBlockedEither(req.user.id, invitee.id)) return fail(res, 403, 'Utilisateur bloqué');
  const peerId = otherParty(c, req.user.id);
  const m = {
    id: store.nextId('meetings'),
    name: 'Appel de groupe',
    hostId: req.user.id,
    passwordHash: null,
    live: false,
    video: !!b.video,
    chatId: null,
    members: [req.user.id],
    invited: [peerId, invitee.id],
    createdAt: nowIso(),
    endedAt: null,
  };
  db.meetings.push(m);
  finishCall(c, 'ended');
  emitTo([peerId], 'call:upgrade-to-group', { roomId: m.id, roomName: m.name, video: m.video });
  emitTo([invitee.id], 'call:group-incoming', groupIncoming(m, req.user, m.video));
  res.json({ roomName: m.name, roomId: m.id });
});

// ---- meetings (live or not, optional password)

function meetingOr404(req, res) {
  const m = activeMeeting(idParam(req.params.id));
  if (!m) fail(res, 404, 'Réunion introuvable ou terminée');
  return m;
}

api.get('/meetings', (req, res) => {
  const me = req.user.id;
  const live = req.query.live === '1' || req.query.live === 'true';
  const list = db.meetings.filter((m) => !m.endedAt && (live
    ? m.live && canSee(me, m.hostId)
    : m.hostId === me || m.members.includes(me) || m.invited.includes(me)));
  res.json({ meetings: list.reverse().map(meetingSummary) });
});

api.post('/meetings', async (req, res) => {
  const b = req.body || {};
  const name = text(b.name);
  if (!name) return fail(res, 400, 'Nom manquant');
  const password = typeof b.password === 'string' && b.password ? b.password : null;
  const m = {
    id: store.nextId('meetings'),
    name: name.slice(0, 80),
    hostId: req.user.id,
    passwordHash: password ? await hashPassword(password) : null,
    live: !!b.live,
    video: true,
    chatId: null,
    members: [req.user.id],
    invited: [],
    createdAt: nowIso(),
    endedAt: null,
  };
  db.meetings.push(m);
  res.status(201).json({ meeting: meetingDetail(m, req.user.id) });
});

api.post('/meetings/:id/join', async (req, res) => {
  const m = meetingOr404(req, res);
  if (!m) return;
  const me = req.user.id;
  if (!m.members.includes(me)) {
    const free = m.hostId === me || m.invited.includes(me) || !m.passwordHash;
    if (!free && !(await checkPassword((req.body || {}).password || '', m.passwordHash))) return fail(res, 403, 'Mot de passe incorrect');
    m.members.push(me);
    emitViewers(m);
  }
  res.json({ meeting: meetingDetail(m, me) });
});

api.post('/meetings/:id/invite', (req, res) => {
  const m = meetingOr404(req, res);
  if (!m) return;
  if (m.hostId !== req.user.id && !m.members.includes(req.user.id)) return fail(res, 403, 'Action non autorisée');
  const b = req.body || {};
  const invitee = userById(Number(b.userId));
  if (!invitee || invitee.banned) return fail(res, 404, 'Utilisateur introuvable');
  if (isBlockedEither(req.user.id, invitee.id)) return fail(res, 403, 'Utilisateur bloqué');
  if (!m.invited.includes(invitee.id)) m.invited.push(invitee.id);
  emitTo([invitee.id], 'call:group-incoming', groupIncoming(m, req.user, b.video));
  res.json({ ok: true });
});

api.post('/meetings/:id/leave', (req, res) => {
  const m = meetingById(idParam(req.params.id));
  if (!m) return fail(res, 404, 'Réunion introuvable');
  leaveMeeting(m, req.user.id);
  res.json({ ok: true });
});

// ---- reports

api.post('/reports', (req, res) => {
  const b = req.body || {};
  const list = b.targetType === 'post' ? db.posts : b.targetType === 'reel' ? db.reels : null;
  if (!list) return fail(res, 400, 'targetType invalide');
  if (!list.some((x) => x.id === Number(b.targetId))) return fail(res, 404, 'Contenu introuvable');
  db.reports.push({
    id: store.nextId('reports'),
    reporterId: req.user.id,
    targetType: b.targetType,
    targetId: Number(b.targetId),
    reason: text(b.reason).slice(0, 500),
    createdAt: nowIso(),
  });
  res.status(201).json({ ok: true });
});

// ---- admin

api.use('/admin', requireAdmin);

function socketsOnline() {
  return { online: io ? io.engine.clientsCount : 0 };
}

api.get('/admin/overview', (req, res) => {
  res.json({
    users: db.users.length,
    posts: db.posts.length,
    reels: db.reels.length,
    stories: db.stories.filter((s) => !isExpired(s.expiresAt)).length,
    messages: db.messages.length,
    chats: db.chats.length,
    calls: db.calls.length,
    reports: db.reports.length,
    sockets: socketsOnline(),
  });
});

api.get('/admin/users', (req, res) => {
  res.json({ users: db.users.map((u) => userView(u, req.user.id)) });
});

api.post('/admin/users/:id/ban', (req, res) => {
  const u = userById(idParam(req.params.id));
  if (!u) return fail(res, 404, 'Utilisateur introuvable');
  if (u.id === req.user.id) return fail(res, 400, 'Impossible de se bannir soi-même');
  u.banned = true;
  revokeTokens(u.id);
  if (io) io.in(`u:${u.id}`).disconnectSockets(true);
  res.json({ ok: true });
});

api.put('/admin/users/:id', (req, res) => {
  const u = userById(idParam(req.params.id));
  if (!u) return fail(res, 404, 'Utilisateur introuvable');
  updateProfile(req, res, u);
});

api.delete('/admin/users/:id', (req, res) => {
  const u = userById(idParam(req.params.id));
  if (!u) return fail(res, 404, 'Utilisateur introuvable');
  if (u.id === req.user.id) return fail(res, 400, 'Impossible de se supprimer depuis l\'administration');
  deleteUserData(u.id);
  res.status(204).end();
});

api.delete('/admin/posts/:id', (req, res) => {
  const id = idParam(req.params.id);
  if (!db.posts.some((p) => p.id === id)) return fail(res, 404, 'Publication introuvable');
  deletePostData(id);
  res.status(204).end();
});

api.delete('/admin/reels/:id', (req, res) => {
  const id = idParam(req.params.id);
  if (!db.reels.some((r) => r.id === id)) return fail(res, 404, 'Reel introuvable');
  deleteReelData(id);
  res.status(204).end();
});

function percent(part, whole) {
  return `${whole ? Math.round((100 * part) / whole) : 0}%`;
}

api.get('/admin/messaging-health', (req, res) => {
  const dayAgo = Date.now() - 24 * 3600 * 1000;
  const types = { text: 0, voice: 0, image: 0, video: 0, file: 0 };
  let recipients = 0;
  let delivered = 0;
  let read = 0;
  for (const m of db.messages) {
    types[m.type] = (types[m.type] || 0) + 1;
    const chat = db.chats.find((c) => c.id === m.chatId);
    for (const member of chat ? chat.members : []) {
      if (member.userId === m.senderId) continue;
      recipients += 1;
      if (Math.max(member.lastDeliveredId, member.lastReadId) >= m.id) delivered += 1;
      if (member.lastReadId >= m.id) read += 1;
    }
  }
  res.json({
    totalMessages: db.messages.length,
    messagesLast24h: db.messages.filter((m) => Date.parse(m.createdAt) >= dayAgo).length,
    typesBreakdown: types,
    receipts: {
      estimatedDeliveryRate: percent(delivered, recipients),
      estimatedReadRate: percent(read, recipients),
      participantsTracked: db.chats.reduce((n, c) => n + c.members.length, 0),
    },
    ephemeral: {
      activeExpiring: db.messages.filter((m) => m.expiresAt && !isExpired(m.expiresAt)).length,
      purgedEphemeral: db.messages.filter((m) => isExpired(m.expiresAt)).length,
    },
  });
});

api.get('/admin/network', (req, res) => {
  const ifaces = [];
  for (const [name, addrs] of Object.entries(os.networkInterfaces())) {
    for (const a of addrs || []) if (a.family === 'IPv4') ifaces.push({ name, address: a.address });
  }
  res.json({ host: os.hostname(), platform: `${os.platform()} ${os.release()}`, ifaces, sockets: socketsOnline() });
});

api.get('/admin/siblings', (req, res) => {
  res.json({
    self: {
      service: 'backend stand-in',
      port: PORT,
      status: 'ONLINE',
      uptimeSec: Math.round((Date.now() - STARTED_AT) / 1000),
      memoryRssMb: Math.round(process.memoryUsage().rss / (1024 * 1024)),
    },
    database: { service: 'JSON file store', port: 0, status: 'ONLINE', latencyMs: 0 },
    siblings: [],
    liveSockets: socketsOnline(),
  });
});

api.use((req, res) => fail(res, 404, 'Route inconnue'));

api.use((err, req, res, next) => {
  if (err instanceof multer.MulterError) return fail(res, 400, `Envoi refusé : ${err.message}`);
  if (err.type === 'entity.parse.failed') return fail(res, 400, 'JSON invalide');
  if (err.status && err.status < 500) return fail(res, err.status, err.message);
  console.error(err);
  fail(res, 500, 'Erreur serveur');
});

// ---------------------------------------------------------------- SSO sign-in page (opened by the app in a browser)

function escapeHtml(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
}

function ssoPage(res, q, error) {
  res.type('html').send(`<!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>Connexion</title><h1>Connexion</h1>${error ? `<p>${escapeHtml(error)}</p>` : ''}
<form method="post" action="/sso/authorize">
<input type="hidden" name="client_id" value="${escapeHtml(q.client_id)}">
<input type="hidden" name="redirect_uri" value="${escapeHtml(q.redirect_uri)}">
<input type="hidden" name="state" value="${escapeHtml(q.state)}">
<input type="hidden" name="code_challenge" value="${escapeHtml(q.code_challenge)}">
<input type="hidden" name="code_challenge_method" value="${escapeHtml(q.code_challenge_method)}">
<p><input name="email" type="email" placeholder="Email" required></p>
<p><input name="password" type="password" placeholder="Mot de passe" required></p>
<p><button type="submit">Se connecter</button></p></form>`);
}

// PKCE (RFC 7636) is required, with its S256 method only.
function ssoRequestOk(q) {
  return q.client_id === SSO_CLIENT_ID && SSO_REDIRECTS.includes(q.redirect_uri)
    && q.code_challenge_method === 'S256' && /^[A-Za-z0-9_-]{43}$/.test(q.code_challenge || '');
}

function pkceChallenge(verifier) {
  return crypto.createHash('sha256').update(verifier, 'ascii').digest('base64url');
}

app.get('/sso/authorize', (req, res) => {
  if (!ssoRequestOk(req.query)) return res.status(400).type('text').send('client_id, redirect_uri or PKCE challenge not allowed');
  ssoPage(res, req.query);
});

app.post('/sso/authorize', express.urlencoded({ extended: false }), async (req, res) => {
  const b = req.body || {};
  if (!ssoRequestOk(b)) return res.status(400).type('text').send('client_id, redirect_uri or PKCE challenge not allowed');
  const user = userByEmail(b.email);
  if (!user || user.banned || !(await checkPassword(b.password, user.passwordHash))) {
    return ssoPage(res.status(401), b, 'Email ou mot de passe incorrect');
  }
  const code = crypto.randomBytes(24).toString('hex');
  db.ssoCodes.push({ code, userId: user.id, redirectUri: b.redirect_uri, codeChallenge: b.code_challenge, expiresAt: new Date(Date.now() + SSO_TTL_MS).toISOString() });
  store.save();
  const query = new URLSearchParams({ code, state: b.state || '' });
  res.redirect(302, `${b.redirect_uri}?${query}`);
});

// ---------------------------------------------------------------- Socket.IO

const server = http.createServer(app);
io = new Server(server, { serveClient: false });

io.use((socket, next) => {
  const auth = socket.handshake.auth || {};
  const user = userForAccessToken(typeof auth.token === 'string' ? auth.token : '');
  if (!user) return next(new Error('unauthorized'));
  socket.data.userId = user.id;
  socket.data.meetings = new Set();
  next();
});

function payload(value) {
  return value && typeof value === 'object' ? value : {};
}

function leaveMeetingSocket(socket, m) {
  socket.leave(`m:${m.id}`);
  socket.data.meetings.delete(m.id);
  const present = presence.get(m.id);
  const sockets = present && present.get(socket.data.userId);
  if (sockets) sockets.delete(socket.id);
  if (!sockets || sockets.size === 0) leaveMeeting(m, socket.data.userId);
}

io.on('connection', (socket) => {
  const userId = socket.data.userId;
  const me = () => userById(userId);
  socket.join(`u:${userId}`);
  onlineSockets.set(userId, (onlineSockets.get(userId) || 0) + 1);

  socket.on('system:ping', (ack) => {
    const u = me();
    if (u) u.lastSeenAt = nowIso();
    if (typeof ack === 'function') ack({ ok: true });
  });

  // The app sends the chat id as a bare number.
  socket.on('chat:join', (value) => {
    const chatId = Number(typeof value === 'object' && value ? value.chatId : value);
    const chat = db.chats.find((c) => c.id === chatId);
    if (chat && chatMember(chat, userId)) socket.join(`c:${chat.id}`);
  });

  socket.on('chat:typing', (value) => {
    const p = payload(value);
    const chat = db.chats.find((c) => c.id === Number(p.chatId));
    if (!chat || !chatMember(chat, userId)) return;
    const others = memberIds(chat).filter((id) => id !== userId);
    emitTo(others, 'chat:typing', { chatId: chat.id, typing: !!p.typing, userId });
  });

  socket.on('chat:delivered', (value) => {
    const p = payload(value);
    const chat = db.chats.find((c) => c.id === Number(p.chatId));
    if (!chat || !chatMember(chat, userId)) return;
    markDelivered(chat, userId, Number(p.lastMessageId) || 0);
    store.save();
  });

  socket.on('call:signal', (value) => {
    const p = payload(value);
    const call = db.calls.find((c) => c.id === Number(p.callId));
    if (!call || (call.status !== 'ringing' && call.status !== 'accepted')) return;
    if (call.callerId !== userId && call.calleeId !== userId) return;
    const to = otherParty(call, userId);
    if (Number(p.to) !== to) return;
    emitTo([to], 'call:signal', { callId: call.id, from: userId, type: p.type, sdp: p.sdp, ice: p.ice });
  });

  socket.on('call:chat-message', (value) => {
    const p = payload(value);
    const call = db.calls.find((c) => c.id === Number(p.callId));
    if (!call || (call.callerId !== userId && call.calleeId !== userId)) return;
    const message = text(p.text);
    if (!message) return;
    emitTo([otherParty(call, userId)], 'call:chat-message', { callId: call.id, senderId: userId, senderName: me().username, text: message.slice(0, 500) });
  });

  socket.on('meeting:join', (value) => {
    const p = payload(value);
    const m = activeMeeting(Number(p.roomId));
    if (!m || !mayEnterMeeting(m, userId)) return;
    const username = me().username;
    if (!presence.has(m.id)) presence.set(m.id, new Map());
    const present = presence.get(m.id);
    for (const otherId of present.keys()) {
      if (otherId !== userId) socket.emit('meeting:peer-joined', { roomId: m.id, userId: otherId, username: userById(otherId).username });
    }
    const firstSocket = !present.has(userId);
    if (firstSocket) present.set(userId, new Set());
    present.get(userId).add(socket.id);
    socket.join(`m:${m.id}`);
    socket.data.meetings.add(m.id);
    if (!m.members.includes(userId)) m.members.push(userId);
    if (firstSocket) socket.to(`m:${m.id}`).emit('meeting:peer-joined', { roomId: m.id, userId, username });
    emitViewers(m);
    store.save();
  });

  socket.on('meeting:signal', (value) => {
    const p = payload(value);
    const m = activeMeeting(Number(p.roomId));
    const to = Number(p.to);
    if (!m || !socket.data.meetings.has(m.id) || !m.members.includes(userId) || !m.members.includes(to)) return;
    emitTo([to], 'meeting:signal', { roomId: m.id, from: userId, type: p.type, sdp: p.sdp, ice: p.ice });
  });

  // Comments go to the whole room, the sender included (live rooms show them from the echo only).
  socket.on('meeting:comment', (value) => {
    const p = payload(value);
    const m = activeMeeting(Number(p.roomId));
    const message = text(p.text);
    if (!m || !socket.data.meetings.has(m.id) || !message) return;
    io.to(`m:${m.id}`).emit('meeting:comment', { roomId: m.id, userId, username: me().username, text: message.slice(0, 500) });
  });

  socket.on('meeting:like', (value) => {
    const m = activeMeeting(Number(payload(value).roomId));
    if (!m || !socket.data.meetings.has(m.id)) return;
    socket.to(`m:${m.id}`).emit('meeting:like', { roomId: m.id, userId });
  });

  socket.on('meeting:leave', (value) => {
    const m = meetingById(Number(payload(value).roomId));
    if (m && socket.data.meetings.has(m.id)) leaveMeetingSocket(socket, m);
  });

  socket.on('disconnect', () => {
    const left = (onlineSockets.get(userId) || 1) - 1;
    if (left > 0) onlineSockets.set(userId, left);
    else onlineSockets.delete(userId);
    const u = me();
    if (u) u.lastSeenAt = nowIso();
    for (const id of [...socket.data.meetings]) {
      const m = meetingById(id);
      if (m) leaveMeetingSocket(socket, m);
    }
    store.save();
  });
});

// ---------------------------------------------------------------- start

// Calls and rooms from a previous run cannot go on: nobody is connected any more.
for (const c of db.calls) if (c.status === 'ringing' || c.status === 'accepted') finishCall(c, c.status === 'ringing' ? 'missed' : 'ended');
for (const m of db.meetings) if (!m.endedAt) m.endedAt = nowIso();
store.flush();

server.listen(PORT, '127.0.0.1', () => {
  console.log(`listening ${PORT}`);
});

function shutdown() {
  store.flush();
  process.exit(0);
}
process.on('SIGINT', shutdown);
process.on('SIGTERM', shutdown);
