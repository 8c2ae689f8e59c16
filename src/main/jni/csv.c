/* Sharing: records as text (ExportRecord/s), CSV export and import, merging a received database, unique names for
   received files. Exports write the exportable fields (of the active view too) in column order. CSV: comma
   separated, a cell is quoted ("" for a quote) when it holds a comma, quote, line break or edge white space; rows end
   with \r\n. Flags as the callers pass them: exportDataToCSV(db, 1 = field names as first row, 0, csv, 1, 0);
   importDataFromCSV(db, 1 = the first row may hold field names, 0, csv, strip white space, multiple separators count
   as one); importCSVToNewDatabase(name, csv, 1 = field names in the first row, columns (0 = as many as the rows
   have), folder). */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* the fields an export writes, in column order -> count */
static int cols(DB *db, int *out)
{
    int *ord = hb_colorder(db), n = 0;
    View *v = hb_activeview(db);
    for (int c = 0; c < HB_FIELDS; c++) {
        int f = ord[c], t = db->s.field[f].type;
        if (t != FT_UNUSED && t != FT_IMAGE && t != FT_HEADING && t != FT_LINK && t != FT_EXTERNAL
            && db->s.field[f].exportable && (!v || v->exportable[f])) out[n++] = f;
    }
    return n;
}

/* "Field: value" lines of one record, then a blank line */
static void textrec(FILE *o, DB *db, int recno)
{
    int c[HB_FIELDS], n = cols(db, c);
    for (int i = 0; i < n; i++) {
        char *t = hb_text(db, &db->rec[recno], recno, c[i]);
        fprintf(o, "%s: %s\n", db->s.field[c[i]].name, t);
        free(t);
    }
    fputs("\n", o);
}

/* the listed records -> how many were written (0 = nothing to share) */
JNIFN(jint, ExportRecords)(JARGS, jint slot, jstring jpath)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *path = hb_jstr(env, jpath);
    FILE *o = db ? fopen(path, "w") : NULL;
    jint r = 0;
    if (o) {
        for (int i = 0; i < db->nrange; i++) textrec(o, db, db->range[i]);
        r = fclose(o) ? 0 : db->nrange;
    }
    free(path);
    UNLOCK;
    return r;
}

JNIFN(jint, ExportRecord)(JARGS, jint slot, jint recno, jstring jpath)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *path = hb_jstr(env, jpath);
    FILE *o = hb_rec(db, recno) ? fopen(path, "w") : NULL;
    jint r = 0;
    if (o) {
        textrec(o, db, recno);
        r = !fclose(o);
    }
    free(path);
    UNLOCK;
    return r;
}

static void csvcell(FILE *o, const char *s, int first)
{
    int n = strlen(s);
    if (!first) fputc(',', o);
    if (strpbrk(s, ",\"\r\n") || (n && (strchr(" \t", s[0]) || strchr(" \t", s[n - 1])))) {
        fputc('"', o);
        for (; *s; s++) { if (*s == '"') fputc('"', o); fputc(*s, o); }
        fputc('"', o);
    } else fputs(s, o);
}

JNIFN(jint, exportDataToCSV)(JARGS, jstring jdb, jint names, jint unused1, jstring jcsv, jint unused2, jint unused3)
{
    LOCK;
    char *dbp = hb_jstr(env, jdb), *csv = hb_jstr(env, jcsv);
    DB *db = calloc(1, sizeof *db);
    FILE *o = NULL;
    jint r = 0;
    if (hb_load(dbp, db) && (o = fopen(csv, "wb"))) {
        int c[HB_FIELDS], n = cols(db, c);
        for (int i = 0; names && i < n; i++) csvcell(o, db->s.field[c[i]].name, !i);
        if (names) fputs("\r\n", o);
        for (int k = 0; k < db->nrec; k++) {
            for (int i = 0; i < n; i++) {
                char *t = hb_text(db, &db->rec[k], k, c[i]);
                csvcell(o, t, !i);
                free(t);
            }
            fputs("\r\n", o);
        }
        r = !fclose(o);
    }
    hb_free(db); free(db); free(dbp); free(csv);
    UNLOCK;
    return r;
}

static char *readall(const char *path)
{
    FILE *f = fopen(path, "rb");
    long n;
    char *b = NULL;
    if (f && !fseek(f, 0, SEEK_END) && (n = ftell(f)) >= 0 && (b = malloc(n + 1))) {
        rewind(f);
        b[fread(b, 1, n, f)] = 0;
    }
    if (f) fclose(f);
    return b;
}

