/* Security: access password, access permissions (*RequiresPassword), encryption modes and the record cipher.
   A record is encrypted field by field: each stored value of a field marked encrypted becomes the hex text of
   salt(4) check(4) data^keystream, keyed from the password and the salt; the check detects a wrong password. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned long long u64;

static u64 mix(u64 z)
{
    z += 0x9E3779B97F4A7C15ULL;
    z = (z ^ z >> 30) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ z >> 27) * 0x94D049BB133111EBULL;
    return z ^ z >> 31;
}

static u64 key(const char *pw, unsigned salt)
{
    u64 h = 0xCBF29CE484222325ULL ^ salt;
    for (const unsigned char *p = (const unsigned char *)pw; *p; p++) h = (h ^ *p) * 0x100000001B3ULL;
    return mix(h);
}

static unsigned check(u64 k) { return (unsigned)mix(k ^ 0x5EC0DE5EC0DEULL); }
static unsigned char stream(u64 k, int i) { return (unsigned char)(mix(k + (u64)(i / 8 + 1) * 0x632BE59BD9B4E019ULL) >> (i % 8 * 8)); }

static u64 seed;
void hb_reset_security(void) { seed = 0; }

/* fields whose value is stored in the record (derived, link and heading fields have none) */
static int encf(const DB *db, int f)
{
    return db->s.field[f].encrypted && hb_stores(db->s.field[f].type);
}

static int anyencf(const DB *db)
{
    for (int f = 0; f < HB_FIELDS; f++) if (encf(db, f)) return 1;
    return 0;
}

static void encval(Record *r, int f, const char *pw)
{
    static const char hex[] = "0123456789abcdef";
    int n = r->v[f].len, m = 8 + n;
    unsigned char *b = malloc(m);
    char *o = malloc(2 * m + 1);
    if (!seed) seed = (u64)time(NULL) ^ (u64)clock() << 32;
    seed = mix(seed);
    unsigned salt = (unsigned)seed;
    u64 k = key(pw, salt);
    unsigned c = check(k);
    for (int i = 0; i < 4; i++) { b[i] = salt >> (24 - 8 * i); b[4 + i] = c >> (24 - 8 * i); }
    for (int i = 0; i < n; i++) b[8 + i] = (unsigned char)r->v[f].s[i] ^ stream(k, i);
    for (int i = 0; i < m; i++) { o[2 * i] = hex[b[i] >> 4]; o[2 * i + 1] = hex[b[i] & 15]; }
    hb_setbin(r, f, o, 2 * m);
    free(b); free(o);
}

static int nib(char c) { return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1; }

/* the value's bytes in b (malloc'd, len returned); -1 = cipher text of another password, -2 = no cipher text
   (a value SaveRecord stamped after the encryption, e.g. a modification date) */
static int decval(const Record *r, int f, const char *pw, unsigned char **b)
{
    int n = r->v[f].len / 2;
    const char *s = r->v[f].s;
    if (n < 8 || r->v[f].len % 2) return -2;
    *b = malloc(n);
    for (int i = 0; i < n; i++) {
        int h = nib(s[2 * i]), l = nib(s[2 * i + 1]);
        if (h < 0 || l < 0) { free(*b); return -2; }
        (*b)[i] = h << 4 | l;
    }
    unsigned salt = 0, c = 0;
    for (int i = 0; i < 4; i++) { salt = salt << 8 | (*b)[i]; c = c << 8 | (*b)[4 + i]; }
    u64 k = key(pw, salt);
    if (check(k) != c) { free(*b); return -1; }
    for (int i = 8; i < n; i++) (*b)[i] ^= stream(k, i - 8);
    return n;
}

/* 1 = encrypted now */
int hb_encrypt_rec(DB *db, Record *r, const char *pw)
{
    if ((r->flags & REC_ENCRYPTED) || !anyencf(db)) return 0;
    for (int f = 0; f < HB_FIELDS; f++) if (encf(db, f)) encval(r, f, pw);
    r->flags = (r->flags & ~REC_WASENC) | REC_ENCRYPTED;
    return 1;
}

/* 1 = decrypted (or not encrypted), 0 = the password does not decrypt it (record unchanged) */
int hb_decrypt_rec(DB *db, Record *r, const char *pw)
{
    unsigned char *b;
    if (!(r->flags & REC_ENCRYPTED)) return 1;
    for (int f = 0; f < HB_FIELDS; f++)
        if (encf(db, f)) { int n = decval(r, f, pw, &b); if (n == -1) return 0; if (n >= 0) free(b); }
    for (int f = 0; f < HB_FIELDS; f++)
        if (encf(db, f)) { int n = decval(r, f, pw, &b); if (n >= 0) { hb_setbin(r, f, b + 8, n - 8); free(b); } }
    r->flags = (r->flags & ~REC_ENCRYPTED) | REC_WASENC;
    return 1;
}

