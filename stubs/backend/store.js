// In-memory data store of the backend stand-in, saved as one JSON file (DATA_DIR/store.json).
'use strict';

const fs = require('fs');
const path = require('path');

const COLLECTIONS = [
  'users', 'accessTokens', 'sessions', 'resetCodes', 'ssoCodes', 'follows', 'blocks',
  'posts', 'postLikes', 'postBookmarks', 'comments', 'reels', 'reelLikes', 'reelBookmarks',
  'stories', 'storyViews', 'highlights', 'chats', 'messages', 'calls', 'meetings',
  'notifications', 'reports',
];

function emptyDb() {
  const db = { seq: {} };
  for (const name of COLLECTIONS) db[name] = [];
  return db;
}

class Store {
  constructor(dataDir) {
    this.file = path.join(dataDir, 'store.json');
    this.db = emptyDb();
    this.timer = null;
  }

  // Loads the saved file if there is one; returns false when the store starts empty.
  load() {
    if (!fs.existsSync(this.file)) return false;
    const saved = JSON.parse(fs.readFileSync(this.file, 'utf8'));
    this.db = Object.assign(emptyDb(), saved);
    return true;
  }

  // Adds the seed users (with their password hashes) to an empty store.
  seed(seedFile) {
    const seed = JSON.parse(fs.readFileSync(seedFile, 'utf8'));
    for (const u of seed.users) {
      this.db.users.push(Object.assign({
        role: 'user', publicKey: null, bio: '', avatarUrl: null, banned: false,
        createdAt: new Date().toISOString(), lastSeenAt: null,
      }, u));
      this.db.seq.users = Math.max(this.db.seq.users || 0, u.id);
    }
  }

  nextId(name) {
    this.db.seq[name] = (this.db.seq[name] || 0) + 1;
    return this.db.seq[name];
  }

  // Writes the file shortly after a change; several changes in a row give one write.
  save() {
    if (this.timer) return;
    this.timer = setTimeout(() => {
      this.timer = null;
      this.flush();
    }, 200);
  }

  flush() {
    const tmp = this.file + '.tmp';
    fs.writeFileSync(tmp, JSON.stringify(this.db));
    fs.renameSync(tmp, this.file);
  }
}

module.exports = { Store };
