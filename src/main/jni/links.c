/* Links between databases: Link/Linked fields (a child record keeps its parent's uid in its Linked field),
   relationships (first or last record of the other database whose field matches), DB popups (a picked record
   fills the field and the fields of its group), nesting the other database into slot parent+1, copy/move. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

JNIFN(jint, SaveRecord)(JARGS, jint slot);              /* records.c */

static struct { int kind, slot, field, rec; } pend;     /* prepareToFollowX .. FollowX .. NestDatabase */
#define NCACHE 4
static DB *cache[NCACHE];                               /* other databases not open, loaded for display */
static struct stat cachest[NCACHE];
static int depth;

static void drop(int i) { if (cache[i]) hb_free(cache[i]); free(cache[i]); cache[i] = NULL; }

void hb_reset_links(void)
{
    for (int i = 0; i < NCACHE; i++) drop(i);
    memset(&pend, 0, sizeof pend);
}

static int samefile(const char *a, const char *b)
{
    struct stat x, y;
    return *a && *b && !stat(a, &x) && !stat(b, &y) && x.st_dev == y.st_dev && x.st_ino == y.st_ino;
}

static void uncache(const char *path)
{
    for (int i = 0; i < NCACHE; i++)
        if (cache[i] && samefile(cache[i]->path, path)) drop(i);
}

/* file of the database named name, in the folder of db's file; 1 found */
static int otherpath(DB *db, const char *name, char *out, int outsz)
{
    char dir[1024], *e;
    *out = 0;
    hb_copy(dir, db->path, sizeof dir);
    if (!*name || !(e = strrchr(dir, '/'))) return 0;
    *e = 0;
    return hb_find_by_name(dir, name, NULL, out, outsz);
}

static DB *openslot(const char *path)
{
    for (int i = 0; i < HB_SLOTS; i++) if (hb_db[i].open && samefile(hb_db[i].path, path)) return &hb_db[i];
    return NULL;
}

/* the database named name for reading: an open slot, else a cached copy of its file (reloaded when it changed) */
static DB *other(DB *db, const char *name)
{
    char path[1100];
    struct stat st;
    int i, free_ = -1;
    for (i = 0; *name && i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].s.name, name)) return &hb_db[i];
    if (!otherpath(db, name, path, sizeof path) || stat(path, &st)) return NULL;
    for (i = 0; i < NCACHE; i++) {
        if (!cache[i]) { free_ = i; continue; }
        if (!samefile(cache[i]->path, path)) continue;
        if (cachest[i].st_size == st.st_size && cachest[i].st_mtim.tv_sec == st.st_mtim.tv_sec
            && cachest[i].st_mtim.tv_nsec == st.st_mtim.tv_nsec) return cache[i];
        drop(i); free_ = i;
    }
    if (free_ < 0 && depth > 1) return NULL;            /* an outer lookup may be using every entry */
    if (free_ < 0) drop(free_ = 0);
    cache[free_] = calloc(1, sizeof(DB));
    if (!hb_load(path, cache[free_])) { free(cache[free_]); cache[free_] = NULL; return NULL; }
    cachest[free_] = st;
    return cache[free_];
}

static int validf(int f) { return f >= 0 && f < HB_FIELDS; }

static int textmatch(DB *db, int recno, int f, const char *key)
{
    char *s = hb_text(db, &db->rec[recno], recno, f);
    int m = !strcasecmp(s, key);
    free(s);
    return m;
}

/* relationship: record number in o of the first (whichrec 0) or last match of this record's related field, or -1 */
static int relmatch(DB *db, const Record *r, int recno, Field *p, DB *o)
{
    int found = -1;
    if (!o || !validf(p->relfield) || !validf(p->otherfield)) return -1;
    char *key = hb_text(db, r, recno, p->relfield);
    for (int i = 0; *key && i < o->nrec && (found < 0 || p->whichrec); i++) if (textmatch(o, i, p->otherfield, key)) found = i;
    free(key);
    return found;
}

static int byuid(DB *o, unsigned uid)
{
    for (int i = 0; o && uid && i < o->nrec; i++) if (o->rec[i].uid == uid) return i;
    return -1;
}

/* the parent's field a child's Linked field shows: the "show value from" field of the parent's Link field */
static int linkshow(DB *p, int lf)
{
    if (!validf(lf)) return -1;
    return p->s.field[lf].type == FT_LINK ? p->s.field[lf].showfield : lf;
}

