/* Shared data model of the native engine "ndkdemo" behind NativeLib.java: one Settings block per database, records, slots. */
#ifndef HANDBASE_H
#define HANDBASE_H
#define _DEFAULT_SOURCE /* strdup, strncasecmp, realpath... under -std=c99: include this header first */
#include <jni.h>
#include <pthread.h>

#define HB_SLOTS 10
#define HB_FIELDS 100
#define HB_VIEWS 20
#define HB_FILTERS 6
#define HB_POPUPS 60
#define HB_POPUPLEN 80
#define HB_PERMS 8
#define HB_MAXREC 65000
#define NORECORD 65000
#define HB_IMAGE 16000 /* 160x100, one byte per pixel, index x*100+y */

/* field types */
enum { FT_UNUSED, FT_TEXT, FT_INT, FT_FLOAT, FT_POPUP, FT_CHECK, FT_UNIQUE, FT_IMAGE, FT_DATE, FT_TIME, FT_LINK,
       FT_LINKED, FT_NOTE, FT_HEADING, FT_DBPOPUP, FT_CALC, FT_RELATION, FT_COND, FT_EXTERNAL };
/* access permission slots; values 0 full, 1 password, 2 not permitted, 3 view only (edit only) */
enum { P_OPEN, P_ADD, P_EDIT, P_DELETE, P_PROPS, P_DELDB, P_POPUPS, P_SHARE };

typedef struct {
    char name[32];
    int type, visible, exportable, encrypted, width, maxchars;
    int popupsappend, deffield, defchecked, defdate, deftime, defpopup; /* deffield -1 = static defstr */
    char defstr[64];
    int decimals, resultformat, group;
    char formula[512];
    char otherdb[32];                                   /* link/linked/dbpopup/relationship: other database NAME */
    int otherfield, showfield, relfield, othershowfield, whichrec;
    int condfield1, condcmp, condfield2, condout1, condout2; /* -1 = use the literal below */
    char condval2[16], condstr1[16], condstr2[16];
    int npopups;
    signed char popuplevel[HB_POPUPS];
    char popup[HB_POPUPS][HB_POPUPLEN];
} Field;

typedef struct { int field[3], dir[3]; } Sort; /* field -1 = none; dir 1 forward, 0 reverse */

typedef struct {
    int enabled, field, not_, lparen, rparen, or_, checked, popup, daterange;
    char value[2][40];  /* text / low / high */
    char xvalue[8];     /* X of LASTX / NEXTX ranges */
    int date[2];        /* days since 1/1/1904 (0 = no date) */
    int time[2];        /* seconds since midnight, -1 = no time */
} Filter;

typedef struct {
    char name[32];
    int action, liveupdate;
    char jumpdb[32];                  /* database NAME */
    int order[HB_FIELDS];             /* column -> phys field (a permutation of 0..99) */
    unsigned char pixels[HB_FIELDS], visible[HB_FIELDS], exportable[HB_FIELDS]; /* by phys field */
    Sort sort;
    Filter filter[HB_FILTERS];
} View;

/* Everything persistent about a database except its records. Written as-is (zero-run packed) as the PDB
   app-info block: add members at the END, they persist for free (older blocks load zero-filled). */
typedef struct {
    int size;                         /* sizeof(Settings) when written */
    char name[32], category[32], author[40], comments[300], password[256];
    int perm[HB_PERMS], encmode;      /* encmode 0 db close, 1 record close, 2 manual, 3 disabled */
    int startview, startoption, topmost, leftmost, quickfield;
    char findtext[40];
    int findfield, findcase, findstarts;
    unsigned nextuid;                 /* next record uid */
    Field field[HB_FIELDS];
    int order[HB_FIELDS];             /* master column -> phys field (a permutation of 0..99) */
    Sort sort;                        /* master sort */
    Filter filter[HB_FILTERS];        /* master filters */
    int nviews, activeview;
    View view[HB_VIEWS];
    int inedit;                       /* saved while a record was in edit (the top-most one): inEdit reports it on open */
} Settings;

/* A field value: len bytes at s, s[len]==0 always, s==NULL means empty (""). Stored encodings:
   text/note/dbpopup/popup(entry text)/int/float(decimal text, '.')/check "0"|"1"/date (decimal days, 0 = none)
   /time (decimal seconds, -1 = none)/image 16000 raw bytes; derived fields are computed, not stored
   (but a calculated field that uses a Relationship or Linked field keeps its last saved value: hb_keep_calc). */
typedef struct { int len; char *s; } Value;

#define REC_ENCRYPTED 1
/* security.c: REC_WASENC = decrypted while open, encrypted again when the database closes (and by hb_save
   once the password is known: DB.key). hb_encrypt_rec/
   hb_decrypt_rec cipher the fields marked encrypted of r (e.g. records copied into an encrypted database):
   1 = done, 0 = nothing to encrypt / wrong password (r unchanged) */
#define REC_WASENC 2
typedef struct { unsigned uid; int flags; Value v[HB_FIELDS]; } Record;

