/*
 * libmusic: the app's own playback engine behind ru.brivonor.music.Engine.
 *
 * It keeps the queue, the current track, play/pause, shuffle, repeat-one and the
 * equalizer settings. The sound output is a stand-in: nothing is decoded or played,
 * the engine is silent and the playback position simply follows CLOCK_MONOTONIC.
 * Sources are still opened (local files are read-opened, http:// URLs are asked
 * with a GET on a background thread) so that broken tracks are reported.
 *
 * One mutex guards all state; calls come from the main thread and the service's
 * handler thread, and from the detached threads that open http sources.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define FIELDS 6        /* strings per song: source, title, artist, album, art, id */
#define F_SOURCE 0
#define F_TITLE 1
#define BANDS 10
#define EQ_VALUES 13    /* 0 enabled, 1..10 bands, 11 adaptive, 12 preamp */
#define STATE_SLOTS 11
#define RESTART_MS 3000 /* nPrevious restarts the track once past this point */
#define NET_TIMEOUT_S 10

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *data_dir;

static int count;            /* songs in the queue */
static char **strs;          /* count * FIELDS strings, any may be NULL */
static int64_t *durations;   /* ms, one per song */

static int index_ = -1;      /* current track, -1 when the queue is empty */
static int playing;
static int buffering;        /* an http source is being opened */
static int failed;           /* the current source could not be opened */
static int shuffle;
static int repeat_one;
static int queue_changed;
static int64_t error_count;
static int64_t version;
static unsigned int open_gen; /* identifies the latest open; older async results are dropped */

static int64_t pos_ms;       /* position at ref_ms */
static int64_t ref_ms;       /* clock time that pos_ms belongs to */

static char *error_msg;
static float eq[EQ_VALUES];
static unsigned int rnd_seed;

static const float frequencies[BANDS] = {
    31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
};

#define PRESETS 6
static const char *const preset_names[PRESETS] = {
    "Поп", "Рок", "Джаз", "Классика", "Бас", "Вокал"
};
static const float preset_gains[PRESETS][BANDS] = {
    { -1,  2,  4,  5,  3,  0, -1, -1,  1,  2 },
    {  5,  4,  3,  1, -1, -1,  1,  3,  4,  5 },
    {  4,  3,  1,  2, -2, -2,  0,  2,  3,  4 },
    {  5,  4,  3,  2, -1, -1,  0,  2,  3,  4 },
    {  8,  7,  5,  3,  1,  0,  0,  0,  0,  0 },
    { -2, -3, -2,  1,  4,  5,  4,  2,  0, -1 },
};

/* ---------- helpers ---------- */

static int64_t now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int starts_with(const char *s, const char *prefix)
{
    return strncmp(s, prefix, strlen(prefix)) == 0;
}

static const char *field(int i, int f)
{
    return strs[(size_t)i * FIELDS + f];
}

static int64_t duration_of(int i)
{
    return i >= 0 && i < count ? durations[i] : 0;
}