char *hb_link_text(DB *db, const Record *r, int recno, int f)
{
    Field *p = &db->s.field[f];
    char *s = NULL;
    if (depth > 3) return strdup("");
    depth++;
    DB *o = other(db, p->otherdb);
    if (o && p->type == FT_LINKED) {
        int i = byuid(o, (unsigned)strtoul(hb_get(r, f), NULL, 10)), sf = linkshow(o, p->otherfield);
        if (i >= 0 && validf(sf)) s = hb_text(o, &o->rec[i], i, sf);
    } else if (o && p->type == FT_RELATION && validf(p->othershowfield)) {
        int i = relmatch(db, r, recno, p, o);
        if (i >= 0) s = hb_text(o, &o->rec[i], i, p->othershowfield);
    }
    depth--;
    return s ? s : strdup("");
}

/* a new record of a child list nested from a Link belongs to the parent record */
void hb_link_newrec(DB *db)
{
    DB *par = &hb_db[db->nestparent];
    Record *pr = db->nestkind == FT_LINK ? hb_rec(par, db->nestrec) : NULL;
    int k = pr ? par->s.field[db->nestfield].otherfield : -1;
    char b[16];
    if (!validf(k) || db->s.field[k].type != FT_LINKED) return;
    snprintf(b, sizeof b, "%u", pr->uid);
    hb_set(&db->edit, k, b);
}

/* record recno of a list nested from a Link (its Linked field points to the parent record) or from a Relationship
   (its field matches the parent's, as relmatch) is listed; any other list lists every record */
int hb_nest_lists(DB *db, int recno)
{
    DB *par = &hb_db[db->nestparent];
    Record *pr = db->nestkind == FT_LINK || db->nestkind == FT_RELATION ? hb_rec(par, db->nestrec) : NULL;
    Field *p = pr ? &par->s.field[db->nestfield] : NULL;
    char key[16];
    if (!pr) return 1;
    if (!validf(p->otherfield)) return 0;
    if (db->nestkind == FT_LINK) {
        snprintf(key, sizeof key, "%u", pr->uid);
        return !strcmp(hb_get(&db->rec[recno], p->otherfield), key);
    }
    char *k = validf(p->relfield) ? hb_text(par, pr, db->nestrec, p->relfield) : strdup("");
    int m = *k && textmatch(db, recno, p->otherfield, k);
    free(k);
    return m;
}

/* records of the child database whose Linked field points to record recno of this one go with it */
void hb_delete_linked(DB *db, int recno)
{
    Record *r = hb_rec(db, recno);
    char path[1100], key[16];
    for (int f = 0; r && f < HB_FIELDS; f++) {
        Field *p = &db->s.field[f];
        if (p->type != FT_LINK || !validf(p->otherfield) || !otherpath(db, p->otherdb, path, sizeof path)) continue;
        DB *c = openslot(path), *t = c ? c : calloc(1, sizeof(DB));
        if (!c && !hb_load(path, t)) { free(t); continue; }
        int n = 0;
        snprintf(key, sizeof key, "%u", r->uid);
        for (int i = t->nrec - 1; i >= 0; i--)
            if (!strcmp(hb_get(&t->rec[i], p->otherfield), key)) hb_delrec(t, i), n++;
        if (n) t->s.topmost = -1;
        if (c) hb_recompute_range(c);
        else { if (n) { hb_save(t); uncache(path); } hb_free(t); free(t); }
    }
}

JNIFN(jint, AnyLinks)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    int r = 0;
    for (int f = 0; db && f < HB_FIELDS; f++) if (db->s.field[f].type == FT_LINK) r = 1;
    UNLOCK;
    return r;
}

/* ---- following a field into the other database ---- */
static jstring prepare(JNIEnv *env, jint slot, jint f, int kind)
{
    LOCK;
    DB *db = hb_slot(slot);
    char path[1100] = "";
    pend.kind = 0;
    if (db && validf(f) && db->s.field[f].type == kind && otherpath(db, db->s.field[f].otherdb, path, sizeof path)) {
        pend.kind = kind; pend.slot = slot; pend.field = f;
    }
    jstring r = hb_str(env, path);
    UNLOCK;
    return r;
}

static int unchanged(DB *db)
{
    Record *r = hb_rec(db, db->editrec);
    for (int f = 0; r && f < HB_FIELDS; f++)
        if (r->v[f].len != db->edit.v[f].len || (r->v[f].len && memcmp(r->v[f].s, db->edit.v[f].s, r->v[f].len))) return 0;
    return r != NULL;
}

/* stores the record being edited (if changed); its number is where the screen comes back to */
static jint follow(JNIEnv *env, jobject thiz, jint slot, int kind)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = -1;
    if (pend.kind == kind && pend.slot == slot && db)
        r = unchanged(db) ? db->editrec : Java_com_garnofen_android_handbase_NativeLib_SaveRecord(env, thiz, slot);
    if (r < 0) pend.kind = 0;
    pend.rec = r;
    UNLOCK;
    return r;
}

