/*
 * Stand-in for the sound library that SBAPISender and VoiceDecoder load (libAVsonicboom.so),
 * which is the maker's and can't be had. It is not that library: it encodes a frame as plain
 * tones and decodes it back from the samples alone.
 *
 * Frame: a 2-byte body length, the body, and a checksum byte (sum of the body). Body: company id,
 * branch id (1-byte length + bytes each), message number (4 bytes), message (2-byte length +
 * bytes), validation code, extra number, extra string, client id (1-byte length + bytes each).
 * Each byte is two symbols, high nibble first; a symbol is SYM samples of a cosine at
 * BASE + nibble * STEP Hz. Frames are told apart by the silence before them.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define SYM 441
#define BASE 1500
#define STEP 200
#define AMPLITUDE 8000
#define SILENCE 2000
#define EARTH_RADIUS 6371000.0

typedef struct {
    int started, band, valid_band;
    unsigned char *pcm;
    int len, cap;
    float ap_lat, ap_lng;
} decoder;

/* ---- sender ---- */

static void put(unsigned char *body, int *at, const void *bytes, int len, int wide) {
    if (wide) body[(*at)++] = (unsigned char) (len >> 8);
    body[(*at)++] = (unsigned char) len;
    memcpy(body + *at, bytes, len);
    *at += len;
}

static void put_string(JNIEnv *env, unsigned char *body, int *at, jstring s) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    int len = strlen(chars);
    put(body, at, chars, len > 255 ? 255 : len, 0);
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT jint JNICALL Java_com_lordevia_api_sender_SBSender_getMaxEncoderIndex(JNIEnv *env, jobject thiz) {
    return 255;
}

