/* Databases: open/close/save, database header settings, folder scans, home-screen natives. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <sys/stat.h>

void hb_dirof(const char *path, char *out, int size)
{
    hb_copy(out, path, size);
    char *s = strrchr(out, '/');
    if (s) *s = 0; else strcpy(out, ".");
}

static int isdb(const char *path)
{
    char t[5], c[5];
    return hb_pdb_type(path, t, c, NULL) && !strcmp(t, HB_TYPE) && !strcmp(c, HB_CREATOR);
}

int hb_find_by_name(const char *dir, const char *name, const char *except, char *out, int outsz)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    struct stat st;
    char p[1100], n[33];
    int found = 0;
    if (!d) return 0;
    while (!found && (e = readdir(d))) {
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        if (stat(p, &st) || !S_ISREG(st.st_mode) || (except && !strcmp(p, except)) || !isdb(p)) continue;
        hb_pdb_type(p, NULL, NULL, n);
        if (!strcmp(n, name)) { hb_copy(out, p, outsz); found = 1; }
    }
    closedir(d);
    return found;
}

GETSTR(getOpenDatabaseName, name)

JNIFN(jstring, getDatabaseName)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath), n[33] = "";
    if (isdb(path)) hb_pdb_type(path, NULL, NULL, n);
    jstring r = hb_str(env, n);
    free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, isHanDBaseDatabase)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    jint r = isdb(path);
    free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, isFormsFile)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath), t[5], c[5];
    jint r = hb_pdb_type(path, t, c, NULL) && !strcmp(t, HB_FORMS_TYPE) && !strcmp(c, HB_CREATOR);
    free(path);
    UNLOCK;
    return r;
}

static int magic(JNIEnv *env, jstring jpath, const unsigned char *m, int n)
{
    char *path = hb_jstr(env, jpath);
    unsigned char b[8];
    FILE *f = fopen(path, "rb");
    int r = f && (int)fread(b, 1, n, f) == n && !memcmp(b, m, n);
    if (f) fclose(f);
    free(path);
    return r;
}

JNIFN(jint, isJPGFile)(JARGS, jstring jpath)
{
    static const unsigned char m[] = { 0xFF, 0xD8, 0xFF };
    LOCK; jint r = magic(env, jpath, m, 3); UNLOCK;
    return r;
}

JNIFN(jint, isPNGFile)(JARGS, jstring jpath)
{
    static const unsigned char m[] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
    LOCK; jint r = magic(env, jpath, m, 8); UNLOCK;
    return r;
}

JNIFN(jint, openHanDBaseDatabase)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    jint r = hb_open(path);
    free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, saveDatabaseFile)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? hb_save(db) : 0;
    UNLOCK;
    return r;
}

JNIFN(jint, CloseDatabase)(JARGS, jint slot)
{
    LOCK;
    hb_close(slot);
    UNLOCK;
    return 1;
}

JNIFN(jint, setNewDatabaseFileName)(JARGS, jint slot, jstring jpath)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *path = hb_jstr(env, jpath);
    if (db) hb_copy(db->path, path, sizeof db->path);
    free(path);
    UNLOCK;
    return db ? 1 : 0;
}

/* 1 = every open database with a file saved (also when none is open), 0 = a save failed, 2 = saved, and one of
   them holds records decrypted with this session's password: BackgroundSaver then goes home, which closes it */
JNIFN(jint, saveAllDatabases)(JARGS, jint mode)
{
    LOCK;
    jint r = 1;
    for (int i = 0; i < HB_SLOTS; i++) {
        DB *db = &hb_db[i];
        if (db->open && *db->path && !hb_save(db)) r = 0;
        else if (r && db->open && *db->key && db->s.encmode != 3) r = 2;
    }
    UNLOCK;
    return r;
}

/* saves and closes every open database; one that cannot be saved stays open and the result is 0 */
JNIFN(jint, saveAndCloseDatabases)(JARGS)
{
    LOCK;
    jint r = 1;
    for (int i = 0; i < HB_SLOTS; i++)
        if (hb_db[i].open) { if (!*hb_db[i].path || hb_save(&hb_db[i])) hb_close(i); else r = 0; }
    hb_cur = 0;
    UNLOCK;
    return r;
}

/* settings are edited in place; committing them means applying the master sort/filters to the list */
JNIFN(jint, UpdateMasterHeader)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) hb_recompute_range(db);
    UNLOCK;
    return db ? 1 : 0;
}

JNIFN(void, setRecalcOnRelationships)(JARGS, jint on) { LOCK; hb_recalcrel = on; UNLOCK; }
JNIFN(void, setPortraitResolution)(JARGS, jint w) { LOCK; hb_portraitw = w; UNLOCK; }
JNIFN(void, setDebugLogging)(JARGS, jint on) { LOCK; hb_debug = on; UNLOCK; }