/* parses the next row at *pp in place into cell[] -> number of cells, -1 at the end */
static int csvrow(char **pp, char **cell, int max, int strip, int multi)
{
    char *p = *pp, sep;
    int n = 0;
    if (!*p) return -1;
    do {
        char *c = p, *o = p, *txt;
        if (strip) while (*p == ' ' || *p == '\t') p++;
        if (*p == '"') {
            for (p++; *p; *o++ = *p++)
                if (*p == '"' && *++p != '"') break;
            while (*p == ' ' || *p == '\t') p++;
        }
        txt = o;
        while (*p && *p != ',' && *p != '\r' && *p != '\n') *o++ = *p++;
        if (strip) while (o > txt && (o[-1] == ' ' || o[-1] == '\t')) o--;
        sep = *p;
        *o = 0;
        if (n < max) cell[n++] = c;
        if (sep) p++;
        if (sep == ',' && multi) while (*p == ',') p++;
    } while (sep == ',');
    if (sep == '\r' && *p == '\n') p++;
    *pp = p;
    return n;
}

#define MAXCOLS (2 * HB_FIELDS)

/* a row as a new record: column i goes to field map[i] (-1 = none); empty rows are skipped -> 0 if full */
static int addrow(DB *db, const int *map, char **cell, int n)
{
    Record r = { 0 };
    int ok = 1;
    if (n > 1 || (n == 1 && *cell[0])) {
        for (int i = 0; i < n; i++) if (map[i] >= 0) hb_store(db, &r, map[i], cell[i]);
        ok = hb_addrec(db, &r) >= 0;
    }
    hb_recfree(&r);
    return ok;
}

/* appends the rows of csv to the database file: columns go to the fields named in the first row, or, when no
   column is named so, to the exported fields in order (and the first row is a record too) */
JNIFN(jint, importDataFromCSV)(JARGS, jstring jdb, jint names, jint unused, jstring jcsv, jint strip, jint multi)
{
    LOCK;
    char *dbp = hb_jstr(env, jdb), *csv = hb_jstr(env, jcsv), *buf = readall(csv), *p = buf, *cell[MAXCOLS];
    DB *db = calloc(1, sizeof *db);
    int map[MAXCOLS], c[HB_FIELDS], n, ok = 1;
    jint r = 0;
    if (buf && hb_load(dbp, db)) {
        if (!strncmp(p, "\xEF\xBB\xBF", 3)) p += 3;
        int nc = cols(db, c), named = 0;
        for (int i = 0; i < MAXCOLS; i++) map[i] = i < nc ? c[i] : -1;
        if ((n = csvrow(&p, cell, MAXCOLS, strip, multi)) >= 0) {
            int bynm[MAXCOLS];
            for (int i = 0; i < n; i++) {
                bynm[i] = -1;
                for (int f = 0; names && f < HB_FIELDS && bynm[i] < 0; f++)
                    if (db->s.field[f].type != FT_UNUSED && !strcmp(db->s.field[f].name, cell[i])) bynm[i] = f, named = 1;
            }
            if (named) memcpy(map, bynm, n * sizeof *map), memset(map + n, -1, (MAXCOLS - n) * sizeof *map);
            else ok = addrow(db, map, cell, n);
        }
        while (ok && (n = csvrow(&p, cell, MAXCOLS, strip, multi)) >= 0) ok = addrow(db, map, cell, n);
        r = ok && hb_save(db);
    }
    hb_free(db); free(db); free(dbp); free(csv); free(buf);
    UNLOCK;
    return r;
}

static void safename(char *b, const char *name, int size)
{
    hb_copy(b, name, size);
    for (char *s = b; *s; s++) if (!strchr("_- ", *s) && !(*s >= 'a' && *s <= 'z') && !(*s >= 'A' && *s <= 'Z') && !(*s >= '0' && *s <= '9')) *s = '_';
}

/* a file path in dir not in use: <dir>/<name>.pdb, then _1, _2...; the name as the home screen makes file names */
static void uniquefile(const char *dir, const char *name, char *out, int size)
{
    char b[64];
    struct stat st;
    safename(b, name, sizeof b);
    snprintf(out, size, "%s/%s.pdb", dir, b);
    for (int i = 1; !stat(out, &st); i++) snprintf(out, size, "%s/%s_%d.pdb", dir, b, i);
}