/* Copies a Java string into a malloc'ed C string (modified UTF-8); NULL stays NULL. */
static char *jstr_dup(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;

    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* ---------- playback state (all called with the lock held) ---------- */

/* Folds the time passed since ref_ms into pos_ms. */
static void settle(int64_t now)
{
    if (playing && !buffering && index_ >= 0)
        pos_ms += now - ref_ms;
    ref_ms = now;
}

static int random_other(void)
{
    int r = rand_r(&rnd_seed) % (count - 1);
    return r >= index_ ? r + 1 : r;
}

/*
 * hasNext: there is a track nNext can go to. With shuffle that is any other track,
 * so it is true whenever the queue holds more than one song; without shuffle it is
 * true unless the current track is the last. Repeat-one does not count: it only
 * affects what happens at a track's natural end, not nNext.
 */
static int has_next(void)
{
    if (index_ < 0 || count == 0)
        return 0;
    return (shuffle && count > 1) || index_ < count - 1;
}

/* The track that the next one is by has_next's rule, or -1 when there is none. */
static int next_index(void)
{
    if (!has_next())
        return -1;
    return shuffle && count > 1 ? random_other() : index_ + 1;
}

static void set_error(const char *msg)
{
    free(error_msg);
    error_msg = strdup(msg);
    error_count++;
}

static void open_failed(int i)
{
    const char *name = field(i, F_TITLE);
    char *msg;
    size_t len;

    if (name == NULL || name[0] == '\0')
        name = field(i, F_SOURCE);
    len = (name ? strlen(name) : 0) + 64;
    msg = malloc(len);
    if (msg == NULL)
        return;
    if (name == NULL || name[0] == '\0')
        snprintf(msg, len, "Не удалось воспроизвести трек");
    else
        snprintf(msg, len, "Не удалось воспроизвести «%s»", name);
    settle(now_ms());
    playing = 0;
    failed = 1;
    set_error(msg);
    free(msg);
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Turns "file:///a%20b" into "/a b"; a plain path is copied as is. */
static char *local_path(const char *src)
{
    int uri = starts_with(src, "file://");
    const char *p = src;
    char *out, *o;

    if (uri) {
        p = src + 7;
        /* file://localhost/path */
        if (*p != '/' && strchr(p, '/'))
            p = strchr(p, '/');
    }
    out = malloc(strlen(p) + 1);
    if (out == NULL)
        return NULL;
    for (o = out; *p; p++) {
        if (uri && *p == '%' && hex_value(p[1]) >= 0 && hex_value(p[2]) >= 0) {
            *o++ = (char)(hex_value(p[1]) * 16 + hex_value(p[2]));
            p += 2;
        } else {
            *o++ = *p;
        }
    }
    *o = '\0';
    return out;
}

struct http_job {
    char *url;
    unsigned int gen;
};

static void *http_open_thread(void *arg);

/*
 * Opens the current track's source. Called whenever a track becomes current.
 * Local paths must open for reading. http:// is checked with a GET on a detached
 * thread while the buffering flag is up. https:// counts as opened: TLS belongs to
 * the device's media stack, which this engine stands in for. Other schemes
 * (content:// and the like) are the device's too and count as opened. A missing
 * or empty source cannot be opened.
 */
static void open_current(void)
{
    const char *src = field(index_, F_SOURCE);

    open_gen++;
    settle(now_ms());
    buffering = 0;
    failed = 0;

    if (src == NULL || src[0] == '\0') {
        open_failed(index_);
    } else if (src[0] == '/' || starts_with(src, "file://")) {
        char *path = local_path(src);
        FILE *f = path ? fopen(path, "rb") : NULL;
        free(path);
        if (f)
            fclose(f);
        else
            open_failed(index_);
    } else if (starts_with(src, "http://")) {
        struct http_job *job = malloc(sizeof *job);
        pthread_attr_t attr;
        pthread_t th;
        int ok = 0;

        if (job) {
            job->url = strdup(src);
            job->gen = open_gen;
            if (job->url) {
                pthread_attr_init(&attr);
                pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
                ok = pthread_create(&th, &attr, http_open_thread, job) == 0;
                pthread_attr_destroy(&attr);
            }
            if (!ok) {
                free(job->url);
                free(job);
            }
        }
        if (ok)
            buffering = 1;
        else
            open_failed(index_);
    }
}

/* Makes track i current at position 0 and opens it. */
static void go_to(int i)
{
    settle(now_ms());
    index_ = i;
    pos_ms = 0;
    version++;
    open_current();
}

/*
 * Brings the position up to date and applies the end-of-track rule once:
 * repeat-one restarts the track, shuffle moves to a random other track, otherwise
 * the next track in order; after the last track playback stops, paused, with the
 * position left at the track's end. A duration of 0 or less means unknown: such a
 * track never ends by itself.
 */
static void update(void)
{
    int64_t dur;
    int next;

    settle(now_ms());
    if (index_ < 0)
        return;
    dur = duration_of(index_);
    if (dur <= 0 || pos_ms < dur)
        return;
    if (!playing) {
        pos_ms = dur;
        return;
    }
    if (repeat_one)
        pos_ms = 0;
    else if ((next = next_index()) >= 0)
        go_to(next);
    else {
        pos_ms = dur;
        playing = 0;
    }
}

static void start_playing(void)
{
    int64_t dur;

    if (index_ < 0)
        return;
    dur = duration_of(index_);
    /* Play from the end of a finished track starts it over. */
    if (dur > 0 && pos_ms >= dur)
        pos_ms = 0;
    playing = 1;
    /* A track that failed to open gets another try. */
    if (failed)
        open_current();
}

static void free_queue(char **s, int64_t *d, int n)
{
    size_t i;

    if (s) {
        for (i = 0; i < (size_t)n * FIELDS; i++)
            free(s[i]);
        free(s);
    }
    free(d);
}

/* ---------- http check ---------- */

/* Splits http://[user@]host[:port][/path] into its parts; returns 0 on a bad URL. */
static int parse_http_url(const char *url, char **host, char **port,
                          char **hostport, char **path)
{
    const char *auth = url + 7;
    const char *end = auth + strcspn(auth, "/?#");
    const char *at, *h, *hend, *colon = NULL;
    size_t plen;

    /* drop user info */
    for (at = auth; at < end; at++)
        if (*at == '@')
            auth = at + 1;
    h = auth;
    if (*h == '[') {
        h++;
        hend = memchr(h, ']', (size_t)(end - h));
        if (hend == NULL)
            return 0;
        if (hend + 1 < end && hend[1] == ':')
            colon = hend + 1;
    } else {
        colon = memchr(h, ':', (size_t)(end - h));
        hend = colon ? colon : end;
    }
    if (hend == h)
        return 0;
    *host = strndup(h, (size_t)(hend - h));
    *port = colon && colon + 1 < end ? strndup(colon + 1, (size_t)(end - colon - 1))
                                     : strdup("80");
    *hostport = strndup(auth, (size_t)(end - auth));
    plen = strcspn(end, "#");
    if (*end == '/') {
        *path = strndup(end, plen);
    } else {
        *path = malloc(plen + 2);
        if (*path) {
            (*path)[0] = '/';
            memcpy(*path + 1, end, plen);
            (*path)[plen + 1] = '\0';
        }
    }
    return *host && *port && *hostport && *path;
}

/* Sends an HTTP/1.0 GET and returns 1 when the status is 2xx or 3xx. */
static int http_get_ok(const char *url)
{
    char *host = NULL, *port = NULL, *hostport = NULL, *path = NULL;
    char *req = NULL;
    char resp[1024];
    struct addrinfo hints, *res = NULL, *ai;
    struct timeval tv = { NET_TIMEOUT_S, 0 };
    int fd = -1, ok = 0, status;
    size_t got = 0, len, sent;
    ssize_t r;

    if (!parse_http_url(url, &host, &port, &hostport, &path))
        goto out;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        goto out;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        /* On Linux the send timeout also bounds connect(). */
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    if (fd < 0)
        goto out;

    len = strlen(path) + strlen(hostport) + 64;
    req = malloc(len);
    if (req == NULL)
        goto out;
    snprintf(req, len, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n",
             path, hostport);
    len = strlen(req);
    for (sent = 0; sent < len; sent += (size_t)r) {
        r = send(fd, req + sent, len - sent, MSG_NOSIGNAL);
        if (r <= 0)
            goto out;
    }

    /* Only the status line matters. */
    while (got < sizeof resp - 1) {
        r = recv(fd, resp + got, sizeof resp - 1 - got, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        got += (size_t)r;
        resp[got] = '\0';
        if (strchr(resp, '\n'))
            break;
    }
    resp[got] = '\0';
    if (sscanf(resp, "HTTP/%*d.%*d %d", &status) == 1
        || sscanf(resp, "HTTP/%*d %d", &status) == 1)
        ok = status >= 200 && status < 400;

out:
    if (fd >= 0)
        close(fd);
    if (res)
        freeaddrinfo(res);
    free(req);
    free(host);
    free(port);
    free(hostport);
    free(path);
    return ok;
}

static void *http_open_thread(void *arg)
{
    struct http_job *job = arg;
    int ok = http_get_ok(job->url);

    pthread_mutex_lock(&lock);
    /* A newer open (queue or track changed meanwhile) makes this result stale. */
    if (job->gen == open_gen && index_ >= 0) {
        settle(now_ms());
        buffering = 0;
        if (!ok)
            open_failed(index_);
    }
    pthread_mutex_unlock(&lock);

    free(job->url);
    free(job);
    return NULL;
}

/* ---------- equalizer file ---------- */

/*
 * <dataDir>/equalizer.dat holds the 13 values as text, one a line, written with a
 * fixed four-digit fraction ("-3.5000") by hand so the file does not depend on the
 * process's locale.
 */
static char *eq_path(const char *suffix)
{
    size_t len;
    char *p;

    if (data_dir == NULL)
        return NULL;
    len = strlen(data_dir) + 32;
    p = malloc(len);
    if (p)
        snprintf(p, len, "%s/equalizer.dat%s", data_dir, suffix);
    return p;
}

static void eq_save(const float *v)
{
    char *path = eq_path("");
    char *tmp = eq_path(".tmp");
    FILE *f;
    int i, ok = 1;

    if (path == NULL || tmp == NULL)
        goto out;
    f = fopen(tmp, "w");
    if (f == NULL)
        goto out;
    for (i = 0; i < EQ_VALUES; i++) {
        double x = v[i] < 0 ? -v[i] : v[i];
        long long m = (long long)(x * 10000.0 + 0.5);
        if (fprintf(f, "%s%lld.%04lld\n", v[i] < 0 && m ? "-" : "", m / 10000, m % 10000) < 0)
            ok = 0;
    }
    if (fclose(f) != 0)
        ok = 0;
    if (ok && rename(tmp, path) == 0)
        goto out;
    remove(tmp);
out:
    free(path);
    free(tmp);
}

/* Parses "[-]digits[.digits]"; returns 0 when the line is not such a number. */
static int parse_value(const char *s, float *out)
{
    double v = 0, scale = 0.1;
    int neg = 0, digits = 0;

    if (*s == '-' || *s == '+')
        neg = *s++ == '-';
    for (; *s >= '0' && *s <= '9'; s++, digits++)
        v = v * 10 + (*s - '0');
    if (*s == '.')
        for (s++; *s >= '0' && *s <= '9'; s++, digits++, scale /= 10)
            v += (*s - '0') * scale;
    while (*s == '\r' || *s == '\n' || *s == ' ')
        s++;
    if (!digits || *s)
        return 0;
    *out = (float)(neg ? -v : v);
    return 1;
}

static void eq_load(void)
{
    char *path = eq_path("");
    char line[64];
    float v[EQ_VALUES];
    FILE *f;
    int n = 0;

    f = path ? fopen(path, "r") : NULL;
    free(path);
    if (f == NULL)
        return;
    while (n < EQ_VALUES && fgets(line, sizeof line, f) && parse_value(line, &v[n]))
        n++;
    fclose(f);
    /* A damaged file is ignored rather than half applied. */
    if (n == EQ_VALUES)
        memcpy(eq, v, sizeof eq);
}

/* ---------- version compare ---------- */

/* Reads one dotted part's leading digits; advances *s past the part and its dot. */
static unsigned long long next_part(const char **s)
{
    unsigned long long v = 0;
    const char *p = *s;

    for (; *p >= '0' && *p <= '9'; p++)
        if (v < 1000000000000000000ULL)
            v = v * 10 + (unsigned)(*p - '0');
    while (*p && *p != '.')
        p++;
    if (*p == '.')
        p++;
    *s = p;
    return v;
}

static int is_newer(const char *a, const char *b)
{
    while (*a || *b) {
        unsigned long long x = next_part(&a);
        unsigned long long y = next_part(&b);
        if (x != y)
            return x > y;
    }
    return 0;
}

/* ---------- JNI ---------- */

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nInit(JNIEnv *env, jobject self, jstring dir)
{
    char *d = jstr_dup(env, dir);

    (void)self;
    pthread_mutex_lock(&lock);
    free(data_dir);
    data_dir = d;
    if (rnd_seed == 0)
        rnd_seed = (unsigned int)now_ms() ^ (unsigned int)getpid();
    eq_load();
    pthread_mutex_unlock(&lock);
}

/* Puts a new queue in place (n == 0 empties it) and frees the old one. */
static void replace_queue(char **s, int64_t *d, int n, int start, int autoPlay)
{
    char **old_s;
    int64_t *old_d;
    int old_count;

    pthread_mutex_lock(&lock);
    settle(now_ms());
    old_s = strs;
    old_d = durations;
    old_count = count;
    strs = s;
    durations = d;
    count = n;
    queue_changed = 1;
    if (n == 0) {
        index_ = -1;
        playing = 0;
        buffering = 0;
        failed = 0;
        pos_ms = 0;
        open_gen++;
        version++;
    } else {
        playing = autoPlay ? 1 : 0;
        go_to(start >= 0 && start < n ? start : 0);
    }
    pthread_mutex_unlock(&lock);

    free_queue(old_s, old_d, old_count);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nSetQueue(JNIEnv *env, jobject self, jobjectArray titles,
                                        jlongArray durs, jint start, jboolean autoPlay)
{
    int n = 0, i;
    char **s = NULL;
    int64_t *d = NULL;

    (void)self;
    if (titles && durs) {
        n = (*env)->GetArrayLength(env, durs);
        if ((*env)->GetArrayLength(env, titles) / FIELDS < n)
            n = (*env)->GetArrayLength(env, titles) / FIELDS;
    }
    if (n > 0) {
        jlong *tmp = malloc(sizeof(jlong) * (size_t)n);
        s = calloc((size_t)n * FIELDS, sizeof *s);
        d = malloc(sizeof *d * (size_t)n);
        if (tmp == NULL || s == NULL || d == NULL) {
            free(tmp);
            free(s);
            free(d);
            s = NULL;
            d = NULL;
            n = 0;
        } else {
            (*env)->GetLongArrayRegion(env, durs, 0, n, tmp);
            for (i = 0; i < n; i++)
                d[i] = tmp[i];
            free(tmp);
            for (i = 0; i < n * FIELDS; i++) {
                jstring js = (*env)->GetObjectArrayElement(env, titles, i);
                s[i] = jstr_dup(env, js);
                if (js)
                    (*env)->DeleteLocalRef(env, js);
            }
        }
    }

    replace_queue(s, d, n, start, autoPlay);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nPlayAt(JNIEnv *env, jobject self, jint i)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if (i >= 0 && i < count) {
        playing = 1;
        go_to(i);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nToggle(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if (playing)
        playing = 0;
    else
        start_playing();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nPlay(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if (!playing)
        start_playing();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nPause(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    playing = 0;
    pthread_mutex_unlock(&lock);
}

/* Next keeps the play/pause state; with shuffle it picks a random other track. */
JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nNext(JNIEnv *env, jobject self)
{
    int next;

    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if ((next = next_index()) >= 0)
        go_to(next);
    pthread_mutex_unlock(&lock);
}

/* Previous keeps the play/pause state. */
JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nPrevious(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if (index_ >= 0) {
        if (pos_ms > RESTART_MS || index_ == 0)
            pos_ms = 0;
        else
            go_to(index_ - 1);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nSeek(JNIEnv *env, jobject self, jlong ms)
{
    int64_t dur;

    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    if (index_ >= 0) {
        dur = duration_of(index_);
        if (ms < 0)
            ms = 0;
        if (dur > 0 && ms > dur)
            ms = dur;
        pos_ms = ms;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nState(JNIEnv *env, jobject self, jlongArray out)
{
    jlong v[STATE_SLOTS];
    int64_t dur;
    jsize n;

    (void)self;
    if (out == NULL)
        return;
    pthread_mutex_lock(&lock);
    update();
    dur = duration_of(index_);
    v[0] = index_;
    v[1] = playing;
    v[2] = has_next();
    v[3] = index_ < 0 ? 0 : (dur > 0 && pos_ms > dur ? dur : pos_ms);
    v[4] = dur;
    v[5] = buffering;
    v[6] = shuffle;
    v[7] = repeat_one;
    v[8] = queue_changed;
    v[9] = error_count;
    v[10] = version;
    queue_changed = 0;
    pthread_mutex_unlock(&lock);

    n = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, n < STATE_SLOTS ? n : STATE_SLOTS, v);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nStop(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    replace_queue(NULL, NULL, 0, 0, 0);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nSetShuffle(JNIEnv *env, jobject self, jboolean on)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    shuffle = on ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nSetRepeatOne(JNIEnv *env, jobject self, jboolean on)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    update();
    repeat_one = on ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL
Java_ru_brivonor_music_Engine_nFrequencies(JNIEnv *env, jobject self)
{
    jfloatArray a = (*env)->NewFloatArray(env, BANDS);

    (void)self;
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, BANDS, frequencies);
    return a;
}

JNIEXPORT jobjectArray JNICALL
Java_ru_brivonor_music_Engine_nPresets(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a;
    int i;

    (void)self;
    if (cls == NULL)
        return NULL;
    a = (*env)->NewObjectArray(env, PRESETS, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    if (a == NULL)
        return NULL;
    for (i = 0; i < PRESETS; i++) {
        jstring s = (*env)->NewStringUTF(env, preset_names[i]);
        if (s == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

JNIEXPORT jfloatArray JNICALL
Java_ru_brivonor_music_Engine_nPresetGains(JNIEnv *env, jobject self, jint i)
{
    static const float zeros[BANDS];
    jfloatArray a = (*env)->NewFloatArray(env, BANDS);

    (void)self;
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, BANDS,
                                    i >= 0 && i < PRESETS ? preset_gains[i] : zeros);
    return a;
}

JNIEXPORT void JNICALL
Java_ru_brivonor_music_Engine_nSetEq(JNIEnv *env, jobject self, jfloatArray values,
                                     jboolean persist)
{
    float v[EQ_VALUES];
    jsize n;

    (void)self;
    if (values == NULL)
        return;
    n = (*env)->GetArrayLength(env, values);
    if (n > EQ_VALUES)
        n = EQ_VALUES;
    (*env)->GetFloatArrayRegion(env, values, 0, n, v);

    /* A shorter array leaves the remaining values as they were. */
    pthread_mutex_lock(&lock);
    memcpy(eq, v, sizeof(float) * (size_t)n);
    if (persist)
        eq_save(eq);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL
Java_ru_brivonor_music_Engine_nEq(JNIEnv *env, jobject self)
{
    float v[EQ_VALUES];
    jfloatArray a;

    (void)self;
    pthread_mutex_lock(&lock);
    memcpy(v, eq, sizeof v);
    pthread_mutex_unlock(&lock);
    a = (*env)->NewFloatArray(env, EQ_VALUES);
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, EQ_VALUES, v);
    return a;
}

JNIEXPORT jstring JNICALL
Java_ru_brivonor_music_Engine_nError(JNIEnv *env, jobject self)
{
    char *msg;
    jstring s;

    (void)self;
    pthread_mutex_lock(&lock);
    msg = strdup(error_msg ? error_msg : "");
    pthread_mutex_unlock(&lock);
    s = (*env)->NewStringUTF(env, msg ? msg : "");
    free(msg);
    return s;
}

JNIEXPORT jboolean JNICALL
Java_ru_brivonor_music_Engine_nIsNewer(JNIEnv *env, jobject self, jstring offered,
                                       jstring installed)
{
    char *a = jstr_dup(env, offered);
    char *b = jstr_dup(env, installed);
    int r = is_newer(a ? a : "", b ? b : "");

    (void)self;
    free(a);
    free(b);
    return r ? JNI_TRUE : JNI_FALSE;
}