/* a plain record to encrypt when the database closes: all of them in mode 0, else those decrypted on opening */
static int due(const DB *db, const Record *r)
{
    return !(r->flags & REC_ENCRYPTED) && (db->s.encmode == 0 || (r->flags & REC_WASENC));
}

/* records due for encryption are written encrypted with the password given this session, whatever saves them; so is
   the record in edit (in record close mode too), which is not written at all (NULL) without that password */
const Record *hb_disk_record(DB *db, const Record *r, Record *t)
{
    int edit = r == &db->edit && !(r->flags & REC_ENCRYPTED) && anyencf(db) && db->s.encmode != 3
        && (db->s.encmode <= 1 || (r->flags & REC_WASENC));
    if (edit && !*db->key) return NULL;
    if (!*db->key || db->s.encmode == 3 || !(edit || due(db, r))) return r;
    hb_reccopy(t, r);
    hb_encrypt_rec(db, t, db->key);
    return t;
}

static void remember(DB *db, const char *pw) { if (strlen(pw) < sizeof db->key) strcpy(db->key, pw); }

static int anyenc(const DB *db)
{
    for (int i = 0; i < db->nrec; i++) if (db->rec[i].flags & REC_ENCRYPTED) return 1;
    return 0;
}

/* ---- password and permissions ---- */

/* settings of the database file at path: those in memory when it is open, else read from the file */
static Settings *settings(const char *path, Settings **tofree)
{
    *tofree = NULL;
    for (int i = 0; i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].path, path)) return &hb_db[i].s;
    *tofree = malloc(sizeof(Settings));
    if (hb_read_settings(path, *tofree)) return *tofree;
    free(*tofree);
    return *tofree = NULL;
}

/* permission answer: 0 allowed, 1 password, 2 read only (editing), -1 not permitted */
static int answer(const Settings *s, int p)
{
    int v = s->perm[p];
    return v == 0 ? 0 : v == 1 ? 1 : p == P_EDIT && v == 3 ? 2 : -1;
}

static jint slotperm(jint slot, int p)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? answer(&db->s, p) : -1;
    UNLOCK;
    return r;
}

static jint fileperm(JNIEnv *env, jstring jpath, int p)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    Settings *t, *s = settings(path, &t);
    jint r = s ? answer(s, p) : 0;
    free(t); free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, AddRecordRequiresPassword)(JARGS, jint slot) { return slotperm(slot, P_ADD); }
JNIFN(jint, EditRecordRequiresPassword)(JARGS, jint slot) { return slotperm(slot, P_EDIT); }
JNIFN(jint, DeleteRecordRequiresPassword)(JARGS, jint slot) { return slotperm(slot, P_DELETE); }
JNIFN(jint, ShareDatabaseRequiresPassword)(JARGS, jint slot) { return slotperm(slot, P_SHARE); }
JNIFN(jint, EditPopupsRequiresPassword)(JARGS, jint slot) { return slotperm(slot, P_POPUPS); }
JNIFN(jint, openRequiresPassword)(JARGS, jstring path) { return fileperm(env, path, P_OPEN); }
JNIFN(jint, DatabasePropertiesRequiresPassword)(JARGS, jstring path) { return fileperm(env, path, P_PROPS); }
JNIFN(jint, AddRecordRequiresPasswordInFile)(JARGS, jstring path) { return fileperm(env, path, P_ADD); }
JNIFN(jint, ShareDatabaseFileRequiresPassword)(JARGS, jstring path) { return fileperm(env, path, P_SHARE); }
JNIFN(jint, DeleteDatabaseRequiresPassword)(JARGS, jstring path) { return fileperm(env, path, P_DELDB); }

JNIFN(jint, getAccessPermission)(JARGS, jint slot, jint p)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && p >= 0 && p < HB_PERMS ? db->s.perm[p] : 0;
    if (r < 0 || r > (p == P_EDIT ? 3 : 2)) r = 0;
    UNLOCK;
    return r;
}

JNIFN(jint, setAccessPermission)(JARGS, jint slot, jint p, jint v)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && p >= 0 && p < HB_PERMS;
    if (r) db->s.perm[p] = v;
    UNLOCK;
    return r;
}

