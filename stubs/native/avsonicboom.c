/*
 * Stand-in for the native sound library (AVsonicboom) that SBSenderHelper and SBReceiver load;
 * the real one cannot be had. It holds exactly the natives that VoiceEncoder and
 * SBVoiceRecognition declare, as a plain FSK modem. It checks no licence key: initSB has no
 * licence server to ask and always reports PV_OFFLINE / MRT_FAILED_INIT, and initJni takes any key.
 *
 * A frame is a kind byte ('M' tokens, 'S' multipart message, 'V' validation), the fields (ints as
 * 4 bytes big-endian; a token list or a string as a count byte, then one byte a token or the UTF-8
 * bytes) and a checksum byte, the sum of the others. Each byte is two 4-bit symbols, high first;
 * a symbol is SYMBOL samples of a sine at bin FIRST_BIN + symbol (frequency bin * rate / SYMBOL),
 * after a chirp preamble. PCM is 16-bit little-endian mono.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SYMBOL 256
#define FIRST_BIN 8
#define PREAMBLE 1024
#define PEAK_WINDOW 64
#define THRESHOLD 0.7
#define AMPLITUDE 12000.0
#define MAX_FRAME 1100
#define MAX_ENCODER_INDEX 255
#define PV_OFFLINE -1
#define MRT_FAILED_INIT -3
#define SB_MT_VERIFICATION 1

static double preamble[PREAMBLE];
static double preambleEnergy;

/* The preamble, made once as the library loads: a chirp from bin 4 to bin 28, whose correlation
   peaks sharply at the right offset. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    for (int i = 0; i < PREAMBLE; i++) {
        double phase = 2 * M_PI * (4.0 * i / SYMBOL + 24.0 * i * i / (2.0 * SYMBOL * PREAMBLE));
        preamble[i] = sin(phase);
        preambleEnergy += preamble[i] * preamble[i];
    }
    return JNI_VERSION_1_6;
}

/* ---- encoder: PCM goes into the Java buffers that onGetBuffer gives, back with onFreeBuffer ---- */

typedef struct {
    JNIEnv *env;
    jobject obj;
    jmethodID get, freeBuffer;
    jbyteArray buf;
    jbyte *pcm;
    int cap, len, stopped;
} Out;

static void flush(Out *o) {
    JNIEnv *env = o->env;
    if (!o->buf) return;
    (*env)->SetByteArrayRegion(env, o->buf, 0, o->len, o->pcm);
    (*env)->CallVoidMethod(env, o->obj, o->freeBuffer, o->len);
    (*env)->DeleteLocalRef(env, o->buf);
    o->buf = NULL;
}

static void putSample(Out *o, double v) {
    JNIEnv *env = o->env;
    if (o->stopped) return;
    if (!o->buf) {
        o->buf = (*env)->CallObjectMethod(env, o->obj, o->get);
        if (!o->buf) {
            o->stopped = 1; /* a null buffer ends the frame */
            return;
        }
        o->cap = (*env)->GetArrayLength(env, o->buf);
        o->pcm = realloc(o->pcm, o->cap);
        o->len = 0;
    }
    short s = (short) lrint(v);
    o->pcm[o->len++] = (jbyte) (s & 0xFF);
    o->pcm[o->len++] = (jbyte) ((s >> 8) & 0xFF);
    if (o->len + 2 > o->cap) flush(o);
}

typedef struct {
    unsigned char b[MAX_FRAME];
    int n;
} Frame;

static void putByte(Frame *f, int v) {
    if (f->n < MAX_FRAME - 1) f->b[f->n++] = (unsigned char) v;
}

static void putInt(Frame *f, int v) {
    for (int shift = 24; shift >= 0; shift -= 8) putByte(f, v >> shift);
}

