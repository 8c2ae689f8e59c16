/* Engine core: globals, mutex, JNI helpers, PDB container, database load/save, records, dates. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <ctype.h>

DB hb_db[HB_SLOTS];
int hb_cur, hb_filterdb, hb_filterbakidx;
Filter hb_filter[HB_FILTERS], hb_filterbak;
int hb_recalcrel = 1, hb_portraitw, hb_debug;
char hb_datefmt[32] = "M/d/yyyy", hb_timefmt[32] = "h:mm:ss a";
pthread_mutex_t hb_mutex;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&hb_mutex, &a);
    return JNI_VERSION_1_6;
}

JNIFN(void, initGlobals)(JARGS)
{
    LOCK;
    for (int i = 0; i < HB_SLOTS; i++) hb_close(i);
    hb_cur = hb_filterdb = hb_filterbakidx = 0;
    memset(hb_filter, 0, sizeof hb_filter);
    memset(&hb_filterbak, 0, sizeof hb_filterbak);
    hb_recalcrel = 1; hb_portraitw = 0; hb_debug = 0;
    strcpy(hb_datefmt, "M/d/yyyy"); strcpy(hb_timefmt, "h:mm:ss a");
    hb_reset_formula(); hb_reset_links(); hb_reset_security(); hb_reset_forms();
    UNLOCK;
}

/* ---- JNI helpers: UTF-16 <-> UTF-8 ---- */
char *hb_jstr(JNIEnv *env, jstring s)
{
    if (!s) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    unsigned char *o = malloc(n * 3 + 1), *p = o;
    for (jsize i = 0; i < n; i++) {
        unsigned u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (u < 0x80) *p++ = u;
        else if (u < 0x800) { *p++ = 0xC0 | u >> 6; *p++ = 0x80 | (u & 63); }
        else if (u < 0x10000) { *p++ = 0xE0 | u >> 12; *p++ = 0x80 | (u >> 6 & 63); *p++ = 0x80 | (u & 63); }
        else { *p++ = 0xF0 | u >> 18; *p++ = 0x80 | (u >> 12 & 63); *p++ = 0x80 | (u >> 6 & 63); *p++ = 0x80 | (u & 63); }
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return (char *)o;
}

jstring hb_str(JNIEnv *env, const char *s)
{
    if (!s) s = "";
    const unsigned char *p = (const unsigned char *)s;
    size_t n = strlen(s);
    jchar *o = malloc((n + 1) * sizeof(jchar));
    int k = 0;
    while (*p) {
        unsigned u = *p++, extra = u >= 0xF0 ? 3 : u >= 0xE0 ? 2 : u >= 0xC0 ? 1 : 0, i;
        if (extra) {
            unsigned v = u & (0x3F >> extra);
            for (i = 0; i < extra && (p[i] & 0xC0) == 0x80; i++) v = v << 6 | (p[i] & 63);
            if (i == extra) { u = v; p += extra; }      /* else: invalid, keep the byte as Latin-1 */
        }
        if (u >= 0x10000) { u -= 0x10000; o[k++] = 0xD800 + (u >> 10); o[k++] = 0xDC00 + (u & 0x3FF); }
        else o[k++] = u;
    }
    jstring r = (*env)->NewString(env, o, k);
    free(o);
    return r;
}

jobjectArray hb_strarr_new(JNIEnv *env, int n)
{
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jstring e = hb_str(env, "");
    jobjectArray a = (*env)->NewObjectArray(env, n < 0 ? 0 : n, c, e);
    (*env)->DeleteLocalRef(env, e);
    (*env)->DeleteLocalRef(env, c);
    return a;
}

void hb_strarr_set(JNIEnv *env, jobjectArray a, int i, const char *s)
{
    jstring j = hb_str(env, s);
    (*env)->SetObjectArrayElement(env, a, i, j);
    (*env)->DeleteLocalRef(env, j);
}

jobjectArray hb_strarr(JNIEnv *env, const char *const *v, int n)
{
    jobjectArray a = hb_strarr_new(env, n);
    for (int i = 0; i < n; i++) if (v[i] && *v[i]) hb_strarr_set(env, a, i, v[i]);
    return a;
}

jintArray hb_intarr(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);   /* jint is int */
    return a;
}