#define FOLLOW(Name, kind) \
    JNIFN(jstring, prepareToFollow##Name)(JARGS, jint slot, jint f) { return prepare(env, slot, f, kind); } \
    JNIFN(jint, Follow##Name)(JARGS, jint slot) { return follow(env, thiz, slot, kind); }
FOLLOW(Link, FT_LINK)
FOLLOW(Linked, FT_LINKED)
FOLLOW(Relationship, FT_RELATION)
FOLLOW(DBPopup, FT_DBPOPUP)

/* opens path in the slot after the parent's; -1 if it can't */
JNIFN(jint, NestDatabase)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    int parent = pend.kind ? pend.slot : hb_cur, slot = parent + 1 < HB_SLOTS ? hb_open_at(parent + 1, path) : -1;
    if (slot >= 0 && pend.kind) {
        DB *db = &hb_db[slot];
        db->nestkind = pend.kind; db->nestparent = parent; db->nestrec = pend.rec; db->nestfield = pend.field;
        hb_recompute_range(db);
    }
    pend.kind = 0;
    free(path);
    UNLOCK;
    return slot;
}

/* the row of the nested list to highlight: the record the followed field points to, or -1 */
JNIFN(jint, PerformRelationalSearch)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot), *par = db && db->nestkind ? &hb_db[db->nestparent] : NULL;
    Record *pr = par ? hb_rec(par, db->nestrec) : NULL;
    int rec = -1, row = -1;
    if (pr) {
        Field *p = &par->s.field[db->nestfield];
        char key[16];
        snprintf(key, sizeof key, "%u", pr->uid);
        if (db->nestkind == FT_LINK && validf(p->otherfield)) {
            for (int i = 0; rec < 0 && i < db->nrec; i++) if (!strcmp(hb_get(&db->rec[i], p->otherfield), key)) rec = i;
        } else if (db->nestkind == FT_LINKED) rec = byuid(db, (unsigned)strtoul(hb_get(pr, db->nestfield), NULL, 10));
        else if (db->nestkind == FT_RELATION) rec = relmatch(par, pr, db->nestrec, p, db);
        else if (db->nestkind == FT_DBPOPUP && validf(p->otherfield) && *hb_get(pr, db->nestfield))
            for (int i = 0; rec < 0 && i < db->nrec; i++) if (textmatch(db, i, p->otherfield, hb_get(pr, db->nestfield))) rec = i;
    }
    for (int i = 0; rec >= 0 && i < db->nrange; i++) if (db->range[i] == rec) row = i;
    UNLOCK;
    return row;
}

static jint within(jint slot, int kind)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && db->nestkind == kind;
    UNLOCK;
    return r;
}

JNIFN(jint, isWithinDBPopup)(JARGS, jint slot) { return within(slot, FT_DBPOPUP); }
JNIFN(jint, isWithinLinked)(JARGS, jint slot) { return within(slot, FT_LINKED); }

/* a pick closes the nested list without its save: save it here, unless records wait to be encrypted on closing */
static void savenested(DB *db)
{
    for (int i = 0; i < db->nrec; i++) if (db->s.encmode == 0 || (db->rec[i].flags & REC_WASENC)) return;
    if (*db->path) hb_save(db);
}

/* sets field f of the parent's record (and of its edit buffer when it holds that record) */
static void setparent(DB *par, int recno, int f, const char *v)
{
    char b[256];
    hb_copy(b, v, par->s.field[f].type == FT_DBPOPUP && par->s.field[f].maxchars > 0 && par->s.field[f].maxchars < 255
        ? par->s.field[f].maxchars + 1 : (int)sizeof b);
    hb_set(hb_rec(par, recno), f, b);
    if (par->editrec == recno) hb_set(&par->edit, f, b);
}

/* the picked record fills the followed DB popup and the DB popups of its group (same group number) */
JNIFN(jint, saveDBPopupValues)(JARGS, jint slot, jint recno)
{
    LOCK;
    DB *db = hb_slot(slot), *par = db && db->nestkind == FT_DBPOPUP ? &hb_db[db->nestparent] : NULL;
    int ok = par && hb_rec(par, db->nestrec) && hb_rec(db, recno);
    for (int f = 0; ok && f < HB_FIELDS; f++) {
        Field *p = &par->s.field[f], *q = &par->s.field[db->nestfield];
        if (f != db->nestfield && (p->type != FT_DBPOPUP || !q->group || p->group != q->group || strcmp(p->otherdb, q->otherdb)))
            continue;
        if (!validf(p->otherfield)) continue;
        char *s = hb_text(db, &db->rec[recno], recno, p->otherfield);
        setparent(par, db->nestrec, f, s);
        free(s);
    }
    if (ok) { hb_recompute_range(par); savenested(db); }
    UNLOCK;
    return ok;
}