static void putString(JNIEnv *env, Frame *f, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    int len = c ? (int) strlen(c) : 0;
    if (len > 255) len = 255;
    putByte(f, len);
    for (int i = 0; i < len; i++) putByte(f, c[i]);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void send(JNIEnv *env, jobject obj, Frame *f) {
    int sum = 0;
    for (int i = 0; i < f->n; i++) sum += f->b[i];
    putByte(f, sum);
    jclass cls = (*env)->GetObjectClass(env, obj);
    Out o = {env, obj, (*env)->GetMethodID(env, cls, "onGetBuffer", "()[B"),
             (*env)->GetMethodID(env, cls, "onFreeBuffer", "(I)V"), NULL, NULL, 0, 0, 0};
    (*env)->DeleteLocalRef(env, cls);
    for (int i = 0; i < PREAMBLE; i++) putSample(&o, AMPLITUDE * preamble[i]);
    for (int i = 0; i < f->n * 2; i++) {
        int symbol = i % 2 ? f->b[i / 2] & 0xF : f->b[i / 2] >> 4;
        double w = 2 * M_PI * (FIRST_BIN + symbol) / SYMBOL;
        for (int k = 0; k < SYMBOL; k++) putSample(&o, AMPLITUDE * sin(w * k));
    }
    flush(&o);
    free(o.pcm);
}

static void refuseInit(JNIEnv *env, jobject obj) {
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onInitSenderCallback", "(II)V");
    (*env)->CallVoidMethod(env, obj, cb, PV_OFFLINE, MRT_FAILED_INIT);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_initSB__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject obj, jobject context, jstring companyId, jstring appId) {
    refuseInit(env, obj);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_initSB__Landroid_content_Context_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jobject obj, jobject context, jstring companyId, jstring appId, jint useFast) {
    refuseInit(env, obj);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_uninitSB(JNIEnv *env, jobject obj) {
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_startSB(JNIEnv *env, jobject obj, jint sampleRate, jint bufferCount) {
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_stopSB(JNIEnv *env, jobject obj) {
}

JNIEXPORT jint JNICALL Java_com_lordevia_core_VoiceEncoder_getMaxEncoderIndex(JNIEnv *env, jobject obj) {
    return MAX_ENCODER_INDEX;
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeMsgSB(JNIEnv *env, jobject obj, jintArray token, jint tokenLen) {
    int n = (*env)->GetArrayLength(env, token);
    if (tokenLen < n) n = tokenLen;
    if (n > 255) n = 255;
    jint *t = (*env)->GetIntArrayElements(env, token, NULL);
    Frame f = {{'M'}, 1};
    putByte(&f, n);
    for (int i = 0; i < n; i++) putByte(&f, t[i]);
    jintArray sent = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, sent, 0, n, t);
    (*env)->ReleaseIntArrayElements(env, token, t, JNI_ABORT);
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onSinToken", "([I)V");
    (*env)->CallVoidMethod(env, obj, cb, sent);
    send(env, obj, &f);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeSB(JNIEnv *env, jobject obj, jint messageType, jint partnerId,
        jint messageMultiplier, jint messageNumber, jint partNum, jint totalParts) {
    Frame f = {{'S'}, 1};
    putInt(&f, messageType);
    putInt(&f, partnerId);
    putInt(&f, messageMultiplier);
    putInt(&f, messageNumber);
    putInt(&f, partNum);
    putInt(&f, totalParts);
    send(env, obj, &f);
}

JNIEXPORT void JNICALL Java_com_lordevia_core_VoiceEncoder_encodeValidationSB(JNIEnv *env, jobject obj, jint phoneValue,
        jstring redirectionNumber, jstring customClause, jstring redeemCode, jstring expirationTime) {
    Frame f = {{'V'}, 1};
    putInt(&f, phoneValue);
    putString(env, &f, redirectionNumber);
    putString(env, &f, customClause);
    putString(env, &f, redeemCode);
    putString(env, &f, expirationTime);
    send(env, obj, &f);
}

/* ---- recognizer: finds the preamble at any offset, decodes frames, drops bad checksums ---- */

typedef struct {
    float *s;
    int len, cap;
    int pos;  /* where the preamble search goes on */
    int data; /* start of the frame being read, or -1 while searching */
    int odd, oddByte;
    unsigned char frame[MAX_FRAME];
    int n;
} Rx;

static double correlation(const float *x) {
    double dot = 0, energy = 0;
    for (int i = 0; i < PREAMBLE; i++) {
        dot += preamble[i] * x[i];
        energy += (double) x[i] * x[i];
    }
    return energy > 0 ? dot / sqrt(energy * preambleEnergy) : 0;
}

static int symbolAt(const float *x) {
    int best = 0;
    double bestPower = -1;
    for (int k = 0; k < 16; k++) {
        double coeff = 2 * cos(2 * M_PI * (FIRST_BIN + k) / SYMBOL), s1 = 0, s2 = 0;
        for (int i = 0; i < SYMBOL; i++) {
            double s0 = x[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        if (power > bestPower) {
            bestPower = power;
            best = k;
        }
    }
    return best;
}

/* The frame's whole length as far as the bytes read so far tell it; -1 for an unknown kind. */
static int frameLength(const unsigned char *b, int n) {
    switch (b[0]) {
        case 'S':
            return 26;
        case 'M':
            return n < 2 ? 2 : 3 + b[1];
        case 'V': {
            int p = 5;
            for (int i = 0; i < 4; i++) {
                if (n <= p) return p + 1;
                p += 1 + b[p];
            }
            return p + 1;
        }
    }
    return -1;
}

static int intAt(const unsigned char *b) {
    return (int) ((unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]);
}

static void report(JNIEnv *env, jobject obj, const unsigned char *b, int n) {
    jint v[9] = {0};
    jstring userId = NULL;
    if (b[0] == 'S') {
        /* bandId, bandMaxMultiplier, bandBitsUsed, topicId, topicBitsUsed, payloadValue,
           payloadType, payloadCurrentRepeat, payloadNumOfRepeat */
        jint fields[9] = {intAt(b + 5), intAt(b + 9), 32, intAt(b + 1), 32, intAt(b + 13), intAt(b + 1),
                          intAt(b + 17), intAt(b + 21)};
        memcpy(v, fields, sizeof fields);
    } else if (b[0] == 'M') {
        jchar text[255];
        for (int i = 0; i < b[1]; i++) text[i] = b[2 + i];
        userId = (*env)->NewString(env, text, b[1]);
    } else {
        char text[256];
        int p = 5;
        p += 1 + b[p];
        p += 1 + b[p];
        memcpy(text, b + p + 1, b[p]);
        text[b[p]] = 0;
        v[5] = intAt(b + 1);
        v[6] = SB_MT_VERIFICATION;
        userId = (*env)->NewStringUTF(env, text);
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID cb = (*env)->GetMethodID(env, cls, "onRecognition", "(IIIIIIIIILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, obj, cb, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], userId, NULL);
    (*env)->DeleteLocalRef(env, cls);
    if (userId) (*env)->DeleteLocalRef(env, userId);
}

static void run(JNIEnv *env, jobject obj, Rx *r) {
    for (;;) {
        if (r->data < 0) {
            if (r->pos + PREAMBLE + PEAK_WINDOW > r->len) break;
            if (correlation(r->s + r->pos) < THRESHOLD) {
                r->pos++;
                continue;
            }
            int best = r->pos;
            double bestCorrelation = 0;
            for (int k = 0; k < PEAK_WINDOW; k++) {
                double c = correlation(r->s + r->pos + k);
                if (c > bestCorrelation) {
                    bestCorrelation = c;
                    best = r->pos + k;
                }
            }
            r->data = best + PREAMBLE;
            r->n = 0;
        } else {
            int at = r->data + r->n * 2 * SYMBOL;
            if (at + 2 * SYMBOL > r->len) break;
            r->frame[r->n++] = (unsigned char) (symbolAt(r->s + at) << 4 | symbolAt(r->s + at + SYMBOL));
            int need = frameLength(r->frame, r->n);
            if (need >= 0 && need > r->n) continue;
            int sum = 0;
            for (int i = 0; i < r->n - 1; i++) sum += r->frame[i];
            int good = need == r->n && (sum & 0xFF) == r->frame[r->n - 1];
            if (good) report(env, obj, r->frame, r->n);
            /* after a good frame the search goes on behind it, else behind the preamble */
            r->pos = good ? at + 2 * SYMBOL : r->data;
            r->data = -1;
        }
    }
    int from = r->data < 0 ? r->pos : r->data;
    memmove(r->s, r->s + from, (r->len - from) * sizeof(float));
    r->len -= from;
    r->pos -= from;
    if (r->data >= 0) r->data -= from;
}

static jfieldID stateField(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeRecognizer", "J");
}

JNIEXPORT void JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_uninit(JNIEnv *env, jobject obj) {
    Rx *r = (Rx *) (intptr_t) (*env)->GetLongField(env, obj, stateField(env, obj));
    if (r) {
        free(r->s);
        free(r);
    }
    (*env)->SetLongField(env, obj, stateField(env, obj), 0);
}

JNIEXPORT void JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_initJni(JNIEnv *env, jobject obj, jobject context,
        jstring companyId, jstring licenseKey) {
    Java_com_lordevia_wrapper_SBVoiceRecognition_uninit(env, obj);
    Rx *r = calloc(1, sizeof(Rx));
    r->data = -1;
    (*env)->SetLongField(env, obj, stateField(env, obj), (jlong) (intptr_t) r);
}

JNIEXPORT jint JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_getMaxEncoderIndex(JNIEnv *env, jobject obj) {
    return MAX_ENCODER_INDEX;
}

JNIEXPORT void JNICALL Java_com_lordevia_wrapper_SBVoiceRecognition_recognize(JNIEnv *env, jobject obj, jbyteArray data, jint len) {
    if ((*env)->GetLongField(env, obj, stateField(env, obj)) == 0) {
        Java_com_lordevia_wrapper_SBVoiceRecognition_initJni(env, obj, NULL, NULL, NULL);
    }
    Rx *r = (Rx *) (intptr_t) (*env)->GetLongField(env, obj, stateField(env, obj));
    if (r->len + len / 2 + 1 > r->cap) {
        r->cap = 2 * (r->len + len / 2 + 1);
        r->s = realloc(r->s, r->cap * sizeof(float));
    }
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < len; i++) {
        if (!r->odd) {
            r->oddByte = (unsigned char) b[i];
            r->odd = 1;
        } else {
            r->s[r->len++] = (short) (r->oddByte | (unsigned char) b[i] << 8);
            r->odd = 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    run(env, obj, r);
}