typedef struct {
    int open;
    char path[1024];
    Settings s;
    Record *rec; int nrec, caprec;    /* records 0..nrec-1 = record numbers */
    int *range; int nrange;           /* rows -> record numbers (sorted+filtered), by hb_recompute_range */
    char quick[64];                   /* quick search text (runtime) */
    Record edit; int editrec, inedit; /* record being edited: editrec -1 = new record */
    char key[256];                    /* security.c: encryption password given this session ("" = none) */
    /* links.c: a database nested by NestDatabase: how it was reached (FT_LINK, FT_LINKED, FT_RELATION, FT_DBPOPUP,
       0 = not nested), the parent slot, the parent's record and its followed field (runtime, zeroed on close) */
    int nestkind, nestparent, nestrec, nestfield;
} DB;

extern DB hb_db[HB_SLOTS];
int hb_encrypt_rec(DB *db, Record *r, const char *pw);
int hb_decrypt_rec(DB *db, Record *r, const char *pw);
const Record *hb_disk_record(DB *db, const Record *r, Record *t); /* security.c: r as hb_save writes it (t: scratch; NULL: not) */
extern int hb_cur;                                /* slot of the last call that named one */
extern int hb_filterdb;                           /* slot of setValuesFromMasterRecord / setValuesFromView */
extern Filter hb_filter[HB_FILTERS], hb_filterbak; /* working filter set + backup */
extern int hb_filterbakidx;
extern int hb_recalcrel, hb_portraitw, hb_debug;
extern char hb_datefmt[32], hb_timefmt[32];       /* e.g. "MM/dd/yyyy", "HH:mm:ss" / "h:mm a" */

/* global mutex (recursive): every JNI entry does LOCK; ... UNLOCK; */
extern pthread_mutex_t hb_mutex;
#define LOCK pthread_mutex_lock(&hb_mutex)
#define UNLOCK pthread_mutex_unlock(&hb_mutex)
#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_garnofen_android_handbase_NativeLib_##name
#define JARGS JNIEnv *env, jobject thiz
/* int / string member of the Settings of slot's database, dflt / "" if not open */
#define DGETI(name, member, dflt) JNIFN(jint, name)(JARGS, jint slot) \
    { LOCK; DB *db = hb_slot(slot); jint r = db ? db->s.member : dflt; UNLOCK; return r; }
#define GETSTR(nm, member) JNIFN(jstring, nm)(JARGS, jint slot) \
    { LOCK; DB *db = hb_slot(slot); jstring r = hb_str(env, db ? db->s.member : ""); UNLOCK; return r; }

/* JNI helpers. Strings are UTF-8 in C. */
char *hb_jstr(JNIEnv *env, jstring s);                 /* malloc'd UTF-8 ("" for NULL); free() it */
jstring hb_str(JNIEnv *env, const char *s);            /* NULL -> "" ; never returns NULL */
jobjectArray hb_strarr(JNIEnv *env, const char *const *v, int n); /* NULL entries -> "" */
jobjectArray hb_strarr_new(JNIEnv *env, int n);        /* filled with "" */
void hb_strarr_set(JNIEnv *env, jobjectArray a, int i, const char *s);
jintArray hb_intarr(JNIEnv *env, const int *v, int n);
jbyteArray hb_bytearr(JNIEnv *env, const void *v, int n);
int hb_getints(JNIEnv *env, jintArray a, int *out, int max);   /* returns count copied */
int hb_getbytes(JNIEnv *env, jbyteArray a, void *out, int max);

/* slots: hb_slot sets hb_cur (for 0..9) and returns the open DB or NULL */
DB *hb_slot(int slot);
DB *hb_curdb(void);                                    /* hb_db[hb_cur] if open, else NULL */
int hb_open(const char *path);                         /* into the lowest free slot; slot or -1 */
int hb_open_at(int slot, const char *path);            /* slot or -1 */
int hb_save(DB *db);                                   /* 1 ok */
void hb_close(int slot);
int hb_load(const char *path, DB *db);                 /* 1 ok; db must be zeroed or freed */
void hb_free(DB *db);                                  /* frees records etc., leaves db zeroed */
int hb_read_settings(const char *path, Settings *s);  /* without records; 1 ok */
void hb_settings_init(Settings *s, const char *name);  /* defaults of a new database */

void hb_copy(char *dst, const char *src, int size);   /* copy UTF-8 into a fixed buffer, cut on a char boundary */
int hb_find_by_name(const char *dir, const char *name, const char *except, char *out, int outsz);
                                                       /* files.c: database file in dir named name (not path except) */
void hb_dirof(const char *path, char *out, int size);  /* files.c: folder of path ("." if none) */
/* records */
const char *hb_get(const Record *r, int f);            /* "" if empty */
void hb_set(Record *r, int f, const char *s);
void hb_setbin(Record *r, int f, const void *p, int len);
Record *hb_rec(DB *db, int recno);                     /* NULL if out of range */
int hb_addrec(DB *db, const Record *r);                /* deep copy, new uid; record number or -1 */
void hb_delrec(DB *db, int recno);                     /* later records (and editrec) move down by one */
void hb_reccopy(Record *dst, const Record *src);       /* dst freed first */
void hb_recfree(Record *r);
void hb_recompute_range(DB *db);                       /* views.c: sort + filters + quick search -> db->range */
void hb_views_init(Settings *s);                        /* views.c: the default view of a new database */