/* the child record the list was nested from gets the tapped record as its parent */
JNIFN(jint, reassignLinkedRecord)(JARGS, jint slot, jint recno)
{
    LOCK;
    DB *db = hb_slot(slot), *ch = db && db->nestkind == FT_LINKED ? &hb_db[db->nestparent] : NULL;
    Record *r = hb_rec(db, recno);
    int ok = ch && r && hb_rec(ch, db->nestrec);
    if (ok) {
        char b[16];
        snprintf(b, sizeof b, "%u", r->uid);
        setparent(ch, db->nestrec, db->nestfield, b);
        hb_recompute_range(ch);
        savenested(db);
    }
    UNLOCK;
    return ok;
}

/* ---- copy / move records to a database of the same structure ---- */
static int samestructure(const Settings *a, const Settings *b)
{
    for (int f = 0; f < HB_FIELDS; f++)
        if (a->field[f].type != b->field[f].type || !a->field[f].encrypted != !b->field[f].encrypted) return 0;
    return 1;
}

JNIFN(jint, CanMoveCopyTo)(JARGS, jstring jpath)
{
    LOCK;
    DB *db = hb_curdb();
    char *path = hb_jstr(env, jpath);
    Settings *s = malloc(sizeof *s);
    jint r = db && hb_read_settings(path, s) && samestructure(&db->s, s);
    free(s); free(path);
    UNLOCK;
    return r;
}

/* (target file, its encryption password or "", 0 copy / 1 move, record number or NORECORD = the listed records) */
JNIFN(jint, copyMoveRecords)(JARGS, jstring jpath, jstring jpw, jint move, jint recno)
{
    LOCK;
    DB *db = hb_curdb(), *tmp = calloc(1, sizeof(DB)), *t;
    char *path = hb_jstr(env, jpath), *pw = hb_jstr(env, jpw);
    int ok = 0, n = 0, *list = NULL;
    t = openslot(path);
    if (db && !t && hb_load(path, tmp)) t = tmp;
    if (db && t && samestructure(&db->s, &t->s)) {
        list = malloc((db->nrange + 1) * sizeof(int));
        if (recno != NORECORD) { if (hb_rec(db, recno)) list[n++] = recno; }
        else { memcpy(list, db->range, db->nrange * sizeof(int)); n = db->nrange; }
        ok = 1;
        for (int i = 0; i < n && ok; i++) {
            Record c;
            memset(&c, 0, sizeof c);
            hb_reccopy(&c, &db->rec[list[i]]);
            c.flags &= ~REC_WASENC;
            if (*pw) hb_encrypt_rec(t, &c, pw);
            ok = hb_addrec(t, &c) >= 0;
            hb_recfree(&c);
        }
        if (ok && move) {
            char *del = calloc(db->nrec + 1, 1);
            for (int i = 0; i < n; i++) del[list[i]] = 1;
            for (int i = db->nrec - 1; i >= 0; i--) if (del[i]) hb_delrec(db, i);
            db->s.topmost = -1;
            free(del);
        }
        hb_recompute_range(db);
        if (t != db) hb_recompute_range(t);
        if (*t->path && !hb_save(t)) ok = 0;
        uncache(path);
    }
    if (t == tmp) hb_free(tmp);
    free(tmp);
    free(list); free(path); free(pw);
    UNLOCK;
    return ok;
}

/* ---- the field editor: the other database and its fields ---- */
GETI(getOtherDatabaseField, otherfield, -1)         SETI(setOtherDatabaseField, otherfield)
GETI(getShowValueFromField, showfield, -1)          SETI(setShowValueFromField, showfield)
GETI(getRelatedFieldThisDatabase, relfield, -1)     SETI(setRelatedFieldThisDatabase, relfield)
GETI(getOtherDatabaseShowField, othershowfield, -1) SETI(setOtherDatabaseShowField, othershowfield)
GETI(showValueFromWhichRecord, whichrec, -1)        SETI(setShowValueFromWhichRecord, whichrec)
GETI(getGroupNumber, group, -1)                     SETI(setGroupNumber, group)
GETS(getOtherDatabaseName, otherdb)                 SETS(setOtherDatabaseName, otherdb)

/* names of the other database's fields by physical number; null entries when it isn't found */
JNIFN(jobjectArray, getFieldNamesInOtherDBPhysicalOrder)(JARGS, jint slot, jstring jname, jint unused1, jint unused2)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *name = hb_jstr(env, jname), path[1100];
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jobjectArray r = (*env)->NewObjectArray(env, HB_FIELDS, c, NULL);
    Settings *s = malloc(sizeof *s), *o = NULL;
    for (int i = 0; *name && i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].s.name, name)) o = &hb_db[i].s;
    if (!o && db && otherpath(db, name, path, sizeof path) && hb_read_settings(path, s)) o = s;
    for (int f = 0; o && f < HB_FIELDS; f++) hb_strarr_set(env, r, f, o->field[f].name);
    free(s); free(name);
    UNLOCK;
    return r;
}