/* a new database named name from csv in folder -> its name, or null */
JNIFN(jstring, importCSVToNewDatabase)(JARGS, jstring jname, jstring jcsv, jint names, jint ncols, jstring jdir)
{
    LOCK;
    char *name = hb_jstr(env, jname), *csv = hb_jstr(env, jcsv), *dir = hb_jstr(env, jdir), *buf = readall(csv);
    char *p = buf, *cell[HB_FIELDS], d[1024];
    DB *db = calloc(1, sizeof *db);
    int map[HB_FIELDS], n, w = 0, ok = 1;
    jstring r = NULL;
    if (buf && *name) {
        if (!strncmp(p, "\xEF\xBB\xBF", 3)) p += 3;
        hb_settings_init(&db->s, name);
        db->open = 1; db->editrec = -1;
        for (int i = 0; i < HB_FIELDS; i++) map[i] = i < ncols || !ncols ? i : -1;
        for (int row = 0; ok && (n = csvrow(&p, cell, HB_FIELDS, 0, 0)) >= 0; row++) {
            for (; w < n && map[w] >= 0; w++) db->s.field[w].type = FT_TEXT;
            if (row == 0 && names) for (int i = 0; i < n && map[i] >= 0; i++) { if (*cell[i]) hb_copy(db->s.field[i].name, cell[i], sizeof db->s.field[i].name); }
            else ok = addrow(db, map, cell, n);
        }
        hb_copy(d, dir, sizeof d);
        if (*d && d[strlen(d) - 1] == '/') d[strlen(d) - 1] = 0;
        uniquefile(d, name, db->path, sizeof db->path);
        if (ok && hb_save(db)) r = hb_str(env, db->s.name);
    }
    hb_free(db); free(db); free(name); free(csv); free(dir); free(buf);
    UNLOCK;
    return r;
}

static int samerec(const Record *x, const Record *y)
{
    for (int f = 0; f < HB_FIELDS; f++)
        if (x->v[f].len != y->v[f].len || (x->v[f].len && memcmp(x->v[f].s, y->v[f].s, x->v[f].len))) return 0;
    return 1;
}

/* merges the received database b into the database file a: each record of b that a does not hold with the same
   values is added; the records of a stay. 0 (a unchanged) when the field types differ */
JNIFN(jint, SyncDatabaseFiles)(JARGS, jstring ja, jstring jb)
{
    LOCK;
    char *pa = hb_jstr(env, ja), *pb = hb_jstr(env, jb);
    DB *a = calloc(1, sizeof *a), *b = calloc(1, sizeof *b);
    jint r = 0;
    if (hb_load(pa, a) && hb_load(pb, b)) {
        r = 1;
        for (int f = 0; f < HB_FIELDS; f++) if (a->s.field[f].type != b->s.field[f].type) r = 0;
        for (int k = 0; r && k < b->nrec; k++) {
            int i = 0;
            while (i < a->nrec && !samerec(&a->rec[i], &b->rec[k])) i++;
            if (i == a->nrec && hb_addrec(a, &b->rec[k]) < 0) r = 0;
        }
        if (r) r = hb_save(a);
    }
    hb_free(a); hb_free(b); free(a); free(b); free(pa); free(pb);
    UNLOCK;
    return r;
}

/* [0] a file path in the folder of proposed, [1] the name. A database gets a name no other database there has
   ("Name 2"...) and is written under it to a file not in use. A forms file (copied by the caller) keeps its name and
   gets the path of its database's forms file, <database file>_HDF.pdb, so it replaces that */
JNIFN(jobjectArray, getUniqueFileAndDBName)(JARGS, jstring jpath, jstring jproposed)
{
    LOCK;
    char *path = hb_jstr(env, jpath), *prop = hb_jstr(env, jproposed), dir[1024], out[1100] = "", nm[33] = "", t[5], c[5], x[1100];
    DB *db = calloc(1, sizeof *db);
    hb_dirof(prop, dir, sizeof dir);
    if (hb_pdb_type(path, t, c, nm) && !strcmp(c, HB_CREATOR)) {
        if (!strcmp(t, HB_TYPE) && hb_load(path, db)) {
            hb_copy(nm, db->s.name, sizeof nm);
            for (int i = 2; hb_find_by_name(dir, nm, NULL, x, sizeof x); i++) {
                char sfx[16];
                int l = snprintf(sfx, sizeof sfx, " %d", i);
                hb_copy(nm, db->s.name, sizeof db->s.name - l);
                strcat(nm, sfx);
            }
            hb_copy(db->s.name, nm, sizeof db->s.name);
            uniquefile(dir, nm, out, sizeof out);
            hb_copy(db->path, out, sizeof db->path);
            if (!hb_save(db)) *out = 0;
        } else if (!strcmp(t, HB_FORMS_TYPE)) {
            char up[1024], b[64], *s;
            hb_dirof(dir, up, sizeof up);
            if (hb_find_by_name(up, nm, NULL, x, sizeof x) && (s = strrchr(x, '/'))) {
                if (strlen(s) > 4 && !strcasecmp(s + strlen(s) - 4, ".pdb")) s[strlen(s) - 4] = 0;
                hb_copy(b, s + 1, sizeof b);
            } else safename(b, nm, sizeof b);
            snprintf(out, sizeof out, "%s/%s_HDF.pdb", dir, b);
        }
    }
    const char *v[2] = { out, nm };
    jobjectArray r = hb_strarr(env, v, 2);
    hb_free(db); free(db); free(path); free(prop);
    UNLOCK;
    return r;
}