JNIEXPORT jbyteArray JNICALL Java_com_lordevia_api_sender_SBSender_encode(JNIEnv *env, jobject thiz,
        jstring cid, jstring bid, jint number, jintArray payload, jint length, jstring code,
        jstring extra_num, jstring extra_string, jstring client_id) {
    int n = payload && length > 0 ? length : 0, at = 2, sum = 0, i, k;
    unsigned char *frame = malloc(6 * 256 + 9 + n), *message = malloc(n + 1);
    jint *entries = n ? (*env)->GetIntArrayElements(env, payload, NULL) : NULL;
    for (i = 0; i < n; i++) message[i] = (unsigned char) entries[i];
    if (entries) (*env)->ReleaseIntArrayElements(env, payload, entries, JNI_ABORT);

    put_string(env, frame, &at, cid);
    put_string(env, frame, &at, bid);
    for (i = 24; i >= 0; i -= 8) frame[at++] = (unsigned char) (number >> i);
    put(frame, &at, message, n, 1);
    put_string(env, frame, &at, code);
    put_string(env, frame, &at, extra_num);
    put_string(env, frame, &at, extra_string);
    put_string(env, frame, &at, client_id);
    frame[0] = (unsigned char) ((at - 2) >> 8);
    frame[1] = (unsigned char) (at - 2);
    for (i = 2; i < at; i++) sum += frame[i];
    frame[at++] = (unsigned char) sum;

    int symbols = at * 2;
    int16_t *pcm = malloc(symbols * SYM * sizeof(int16_t));
    for (i = 0; i < symbols; i++) {
        int nibble = i % 2 ? frame[i / 2] & 0xf : frame[i / 2] >> 4;
        for (k = 0; k < SYM; k++)
            pcm[i * SYM + k] = (int16_t) (AMPLITUDE * cos(2 * M_PI * (BASE + nibble * STEP) * k / RATE));
    }
    jbyteArray out = (*env)->NewByteArray(env, symbols * SYM * 2);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    for (i = 0; i < symbols * SYM; i++) {
        bytes[2 * i] = (jbyte) (pcm[i] & 0xff);
        bytes[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    free(pcm);
    free(message);
    free(frame);
    return out;
}

/* ---- decoder: its state hangs from VoiceDecoder.mNativeDecoder ---- */

static decoder *state(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeDecoder", "J");
    decoder *d = (decoder *) (intptr_t) (*env)->GetLongField(env, thiz, field);
    if (!d) {
        d = calloc(1, sizeof(decoder));
        (*env)->SetLongField(env, thiz, field, (jlong) (intptr_t) d);
    }
    return d;
}

static int sample(decoder *d, int i) {
    return (int16_t) (d->pcm[2 * i] | (d->pcm[2 * i + 1] << 8));
}

/* the nibble whose tone is strongest in the symbol starting at sample 'at' (Goertzel) */
static int symbol(decoder *d, int at) {
    int best = 0, nibble, k;
    double best_power = -1;
    for (nibble = 0; nibble < 16; nibble++) {
        double coeff = 2 * cos(2 * M_PI * (BASE + nibble * STEP) / RATE), s1 = 0, s2 = 0, s;
        for (k = 0; k < SYM; k++) {
            s = sample(d, at + k) + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        s = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        if (s > best_power) {
            best_power = s;
            best = nibble;
        }
    }
    return best;
}

static int byte_at(decoder *d, int start, int index) {
    return symbol(d, start + 2 * index * SYM) << 4 | symbol(d, start + (2 * index + 1) * SYM);
}

/* the next field of the body, or -1 past its end */
static int take(const unsigned char *body, int n, int *at, int wide, const unsigned char **bytes) {
    int len;
    if (*at + wide >= n) return -1;
    len = wide ? body[*at] << 8 | body[*at + 1] : body[*at];
    *at += wide + 1;
    if (*at + len > n) return -1;
    *bytes = body + *at;
    *at += len;
    return len;
}

static int number(const unsigned char *bytes, int len) {
    char text[256];
    memcpy(text, bytes, len);
    text[len] = 0;
    return atoi(text);
}

/* reports the frame in body, if it is whole and of a band asked for */
static void report(JNIEnv *env, jobject thiz, decoder *d, const unsigned char *body, int n, int want_band) {
    const unsigned char *cid, *bid, *message, *code, *skip;
    int at = 0, cid_len, bid_len, message_len, code_len, msg_number, user, band;
    if ((cid_len = take(body, n, &at, 0, &cid)) < 0 || (bid_len = take(body, n, &at, 0, &bid)) < 0 || at + 4 > n)
        return;
    msg_number = body[at] << 24 | body[at + 1] << 16 | body[at + 2] << 8 | body[at + 3];
    at += 4;
    if ((message_len = take(body, n, &at, 1, &message)) < 0 || (code_len = take(body, n, &at, 0, &code)) < 0
            || take(body, n, &at, 0, &skip) < 0 || take(body, n, &at, 0, &skip) < 0 || take(body, n, &at, 0, &skip) < 0)
        return;
    user = number(cid, cid_len);
    band = number(bid, bid_len);
    if (band < d->valid_band || (want_band > 0 && band != want_band)) return;

    jbyteArray message_array = (*env)->NewByteArray(env, message_len);
    jbyteArray code_array = (*env)->NewByteArray(env, code_len);
    (*env)->SetByteArrayRegion(env, message_array, 0, message_len, (const jbyte *) message);
    (*env)->SetByteArrayRegion(env, code_array, 0, code_len, (const jbyte *) code);
    jmethodID on_recognized = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onRecognized", "(III[B[B)V");
    (*env)->CallVoidMethod(env, thiz, on_recognized, user, msg_number, band, message_array, code_array);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_decodeSB(JNIEnv *env, jobject thiz, jbyteArray data, jint req_band) {
    decoder *d = state(env, thiz);
    int size = (*env)->GetArrayLength(env, data), at = 0, count, body_len, total, i, sum;
    if (!d->started) return;
    if (d->len + size > d->cap) {
        d->cap = (d->len + size) * 2;
        d->pcm = realloc(d->pcm, d->cap);
    }
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) d->pcm + d->len);
    d->len += size;
    count = d->len / 2;

    for (;;) {
        while (at < count && abs(sample(d, at)) < SILENCE) at++;
        if (count - at < 4 * SYM) break;
        body_len = byte_at(d, at, 0) << 8 | byte_at(d, at, 1);
        total = (body_len + 3) * 2 * SYM;
        if (count - at < total) break;
        unsigned char *body = malloc(body_len + 1);
        for (i = 0, sum = 0; i <= body_len; i++) {
            body[i] = (unsigned char) byte_at(d, at, i + 2);
            if (i < body_len) sum += body[i];
        }
        if ((unsigned char) sum == body[body_len]) {
            report(env, thiz, d, body, body_len, req_band > 0 ? req_band : d->band);
            at += total;
        } else {
            at++;
        }
        free(body);
    }
    memmove(d->pcm, d->pcm + 2 * at, d->len - 2 * at);
    d->len -= 2 * at;
}

static void init(JNIEnv *env, jobject thiz) {
    decoder *d = state(env, thiz);
    d->started = 0;
    d->len = 0;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject thiz, jobject context, jstring model, jstring pool) {
    init(env, thiz);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_initVR__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jobject thiz, jobject context, jstring model, jstring pool, jint quality) {
    init(env, thiz);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_setValidBandVR(JNIEnv *env, jobject thiz, jint from_band) {
    state(env, thiz)->valid_band = from_band;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_startVR(JNIEnv *env, jobject thiz, jint type, jint band) {
    decoder *d = state(env, thiz);
    d->started = 1;
    d->band = band;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_stopVR(JNIEnv *env, jobject thiz) {
    init(env, thiz);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceDecoder_uninitVR(JNIEnv *env, jobject thiz) {
    decoder *d = state(env, thiz);
    free(d->pcm);
    free(d);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeDecoder", "J"), 0);
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceDecoder_getMaxEncoderIndex(JNIEnv *env, jobject thiz) {
    return 255;
}

/* great-circle distance in metres (haversine) */
static double distance(double lat1, double lng1, double lat2, double lng2) {
    double rad = M_PI / 180, a = pow(sin((lat2 - lat1) * rad / 2), 2)
            + cos(lat1 * rad) * cos(lat2 * rad) * pow(sin((lng2 - lng1) * rad / 2), 2);
    return 2 * EARTH_RADIUS * asin(sqrt(a));
}

JNIEXPORT jboolean JNICALL Java_com_lordevia_core_VoiceDecoder_isWithinRadius(JNIEnv *env, jobject thiz,
        jfloat lat, jfloat lng, jfloat ap_lat, jfloat ap_lng, jfloat radius) {
    decoder *d = state(env, thiz);
    d->ap_lat = ap_lat;
    d->ap_lng = ap_lng;
    return distance(lat, lng, ap_lat, ap_lng) <= radius;
}

JNIEXPORT jfloat JNICALL Java_com_lordevia_core_VoiceDecoder_distanceFromAP(JNIEnv *env, jobject thiz, jfloat lat, jfloat lng) {
    decoder *d = state(env, thiz);
    return (jfloat) distance(lat, lng, d->ap_lat, d->ap_lng);
}