jbyteArray hb_bytearr(JNIEnv *env, const void *v, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, v);
    return a;
}

int hb_getints(JNIEnv *env, jintArray a, int *out, int max)
{
    if (!a) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    (*env)->GetIntArrayRegion(env, a, 0, n, (jint *)out);
    return n;
}

int hb_getbytes(JNIEnv *env, jbyteArray a, void *out, int max)
{
    if (!a) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    (*env)->GetByteArrayRegion(env, a, 0, n, out);
    return n;
}

/* ---- PDB container ---- */
static unsigned get16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned get32(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put16(unsigned char *p, unsigned v) { p[0] = v >> 8; p[1] = v; }
static void put32(unsigned char *p, unsigned v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

static unsigned char *readfile(const char *path, long *len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(*len + 1);
    if (*len < 0 || fread(b, 1, *len, f) != (size_t)*len) { free(b); b = NULL; }
    fclose(f);
    return b;
}

int hb_pdb_type(const char *path, char type[5], char creator[5], char name[33])
{
    unsigned char h[78];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    int ok = fread(h, 1, 78, f) == 78;
    fclose(f);
    if (!ok) return 0;
    if (type) { memcpy(type, h + 60, 4); type[4] = 0; }
    if (creator) { memcpy(creator, h + 64, 4); creator[4] = 0; }
    if (name) { memcpy(name, h, 32); name[31] = 0; }
    return 1;
}

void hb_pdb_free(Pdb *p)
{
    for (int i = 0; i < p->nrec; i++) free(p->rec[i]);
    free(p->rec); free(p->reclen); free(p->app);
    memset(p, 0, sizeof *p);
}

/* app-info block on disk: 4-byte unpacked length, then bytes with zero runs as (0, count 1..255) */
int hb_pdb_read(const char *path, Pdb *p, int withrecs)
{
    long len;
    memset(p, 0, sizeof *p);
    unsigned char *b = readfile(path, &len);
    if (!b) return 0;
    if (len < 78) { free(b); return 0; }
    memcpy(p->name, b, 32); p->name[31] = 0;
    memcpy(p->type, b + 60, 4); memcpy(p->creator, b + 64, 4);
    unsigned n = get16(b + 76), app = get32(b + 52);
    if (78 + 8L * n > len) { free(b); return 0; }
    unsigned firstrec = n ? get32(b + 78) : (unsigned)len;
    if (app && app + 4 <= firstrec && firstrec <= (unsigned)len) {
        unsigned ulen = get32(b + app), o = 0;
        p->app = calloc(ulen + 1, 1);
        for (unsigned i = app + 4; i < firstrec && o < ulen; i++)
            if (b[i]) p->app[o++] = b[i];
            else if (i + 1 < firstrec) { unsigned c = b[++i]; o += c; }
        p->applen = ulen;
    }
    if (withrecs) {
        p->rec = calloc(n + 1, sizeof *p->rec);
        p->reclen = calloc(n + 1, sizeof(int));
        for (unsigned i = 0; i < n; i++) {
            unsigned s = get32(b + 78 + 8 * i), e = i + 1 < n ? get32(b + 78 + 8 * (i + 1)) : (unsigned)len;
            if (s > e || e > (unsigned)len) { p->nrec = i; hb_pdb_free(p); free(b); return 0; }
            p->rec[i] = malloc(e - s + 1);
            memcpy(p->rec[i], b + s, e - s);
            p->reclen[i] = e - s;
            p->nrec = i + 1;
        }
    }
    free(b);
    return 1;
}

int hb_pdb_write(const char *path, const Pdb *p)
{
    long packed = 4;
    for (int i = 0; i < p->applen; i++) { packed++; if (!p->app[i]) { packed++; int c = 1; while (c < 255 && i + 1 < p->applen && !p->app[i + 1]) { i++; c++; } } }
    long total = 78 + 8L * p->nrec + 2 + packed;
    for (int i = 0; i < p->nrec; i++) total += p->reclen[i];
    unsigned char *b = calloc(total, 1), *q;
    unsigned now = (unsigned)(time(NULL) + 2082844800UL);
    strncpy((char *)b, p->name, 31);
    put16(b + 34, 1);                      /* version */
    put32(b + 36, now); put32(b + 40, now);
    put32(b + 52, 78 + 8 * p->nrec + 2);   /* app-info offset */
    memcpy(b + 60, p->type, 4); memcpy(b + 64, p->creator, 4);
    put16(b + 76, p->nrec);
    q = b + 78 + 8 * p->nrec + 2;
    put32(q, p->applen); q += 4;
    for (int i = 0; i < p->applen; i++) {
        *q++ = p->app[i];
        if (!p->app[i]) { int c = 1; while (c < 255 && i + 1 < p->applen && !p->app[i + 1]) { i++; c++; } *q++ = c; }
    }
    for (int i = 0; i < p->nrec; i++) {
        put32(b + 78 + 8 * i, q - b);
        put32(b + 78 + 8 * i + 4, i + 1);      /* attributes 0, unique id i+1 */
        memcpy(q, p->rec[i], p->reclen[i]); q += p->reclen[i];
    }
    char tmp[1100];
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    int ok = f && fwrite(b, 1, total, f) == (size_t)total;
    if (f && fclose(f)) ok = 0;
    free(b);
    if (ok && rename(tmp, path)) ok = 0;
    if (!ok) remove(tmp);
    return ok;
}

void hb_copy(char *dst, const char *src, int size)
{
    int n = 0;
    if (!src) src = "";
    while (src[n] && n < size - 1) n++;
    if (src[n]) while (n > 0 && ((unsigned char)src[n] & 0xC0) == 0x80) n--;
    memcpy(dst, src, n);
    dst[n] = 0;
}

/* ---- records ---- */
const char *hb_get(const Record *r, int f) { return r && f >= 0 && f < HB_FIELDS && r->v[f].s ? r->v[f].s : ""; }

void hb_setbin(Record *r, int f, const void *p, int len)
{
    if (!r || f < 0 || f >= HB_FIELDS) return;
    free(r->v[f].s);
    r->v[f].s = NULL; r->v[f].len = 0;
    if (!p || len <= 0) return;
    r->v[f].s = malloc(len + 1);
    memcpy(r->v[f].s, p, len);
    r->v[f].s[len] = 0;
    r->v[f].len = len;
}

void hb_set(Record *r, int f, const char *s) { hb_setbin(r, f, s, s ? (int)strlen(s) : 0); }

void hb_recfree(Record *r) { for (int f = 0; f < HB_FIELDS; f++) free(r->v[f].s); memset(r, 0, sizeof *r); }

void hb_reccopy(Record *dst, const Record *src)
{
    if (dst == src) return;
    hb_recfree(dst);
    dst->uid = src->uid; dst->flags = src->flags;
    for (int f = 0; f < HB_FIELDS; f++) hb_setbin(dst, f, src->v[f].s, src->v[f].len);
}

Record *hb_rec(DB *db, int recno) { return db && recno >= 0 && recno < db->nrec ? &db->rec[recno] : NULL; }

int hb_addrec(DB *db, const Record *r)
{
    if (db->nrec >= HB_MAXREC) return -1;
    if (db->nrec == db->caprec) {
        db->caprec = db->caprec ? db->caprec * 2 : 16;
        db->rec = realloc(db->rec, db->caprec * sizeof(Record));
    }
    Record *n = &db->rec[db->nrec];
    memset(n, 0, sizeof *n);
    hb_reccopy(n, r);
    n->uid = ++db->s.nextuid;
    return db->nrec++;
}

void hb_delrec(DB *db, int recno)
{
    if (!hb_rec(db, recno)) return;
    hb_recfree(&db->rec[recno]);
    memmove(&db->rec[recno], &db->rec[recno + 1], (db->nrec - recno - 1) * sizeof(Record));
    db->nrec--;
    if (db->editrec == recno) db->editrec = -1; else if (db->editrec > recno) db->editrec--;
}

/* record on disk: uid(4) flags(2), then per non-empty field: field(1) len(4) bytes */
static int rec_unpack(Record *r, const unsigned char *b, int len)
{
    memset(r, 0, sizeof *r);
    if (len < 6) return 0;
    r->uid = get32(b); r->flags = get16(b + 4);
    for (int i = 6; i + 5 <= len;) {
        int f = b[i], l = get32(b + i + 1);
        i += 5;
        if (l < 0 || i + l > len) break;
        if (f < HB_FIELDS) hb_setbin(r, f, b + i, l);
        i += l;
    }
    return 1;
}

static unsigned char *rec_pack(const Record *r, int *len)
{
    int n = 6;
    for (int f = 0; f < HB_FIELDS; f++) if (r->v[f].len) n += 5 + r->v[f].len;
    unsigned char *b = malloc(n), *q = b + 6;
    put32(b, r->uid); put16(b + 4, r->flags);
    for (int f = 0; f < HB_FIELDS; f++) if (r->v[f].len) {
        *q = f; put32(q + 1, r->v[f].len); memcpy(q + 5, r->v[f].s, r->v[f].len); q += 5 + r->v[f].len;
    }
    *len = n;
    return b;
}

/* ---- databases ---- */
void hb_settings_init(Settings *s, const char *name)
{
    memset(s, 0, sizeof *s);
    s->size = sizeof *s;
    hb_copy(s->name, name, sizeof s->name);
    strcpy(s->category, "Unfiled");
    s->encmode = 3;
    s->startview = -1; s->topmost = -1; s->leftmost = 1; s->quickfield = -1; s->findfield = -1;
    for (int i = 0; i < HB_FIELDS; i++) {
        Field *f = &s->field[i];
        f->visible = f->exportable = 1; f->width = 80; f->maxchars = 254; f->deffield = -1; f->defpopup = -1;
        f->decimals = 2; f->otherfield = f->showfield = f->relfield = f->othershowfield = -1;
        f->condfield1 = f->condfield2 = f->condout1 = f->condout2 = -1;
        snprintf(f->name, sizeof f->name, "Field %d", i + 1);
        s->order[i] = i;
    }
    for (int l = 0; l < 3; l++) { s->sort.field[l] = -1; s->sort.dir[l] = 1; }
    for (int i = 0; i < HB_FILTERS; i++) s->filter[i].field = -1, s->filter[i].popup = -1;
    s->field[0].type = FT_TEXT;
    strcpy(s->field[0].name, "Name");
    hb_views_init(s);
}

static int ishb(const Pdb *p) { return !strcmp(p->type, HB_TYPE) && !strcmp(p->creator, HB_CREATOR); }

/* the Settings of the app-info block (zero-filled past its end) */
static void appsettings(Settings *s, const Pdb *p)
{
    memset(s, 0, sizeof *s);
    memcpy(s, p->app, p->applen < (int)sizeof *s ? p->applen : (int)sizeof *s);
    s->size = sizeof *s;
    if (!*s->name) strcpy(s->name, p->name);
}

int hb_read_settings(const char *path, Settings *s)
{
    Pdb p;
    if (!hb_pdb_read(path, &p, 0)) return 0;
    int ok = ishb(&p);
    if (ok) appsettings(s, &p);
    hb_pdb_free(&p);
    return ok;
}

int hb_load(const char *path, DB *db)
{
    Pdb p;
    if (!hb_pdb_read(path, &p, 1)) return 0;
    if (!ishb(&p)) { hb_pdb_free(&p); return 0; }
    memset(db, 0, sizeof *db);
    appsettings(&db->s, &p);
    db->caprec = p.nrec + 16;
    db->rec = calloc(db->caprec, sizeof(Record));
    for (int i = 0; i < p.nrec; i++) if (rec_unpack(&db->rec[db->nrec], p.rec[i], p.reclen[i])) db->nrec++;
    hb_pdb_free(&p);
    snprintf(db->path, sizeof db->path, "%s", path);
    db->editrec = -1;
    db->open = 1;
    hb_recompute_range(db);
    return 1;
}

int hb_save(DB *db)
{
    Pdb p;
    if (!*db->path) return 0;
    memset(&p, 0, sizeof p);
    strncpy(p.name, db->s.name, 31);
    strcpy(p.type, HB_TYPE); strcpy(p.creator, HB_CREATOR);
    /* a record in edit is written as typed so far (a new one after the others, with the uid it will get) as the
       top-most record, and the file is marked in edit; the records in memory stay as they are */
    Record et = { 0 };
    const Record *ed = db->inedit ? hb_disk_record(db, &db->edit, &et) : NULL;
    int e = !ed ? -1 : hb_rec(db, db->editrec) ? db->editrec : db->nrec, top = db->s.topmost;
    unsigned uid = db->s.nextuid;
    if ((db->s.inedit = e >= 0)) db->s.topmost = e;
    if (e == db->nrec) db->s.nextuid++;
    db->s.size = sizeof db->s;
    p.app = (unsigned char *)&db->s; p.applen = sizeof db->s;
    p.nrec = db->nrec + (e == db->nrec);
    p.rec = calloc(p.nrec + 1, sizeof *p.rec);
    p.reclen = calloc(p.nrec + 1, sizeof(int));
    for (int i = 0; i < p.nrec; i++) {
        Record t = { 0 };
        p.rec[i] = rec_pack(i == e ? ed : hb_disk_record(db, &db->rec[i], &t), &p.reclen[i]);
        hb_recfree(&t);
    }
    if (e == db->nrec) put32(p.rec[e], db->s.nextuid);
    int ok = hb_pdb_write(db->path, &p);
    db->s.topmost = top; db->s.nextuid = uid; db->s.inedit = 0;
    hb_recfree(&et);
    p.app = NULL; p.applen = 0;
    hb_pdb_free(&p);
    return ok;
}

void hb_free(DB *db)
{
    for (int i = 0; i < db->nrec; i++) hb_recfree(&db->rec[i]);
    hb_recfree(&db->edit);
    free(db->rec); free(db->range);
    memset(db, 0, sizeof *db);
}

DB *hb_slot(int slot)
{
    if (slot < 0 || slot >= HB_SLOTS) return NULL;
    hb_cur = slot;
    return hb_db[slot].open ? &hb_db[slot] : NULL;
}

DB *hb_curdb(void) { return hb_cur >= 0 && hb_cur < HB_SLOTS && hb_db[hb_cur].open ? &hb_db[hb_cur] : NULL; }

int hb_open_at(int slot, const char *path)
{
    if (slot < 0 || slot >= HB_SLOTS) return -1;
    hb_close(slot);
    if (!hb_load(path, &hb_db[slot])) return -1;
    hb_cur = slot;
    return slot;
}

int hb_open(const char *path)
{
    for (int i = 0; i < HB_SLOTS; i++) if (!hb_db[i].open) return hb_open_at(i, path);
    return -1;
}

void hb_close(int slot)
{
    if (slot < 0 || slot >= HB_SLOTS) return;
    if (hb_db[slot].open) hb_forms_close(slot);
    hb_free(&hb_db[slot]);
}

/* ---- dates and times ---- */
static long civil(int y, int m, int d)  /* days since 1970-01-01 */
{
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400;
    unsigned yoe = y - era * 400, doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1, doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

int hb_days(int m, int d, int y)
{
    if (m < 1 || m > 12 || d < 1 || d > 31 || y < 1904) return 0;
    return (int)(civil(y, m, d) - civil(1904, 1, 1));
}

void hb_mdy(int days, int *m, int *d, int *y)
{
    long z = (days > 0 ? days : 0) + civil(1904, 1, 1) + 719468;
    long era = z / 146097;
    unsigned doe = z - era * 146097, yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    unsigned doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153;
    *d = doy - (153 * mp + 2) / 5 + 1;
    *m = mp < 10 ? mp + 3 : mp - 9;
    *y = yoe + era * 400 + (*m <= 2);
}

int hb_secs(int h, int m, int s) { return h < 0 ? -1 : h * 3600 + m * 60 + s; }
void hb_hms(int secs, int *h, int *m, int *s)
{
    if (secs < 0) { *h = -1; *m = *s = 0; return; }
    *h = secs / 3600 % 24; *m = secs / 60 % 60; *s = secs % 60;
}

jintArray hb_datearr(JNIEnv *env, int days) { int v[3]; hb_mdy(days, &v[0], &v[1], &v[2]); return hb_intarr(env, v, 3); }
jintArray hb_timearr(JNIEnv *env, int secs) { int v[3]; hb_hms(secs, &v[0], &v[1], &v[2]); return hb_intarr(env, v, 3); }

static const char *months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

/* pattern letters as in Android's DateFormat: M d y H h m s a; quoted text and other chars are literal */
static void fmt(char *out, const char *pat, int mo, int d, int y, int h, int mi, int s)
{
    char *o = out;
    for (const char *p = pat; *p && o - out < 28;) {
        char c = *p; int n = 0;
        while (p[n] == c) n++;
        int v = -1;
        switch (c) {
        case 'M': if (n >= 3) { o += sprintf(o, "%s", months[mo - 1]); p += n; continue; } v = mo; break;
        case 'd': v = d; break;
        case 'y': v = n <= 2 ? y % 100 : y; if (n <= 2) n = 2; break;
        case 'H': case 'k': v = h; break;
        case 'h': case 'K': v = h % 12 ? h % 12 : 12; break;
        case 'm': v = mi; break;
        case 's': v = s; break;
        case 'a': o += sprintf(o, "%s", h < 12 ? "AM" : "PM"); p += n; continue;
        case '\'': p++; while (*p && *p != '\'' && o - out < 28) *o++ = *p++; if (*p) p++; continue;
        }
        if (v < 0) { *o++ = *p++; continue; }
        o += sprintf(o, "%0*d", n > 2 ? 1 : n, v);
        p += n;
    }
    *o = 0;
}

void hb_fmtdate(char *out, int days)
{
    int m, d, y;
    if (days <= 0) { *out = 0; return; }
    hb_mdy(days, &m, &d, &y);
    fmt(out, hb_datefmt, m, d, y, 0, 0, 0);
}

void hb_fmttime(char *out, int secs)
{
    int h, m, s;
    if (secs < 0) { *out = 0; return; }
    hb_hms(secs, &h, &m, &s);
    fmt(out, hb_timefmt, 1, 1, 1904, h, m, s);
}

int hb_parsedate(const char *s)
{
    int v[3] = { 0, 0, 0 }, n = 0, mo = 0;
    for (const char *p = s; *p && n < 3;) {
        if (isdigit((unsigned char)*p)) { v[n++] = strtol(p, (char **)&p, 10); continue; }
        for (int i = 0; i < 12; i++) if (!strncasecmp(p, months[i], 3)) mo = i + 1;
        p++;
    }
    int m = 0, d = 0, y = 0, k = 0;       /* assign numbers in the order the pattern names them */
    for (const char *p = hb_datefmt; *p && k < n; p++) {
        if (p > hb_datefmt && *p == p[-1]) continue;
        if (*p == 'M' && !mo) m = v[k++];
        else if (*p == 'd') d = v[k++];
        else if (*p == 'y') y = v[k++];
    }
    if (mo) m = mo;
    if (y < 100) y += y < 70 ? 2000 : 1900;
    return hb_days(m, d, y);
}

int hb_parsetime(const char *s)
{
    int v[3] = { 0, 0, 0 }, n = 0;
    for (const char *p = s; *p && n < 3;) {
        if (isdigit((unsigned char)*p)) { v[n++] = strtol(p, (char **)&p, 10); continue; }
        p++;
    }
    if (!n) return -1;
    const char *a = s;
    int pm = 0, am = 0;
    for (; *a; a++) { if (!strncasecmp(a, "pm", 2)) pm = 1; if (!strncasecmp(a, "am", 2)) am = 1; }
    if (pm && v[0] < 12) v[0] += 12;
    if (am && v[0] == 12) v[0] = 0;
    if (v[0] > 23 || v[1] > 59 || v[2] > 59) return -1;
    return hb_secs(v[0], v[1], v[2]);
}