JNIFN(jstring, getDatabasePassword)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    Settings *t, *s = settings(path, &t);
    jstring r = hb_str(env, s ? s->password : "");
    free(t); free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, setPassword)(JARGS, jint slot, jstring jpw)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *pw = hb_jstr(env, jpw);
    if (db) hb_copy(db->s.password, pw, sizeof db->s.password);
    free(pw);
    UNLOCK;
    return db ? 1 : 0;
}

/* ---- encryption ---- */

DGETI(getEncryptionMode, encmode, 3)

JNIFN(jint, setEncryptionMode)(JARGS, jint slot, jint mode)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) {
        db->s.encmode = mode;
        if (mode == 3) for (int i = 0; i < db->nrec; i++) db->rec[i].flags &= ~REC_WASENC;
    }
    UNLOCK;
    return db ? 1 : 0;
}

JNIFN(jint, IsDatabaseEncrypted)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? anyenc(db) : 0;
    UNLOCK;
    return r;
}

/* the caller passes a database NAME; it is looked up in the folder of the current database */
JNIFN(jint, IsDatabaseFileEncrypted)(JARGS, jstring jname)
{
    LOCK;
    char *name = hb_jstr(env, jname), dir[1024], path[1100];
    DB *cur = hb_curdb(), *t = NULL;
    jint r = 0;
    hb_copy(dir, cur ? cur->path : "", sizeof dir);
    if (strrchr(dir, '/')) *strrchr(dir, '/') = 0;
    if (hb_find_by_name(dir, name, NULL, path, sizeof path)) {
        for (int i = 0; i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].path, path)) t = &hb_db[i];
        if (t) r = anyenc(t);
        else if (hb_load(path, t = calloc(1, sizeof(DB)))) { r = anyenc(t); hb_free(t); free(t); }
        else free(t);
    }
    free(name);
    UNLOCK;
    return r;
}

JNIFN(jint, IsRecordEncrypted)(JARGS, jint slot, jint recno)
{
    LOCK;
    Record *r = hb_rec(hb_slot(slot), recno);
    jint e = r && (r->flags & REC_ENCRYPTED) ? 1 : 0;
    UNLOCK;
    return e;
}

/* 2 all encrypted records decrypted, 1 only some, -1 none (wrong password), 0 there were none */
JNIFN(jint, DecryptDatabase)(JARGS, jint slot, jstring jpw)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *pw = hb_jstr(env, jpw);
    int n = 0, ok = 0;
    for (int i = 0; db && i < db->nrec; i++)
        if (db->rec[i].flags & REC_ENCRYPTED) { n++; ok += hb_decrypt_rec(db, &db->rec[i], pw); }
    if (ok) { hb_recompute_range(db); remember(db, pw); }
    free(pw);
    UNLOCK;
    return !n ? 0 : ok == n ? 2 : ok ? 1 : -1;
}

JNIFN(jint, EncryptDatabase)(JARGS, jint slot, jstring jpw)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *pw = hb_jstr(env, jpw);
    int n = 0;
    for (int i = 0; db && i < db->nrec; i++) if (due(db, &db->rec[i])) n += hb_encrypt_rec(db, &db->rec[i], pw);
    if (n) hb_recompute_range(db);
    if (db) remember(db, pw);
    free(pw);
    UNLOCK;
    return n;
}

JNIFN(jint, ShouldEncryptDatabase)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = 0;
    for (int i = 0; db && db->s.encmode != 3 && anyencf(db) && i < db->nrec && !r; i++) r = due(db, &db->rec[i]);
    UNLOCK;
    return r;
}

/* record close mode, or a record that is stored encrypted (and was decrypted to be edited) */
JNIFN(jint, ShouldEncryptRecord)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    Record *r = hb_rec(db, db ? db->editrec : -1);
    jint e = db && anyencf(db) && (db->s.encmode == 1 || (db->s.encmode != 3 && r && (r->flags & REC_ENCRYPTED)));
    UNLOCK;
    return e;
}

/* the record being edited: SaveRecord stores it as it is */
JNIFN(jint, EncryptCurrentRecord)(JARGS, jint slot, jstring jpw)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *pw = hb_jstr(env, jpw);
    jint r = db && db->s.encmode != 3 ? hb_encrypt_rec(db, &db->edit, pw) : 0;
    if (r) remember(db, pw);
    free(pw);
    UNLOCK;
    return r;
}

JNIFN(jint, DecryptCurrentRecord)(JARGS, jint slot, jstring jpw)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *pw = hb_jstr(env, jpw);
    int was = db && (db->edit.flags & REC_ENCRYPTED);
    jint r = db ? hb_decrypt_rec(db, &db->edit, pw) : 0;
    if (r && was) remember(db, pw);
    free(pw);
    UNLOCK;
    return r;
}