/* ---- fields.c / records.c (fields area) ---- */
char *hb_text(DB *db, const Record *r, int recno, int f); /* malloc'd display text of field f (free it); recno =
                                                          r's record number (for the edit buffer db->editrec, -1 for
                                                          a new record). Float with its decimals, check "0"/"1",
                                                          date/time by hb_fmtdate/hb_fmttime ("" none), unique = uid;
                                                          derived types call the hooks below */
void hb_store(DB *db, Record *r, int f, const char *s); /* records.c: typed text into r as field f's type stores it */
char *hb_calc_text(DB *db, const Record *r, int recno, int f);  /* formula.c: FT_CALC and FT_COND display text */
void hb_keep_calc(DB *db, Record *r, int recno);        /* formula.c: SaveRecord keeps the calculated fields that use a
                                                          Relationship or Linked field with r (shown while hb_recalcrel is 0) */
char *hb_link_text(DB *db, const Record *r, int recno, int f);  /* links.c: FT_LINKED and FT_RELATION display text */
void hb_delete_linked(DB *db, int recno);              /* links.c: DeleteRecord(s) with deleteLinked=1, before delete */
void hb_link_newrec(DB *db);                           /* links.c: LoadRecordForEditing(-1): a new child record of a
                                                          list nested from a Link gets its parent */
int hb_nest_lists(DB *db, int recno);                  /* links.c: a nested list (Link, Relationship) lists record recno */
Field *hb_fld(int slot, int f, DB **pdb);            /* fields.c: field f of slot's database or NULL; *pdb = db */
/* int / string member of field f: get (dflt if none), set (1 done, 0 no such field) */
#define GETI(name, member, dflt) JNIFN(jint, name)(JARGS, jint slot, jint f) \
    { LOCK; Field *p = hb_fld(slot, f, NULL); jint r = p ? p->member : dflt; UNLOCK; return r; }
#define SETI(name, member) JNIFN(jint, name)(JARGS, jint slot, jint f, jint v) \
    { LOCK; Field *p = hb_fld(slot, f, NULL); if (p) p->member = v; UNLOCK; return p ? 1 : 0; }
#define GETS(name, member) JNIFN(jstring, name)(JARGS, jint slot, jint f) \
    { LOCK; Field *p = hb_fld(slot, f, NULL); jstring r = hb_str(env, p ? p->member : ""); UNLOCK; return r; }
#define SETS(name, member) JNIFN(jint, name)(JARGS, jint slot, jint f, jstring v) \
    { LOCK; Field *p = hb_fld(slot, f, NULL); char *s = hb_jstr(env, v); if (p) hb_copy(p->member, s, sizeof p->member); \
      free(s); UNLOCK; return p ? 1 : 0; }
int hb_stores(int t);                                  /* fields.c: type t's values live in the record */
View *hb_activeview(DB *db);                           /* active view or NULL (no views): column order/widths */
int *hb_colorder(DB *db);                              /* column -> phys field of the active view or master */

/* dates: days since 1/1/1904 (0 = no date); times: seconds, -1 = no time */
int hb_days(int m, int d, int y);
void hb_mdy(int days, int *m, int *d, int *y);
int hb_secs(int h, int m, int s);
void hb_hms(int secs, int *h, int *m, int *s);
jintArray hb_datearr(JNIEnv *env, int days);           /* {month, day, year} */
jintArray hb_timearr(JNIEnv *env, int secs);           /* {hour, minute, second} */
void hb_fmtdate(char *out, int days);                  /* by hb_datefmt; "" for no date; out >= 32 */
void hb_fmttime(char *out, int secs);                  /* by hb_timefmt; "" for no time; out >= 32 */
int hb_parsedate(const char *s);                       /* days, 0 if none/bad */
int hb_parsetime(const char *s);                       /* secs, -1 if none/bad */

/* PDB container (also for forms files). app = unpacked app-info block. */
typedef struct { char name[33], type[5], creator[5]; unsigned char *app; int applen, nrec; unsigned char **rec; int *reclen; } Pdb;
int hb_pdb_read(const char *path, Pdb *p, int withrecs); /* 1 ok */
int hb_pdb_write(const char *path, const Pdb *p);        /* 1 ok */
void hb_pdb_free(Pdb *p);
int hb_pdb_type(const char *path, char type[5], char creator[5], char name[33]); /* reads 78-byte header; 1 ok */
#define HB_TYPE "HBdb"
#define HB_CREATOR "GnHB"
#define HB_FORMS_TYPE "HBfm"

/* reset hooks called by initGlobals: the areas with statics reset them */
void hb_reset_formula(void); void hb_reset_links(void); void hb_reset_security(void); void hb_reset_forms(void);
void hb_forms_close(int slot);                          /* forms.c: a slot was closed */
#endif