JNIFN(jint, getNumberOfRecords)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    unsigned char h[78];
    FILE *f = isdb(path) ? fopen(path, "rb") : NULL;
    jint r = f && fread(h, 1, 78, f) == 78 ? h[76] << 8 | h[77] : 0;
    if (f) fclose(f);
    free(path);
    UNLOCK;
    return r;
}

/* (database name, a path in the folder to search) -> file path or "" */
JNIFN(jstring, FindDatabase)(JARGS, jstring jname, jstring jpath)
{
    LOCK;
    char *name = hb_jstr(env, jname), *path = hb_jstr(env, jpath), dir[1024], out[1100] = "";
    hb_dirof(path, dir, sizeof dir);
    hb_find_by_name(dir, name, NULL, out, sizeof out);
    jstring r = hb_str(env, out);
    free(name); free(path);
    UNLOCK;
    return r;
}

/* (received file, a path in the target folder) -> another database file with the same name, or "" */
JNIFN(jstring, anyOtherFileWithSameDatabaseName)(JARGS, jstring jreceived, jstring jtarget)
{
    LOCK;
    char *received = hb_jstr(env, jreceived), *target = hb_jstr(env, jtarget), dir[1024], n[33], out[1100] = "";
    hb_dirof(target, dir, sizeof dir);
    if (isdb(received) && hb_pdb_type(received, NULL, NULL, n)) hb_find_by_name(dir, n, received, out, sizeof out);
    jstring r = hb_str(env, out);
    free(received); free(target);
    UNLOCK;
    return r;
}

JNIFN(jstring, removePercentEscapes)(JARGS, jstring js)
{
    LOCK;
    char *s = hb_jstr(env, js), *o = s;
    for (char *p = s; *p; p++) {
        unsigned v;
        if (*p == '%' && p[1] && p[2] && sscanf(p + 1, "%2x", &v) == 1 && strchr("0123456789abcdefABCDEF", p[2])) { *o++ = v; p += 2; }
        else *o++ = *p;
    }
    *o = 0;
    jstring r = hb_str(env, s);
    free(s);
    UNLOCK;
    return r;
}

/* opens a new, empty database (no file yet: setNewDatabaseFileName + saveDatabaseFile) -> slot or -1 */
JNIFN(jint, createNewDatabase)(JARGS, jstring jname)
{
    LOCK;
    char *name = hb_jstr(env, jname);
    jint r = -1;
    for (int i = 0; i < HB_SLOTS && r < 0 && *name; i++) if (!hb_db[i].open) r = i;
    if (r >= 0) {
        DB *db = &hb_db[r];
        memset(db, 0, sizeof *db);
        hb_settings_init(&db->s, name);
        db->open = 1; db->editrec = -1; hb_cur = r;
        hb_recompute_range(db);
    }
    free(name);
    UNLOCK;
    return r;
}

/* opens a copy of the database at path without its records and without a file -> slot or -1 */
JNIFN(jint, copyTemplate)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    jint r = hb_open(path);
    if (r >= 0) {
        DB *db = &hb_db[r];
        while (db->nrec) hb_delrec(db, db->nrec - 1);
        db->s.topmost = -1; *db->path = 0;
        hb_recompute_range(db);
    }
    free(path);
    UNLOCK;
    return r;
}

/* ---- header settings ---- */
#define SETSTR(nm, member) JNIFN(jint, nm)(JARGS, jint slot, jstring js) \
    { LOCK; DB *db = hb_slot(slot); char *s = hb_jstr(env, js); if (db) hb_copy(db->s.member, s, sizeof db->s.member); \
      free(s); UNLOCK; return db ? 1 : 0; }
GETSTR(getAuthor, author)
GETSTR(getComments, comments)
SETSTR(setAuthor, author)
SETSTR(setComments, comments)

JNIFN(jint, setDatabaseName)(JARGS, jint slot, jstring js)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *s = hb_jstr(env, js);
    jint r = db && *s;
    if (r) hb_copy(db->s.name, s, sizeof db->s.name);
    free(s);
    UNLOCK;
    return r;
}

JNIFN(jstring, getOpenDatabaseCategory)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jstring r = hb_str(env, db && *db->s.category ? db->s.category : "Unfiled");
    UNLOCK;
    return r;
}

JNIFN(jint, setDatabaseCategory)(JARGS, jint slot, jstring js)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *s = hb_jstr(env, js);
    if (db) hb_copy(db->s.category, *s ? s : "Unfiled", sizeof db->s.category);
    free(s);
    UNLOCK;
    return db ? 1 : 0;
}

JNIFN(jstring, getDatabaseCategory)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    Settings *s = malloc(sizeof *s);
    jstring r = hb_str(env, hb_read_settings(path, s) && *s->category ? s->category : "Unfiled");
    free(s); free(path);
    UNLOCK;
    return r;
}

DGETI(getStartupView, startview, -1)
DGETI(getStartupOption, startoption, 0)

JNIFN(jint, setStartupParams)(JARGS, jint slot, jint view, jint option)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) { db->s.startview = view; db->s.startoption = option; }
    UNLOCK;
    return db ? 1 : 0;
}
