/*
 * libwaaudiocore: the native audio core behind expo.modules.waaudiotap.WaAudioCore, on libopus.
 * 16 kHz mono, 20 ms frames of 320 samples (640 bytes of 16-bit little-endian PCM). A packet is a
 * 2-byte big-endian sequence number followed by the Opus packet of one frame.
 */
#include <jni.h>
#include <math.h>
#include <opus/opus.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 320
#define FRAME_BYTES 640
#define FRAME_MS 20
#define MAX_PACKET 1500
#define MAX_CONCEAL 10
#define SLOTS 64

enum { POP_DECODED = 0, POP_FEC = 1, POP_PLC = 2, POP_SILENCE = 3 };

static void pcm_from_bytes(const jbyte *in, opus_int16 *out) {
    for (int i = 0; i < FRAME; i++) {
        out[i] = (opus_int16) ((uint8_t) in[2 * i] | ((uint8_t) in[2 * i + 1] << 8));
    }
}

static void pcm_to_bytes(const opus_int16 *in, jbyte *out) {
    for (int i = 0; i < FRAME; i++) {
        out[2 * i] = (jbyte) (in[i] & 0xff);
        out[2 * i + 1] = (jbyte) ((in[i] >> 8) & 0xff);
    }
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_expo_modules_waaudiotap_WaAudioCore_##name

/* ---- version and self test ---- */

JNI(jstring, opusVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

/* Encodes half a second of a 440 Hz tone and decodes it: 0 when it comes back, else an error code. */
JNI(jint, selfTest)(JNIEnv *env, jclass cls) {
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &err);
    if (!enc) return 1;
    OpusDecoder *dec = opus_decoder_create(RATE, 1, &err);
    if (!dec) {
        opus_encoder_destroy(enc);
        return 2;
    }
    int result = 0;
    double in_energy = 0, out_energy = 0;
    opus_int16 pcm[FRAME], back[FRAME];
    unsigned char packet[MAX_PACKET];
    for (int f = 0; f < 25 && result == 0; f++) {
        for (int i = 0; i < FRAME; i++) {
            pcm[i] = (opus_int16) (8000 * sin(2 * M_PI * 440.0 * (f * FRAME + i) / RATE));
            in_energy += (double) pcm[i] * pcm[i];
        }
        int n = opus_encode(enc, pcm, FRAME, packet, MAX_PACKET);
        if (n <= 0) {
            result = 3;
            break;
        }
        if (opus_decode(dec, packet, n, back, FRAME, 0) != FRAME) {
            result = 4;
            break;
        }
        for (int i = 0; i < FRAME; i++) out_energy += (double) back[i] * back[i];
    }
    if (result == 0 && out_energy < in_energy / 10) result = 5;
    opus_encoder_destroy(enc);
    opus_decoder_destroy(dec);
    return result;
}

/* ---- encoder ---- */

typedef struct {
    OpusEncoder *enc;
    uint16_t seq;
    int plp;
} Encoder;

JNI(jlong, encNew)(JNIEnv *env, jclass cls, jint bitrate, jint complexity, jboolean fec) {
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &err);
    if (!enc) return 0;
    if (opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate)) != OPUS_OK ||
        opus_encoder_ctl(enc, OPUS_SET_COMPLEXITY(complexity)) != OPUS_OK ||
        opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(fec ? 1 : 0)) != OPUS_OK) {
        opus_encoder_destroy(enc);
        return 0;
    }
    Encoder *e = calloc(1, sizeof(Encoder));
    e->enc = enc;
    return (jlong) (intptr_t) e;
}

/* Writes the sequence number and the Opus packet of one frame; returns the bytes written, <0 on error. */
JNI(jint, encFrame)(JNIEnv *env, jclass cls, jlong h, jbyteArray pcm, jboolean muted, jbyteArray out) {
    Encoder *e = (Encoder *) (intptr_t) h;
    if (!e || (*env)->GetArrayLength(env, pcm) < FRAME_BYTES) return -1;
    jsize cap = (*env)->GetArrayLength(env, out);
    if (cap < 3) return -1;
    opus_int16 samples[FRAME];
    if (muted) {
        memset(samples, 0, sizeof(samples));
    } else {
        jbyte bytes[FRAME_BYTES];
        (*env)->GetByteArrayRegion(env, pcm, 0, FRAME_BYTES, bytes);
        pcm_from_bytes(bytes, samples);
    }
    unsigned char packet[MAX_PACKET + 2];
    int max = cap - 2 < MAX_PACKET ? cap - 2 : MAX_PACKET;
    int n = opus_encode(e->enc, samples, FRAME, packet + 2, max);
    if (n < 0) return n;
    packet[0] = (unsigned char) (e->seq >> 8);
    packet[1] = (unsigned char) (e->seq & 0xff);
    e->seq++;
    (*env)->SetByteArrayRegion(env, out, 0, n + 2, (const jbyte *) packet);
    return n + 2;
}

JNI(void, encReset)(JNIEnv *env, jclass cls, jlong h) {
    Encoder *e = (Encoder *) (intptr_t) h;
    if (e) opus_encoder_ctl(e->enc, OPUS_RESET_STATE);
}

JNI(void, encFree)(JNIEnv *env, jclass cls, jlong h) {
    Encoder *e = (Encoder *) (intptr_t) h;
    if (!e) return;
    opus_encoder_destroy(e->enc);
    free(e);
}

JNI(void, encSetPlp)(JNIEnv *env, jclass cls, jlong h, jint plp) {
    Encoder *e = (Encoder *) (intptr_t) h;
    if (!e) return;
    if (plp < 0) plp = 0;
    if (plp > 100) plp = 100;
    if (opus_encoder_ctl(e->enc, OPUS_SET_PACKET_LOSS_PERC(plp)) == OPUS_OK) e->plp = plp;
}

JNI(jint, encPlp)(JNIEnv *env, jclass cls, jlong h) {
    Encoder *e = (Encoder *) (intptr_t) h;
    return e ? e->plp : 0;
}

JNI(jint, encBitrate)(JNIEnv *env, jclass cls, jlong h) {
    Encoder *e = (Encoder *) (intptr_t) h;
    opus_int32 bitrate = 0;
    if (e) opus_encoder_ctl(e->enc, OPUS_GET_BITRATE(&bitrate));
    return bitrate;
}

/* ---- decoder: packets in arrival order, gaps concealed ---- */

typedef struct {
    OpusDecoder *dec;
    int have_last;
    uint16_t last_seq;
    long decoded, fec, plc, lost, late;
} Decoder;

JNI(jlong, decNew)(JNIEnv *env, jclass cls) {
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(RATE, 1, &err);
    if (!dec) return 0;
    Decoder *d = calloc(1, sizeof(Decoder));
    d->dec = dec;
    return (jlong) (intptr_t) d;
}

/* Decodes into frame k of out; fec 1 decodes the previous frame from the packet's in-band FEC. */
static int decode_into(JNIEnv *env, OpusDecoder *dec, const unsigned char *data, int len, int fec, jbyteArray out, int k) {
    opus_int16 pcm[FRAME];
    jbyte bytes[FRAME_BYTES];
    int n = opus_decode(dec, data, len, pcm, FRAME, fec);
    if (n != FRAME) {
        memset(pcm, 0, sizeof(pcm));
    }
    pcm_to_bytes(pcm, bytes);
    (*env)->SetByteArrayRegion(env, out, k * FRAME_BYTES, FRAME_BYTES, bytes);
    return n == FRAME;
}

JNI(jint, decPush)(JNIEnv *env, jclass cls, jlong h, jbyteArray msg, jint off, jint len, jbyteArray out) {
    Decoder *d = (Decoder *) (intptr_t) h;
    if (!d) return -1;
    int max_frames = (*env)->GetArrayLength(env, out) / FRAME_BYTES;
    if (max_frames < 1) return -1;
    if (msg == NULL) {
        decode_into(env, d->dec, NULL, 0, 0, out, 0);
        d->plc++;
        return 1;
    }
    if (len < 3 || off < 0 || off + len > (*env)->GetArrayLength(env, msg) || len - 2 > MAX_PACKET) return 0;
    unsigned char buf[MAX_PACKET + 2];
    (*env)->GetByteArrayRegion(env, msg, off, len, (jbyte *) buf);
    uint16_t seq = (uint16_t) ((buf[0] << 8) | buf[1]);
    const unsigned char *payload = buf + 2;
    int plen = len - 2;
    int frames = 0;
    if (d->have_last) {
        uint16_t gap = (uint16_t) (seq - d->last_seq);
        if (gap == 0 || gap >= 0x8000) {
            d->late++;
            return 0;
        }
        int missing = gap - 1;
        d->lost += missing;
        int conceal = missing < MAX_CONCEAL ? missing : MAX_CONCEAL;
        if (conceal > max_frames - 1) conceal = max_frames - 1;
        for (int i = 0; i < conceal; i++) {
            int last = i == conceal - 1;
            decode_into(env, d->dec, last ? payload : NULL, last ? plen : 0, last, out, frames++);
            if (last) d->fec++;
            else d->plc++;
        }
    }
    if (decode_into(env, d->dec, payload, plen, 0, out, frames++)) d->decoded++;
    d->have_last = 1;
    d->last_seq = seq;
    return frames;
}

JNI(void, decReset)(JNIEnv *env, jclass cls, jlong h) {
    Decoder *d = (Decoder *) (intptr_t) h;
    if (!d) return;
    opus_decoder_ctl(d->dec, OPUS_RESET_STATE);
    d->have_last = 0;
}

JNI(void, decFree)(JNIEnv *env, jclass cls, jlong h) {
    Decoder *d = (Decoder *) (intptr_t) h;
    if (!d) return;
    opus_decoder_destroy(d->dec);
    free(d);
}

/* Fills decoded, fec, plc, lost, late (as many as fit). */
JNI(jint, decStats)(JNIEnv *env, jclass cls, jlong h, jlongArray out) {
    Decoder *d = (Decoder *) (intptr_t) h;
    if (!d) return -1;
    jlong v[5] = {d->decoded, d->fec, d->plc, d->lost, d->late};
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetLongArrayRegion(env, out, 0, n < 5 ? n : 5, v);
    return 0;
}

/* ---- jitter buffer: packets by sequence, played out at a delay that follows the arrival jitter ---- */

typedef struct {
    int used;
    uint16_t seq;
    int len;
    unsigned char data[MAX_PACKET];
} Slot;

typedef struct {
    OpusDecoder *dec;
    int min_ms, max_ms;
    Slot slots[SLOTS];
    int playing, have_next, have_transit;
    uint16_t next_seq;
    double jitter;
    long transit;
    int since_adjust;
    /* rx, decoded, lost, late, dup, fec, plc, accel, decel, underrun, drop: JitterStats's order */
    long rx, decoded, lost, late, dup, fec, plc, accel, decel, underrun, drop;
} Jitter;

static int16_t seq_diff(uint16_t a, uint16_t b) { return (int16_t) (uint16_t) (a - b); }

static Slot *slot_of(Jitter *j, uint16_t seq) {
    Slot *s = &j->slots[seq % SLOTS];
    return s->used && s->seq == seq ? s : NULL;
}

/* Frames held from next_seq up to the newest packet. */
static int buffered_frames(Jitter *j) {
    int newest = -1;
    for (int i = 0; i < SLOTS; i++) {
        if (!j->slots[i].used) continue;
        int d = seq_diff(j->slots[i].seq, j->next_seq);
        if (d > newest) newest = d;
    }
    return newest + 1;
}

static int target_ms(Jitter *j) {
    int t = (int) (FRAME_MS + 3 * j->jitter);
    t = (t + FRAME_MS - 1) / FRAME_MS * FRAME_MS;
    if (t < j->min_ms) t = j->min_ms;
    if (t > j->max_ms) t = j->max_ms;
    return t;
}

JNI(jlong, jbNew)(JNIEnv *env, jclass cls, jint min_ms, jint max_ms) {
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(RATE, 1, &err);
    if (!dec) return 0;
    Jitter *j = calloc(1, sizeof(Jitter));
    j->dec = dec;
    j->min_ms = min_ms;
    j->max_ms = max_ms < min_ms ? min_ms : max_ms;
    return (jlong) (intptr_t) j;
}

/* Stores a packet by its sequence: 0 stored, 1 late, 2 duplicate, 3 dropped. */
JNI(jint, jbPush)(JNIEnv *env, jclass cls, jlong h, jbyteArray msg, jint len, jlong arrival_ms) {
    Jitter *j = (Jitter *) (intptr_t) h;
    if (!j) return -1;
    j->rx++;
    if (len < 3 || len - 2 > MAX_PACKET || len > (*env)->GetArrayLength(env, msg)) {
        j->drop++;
        return 3;
    }
    unsigned char head[2];
    (*env)->GetByteArrayRegion(env, msg, 0, 2, (jbyte *) head);
    uint16_t seq = (uint16_t) ((head[0] << 8) | head[1]);
    /* Inter-arrival jitter (RFC 3550): how far each packet's transit time moves from the last one. */
    long transit = (long) arrival_ms - (long) seq * FRAME_MS;
    if (j->have_transit) {
        long d = transit - j->transit;
        if (d < 0) d = -d;
        if (d < 10000) j->jitter += (d - j->jitter) / 16.0;
    }
    j->transit = transit;
    j->have_transit = 1;
    if (!j->have_next) {
        j->next_seq = seq;
        j->have_next = 1;
    }
    int ahead = seq_diff(seq, j->next_seq);
    if (ahead < 0 && !j->playing && ahead > -SLOTS) {
        /* Reordered before playout started: it simply starts earlier. */
        j->next_seq = seq;
        ahead = 0;
    } else if (!j->playing && ahead >= SLOTS) {
        /* A long pause while buffering: start again from the new packets. */
        memset(j->slots, 0, sizeof(j->slots));
        j->next_seq = seq;
        ahead = 0;
    }
    if (ahead < 0) {
        j->late++;
        return 1;
    }
    if (ahead >= SLOTS) {
        j->drop++;
        return 3;
    }
    Slot *s = &j->slots[seq % SLOTS];
    if (s->used && s->seq == seq) {
        j->dup++;
        return 2;
    }
    s->used = 1;
    s->seq = seq;
    s->len = len - 2;
    (*env)->GetByteArrayRegion(env, msg, 2, len - 2, (jbyte *) s->data);
    return 0;
}

static void write_frame(JNIEnv *env, jbyteArray out, const opus_int16 *pcm) {
    jbyte bytes[FRAME_BYTES];
    pcm_to_bytes(pcm, bytes);
    (*env)->SetByteArrayRegion(env, out, 0, FRAME_BYTES, bytes);
}

/* Decodes the frame at next_seq (or conceals it) into pcm and moves on; returns how it was made. */
static int play_next(Jitter *j, opus_int16 *pcm) {
    Slot *s = slot_of(j, j->next_seq);
    int how;
    if (s) {
        how = opus_decode(j->dec, s->data, s->len, pcm, FRAME, 0) == FRAME ? POP_DECODED : POP_PLC;
        s->used = 0;
        if (how == POP_DECODED) j->decoded++;
        else j->plc++;
    } else {
        j->lost++;
        Slot *next = slot_of(j, (uint16_t) (j->next_seq + 1));
        if (next && opus_decode(j->dec, next->data, next->len, pcm, FRAME, 1) == FRAME) {
            how = POP_FEC;
            j->fec++;
        } else {
            if (opus_decode(j->dec, NULL, 0, pcm, FRAME, 0) != FRAME) memset(pcm, 0, FRAME * sizeof(opus_int16));
            how = POP_PLC;
            j->plc++;
        }
    }
    j->next_seq++;
    return how;
}

JNI(jint, jbPop)(JNIEnv *env, jclass cls, jlong h, jbyteArray out, jlong now_ms) {
    Jitter *j = (Jitter *) (intptr_t) h;
    opus_int16 pcm[FRAME];
    memset(pcm, 0, sizeof(pcm));
    if (!j) {
        write_frame(env, out, pcm);
        return POP_SILENCE;
    }
    int held = j->have_next ? buffered_frames(j) : 0;
    if (!j->playing) {
        /* Buffering: silence until the target delay is held, then play from the oldest packet. */
        if (held * FRAME_MS < target_ms(j)) {
            write_frame(env, out, pcm);
            return POP_SILENCE;
        }
        while (!slot_of(j, j->next_seq)) j->next_seq++;
        j->playing = 1;
        j->since_adjust = 0;
    } else if (held == 0) {
        /* Nothing left: the buffer underruns to silence and buffers again. */
        j->underrun++;
        j->playing = 0;
        write_frame(env, out, pcm);
        return POP_SILENCE;
    }
    int target = target_ms(j);
    j->since_adjust++;
    if (j->since_adjust >= 10 && held * FRAME_MS > target + 2 * FRAME_MS && slot_of(j, j->next_seq)) {
        /* Too much delay: drop one frame (still decoded, to keep the decoder's state). */
        play_next(j, pcm);
        j->accel++;
        j->since_adjust = 0;
    } else if (j->since_adjust >= 10 && held * FRAME_MS < target - FRAME_MS) {
        /* Too little: stretch by one concealed frame without moving on. */
        if (opus_decode(j->dec, NULL, 0, pcm, FRAME, 0) != FRAME) memset(pcm, 0, sizeof(pcm));
        j->decel++;
        j->since_adjust = 0;
        write_frame(env, out, pcm);
        return POP_PLC;
    }
    int how = play_next(j, pcm);
    write_frame(env, out, pcm);
    return how;
}

JNI(void, jbReset)(JNIEnv *env, jclass cls, jlong h) {
    Jitter *j = (Jitter *) (intptr_t) h;
    if (!j) return;
    OpusDecoder *dec = j->dec;
    int min_ms = j->min_ms, max_ms = j->max_ms;
    opus_decoder_ctl(dec, OPUS_RESET_STATE);
    memset(j, 0, sizeof(Jitter));
    j->dec = dec;
    j->min_ms = min_ms;
    j->max_ms = max_ms;
}

JNI(void, jbFree)(JNIEnv *env, jclass cls, jlong h) {
    Jitter *j = (Jitter *) (intptr_t) h;
    if (!j) return;
    opus_decoder_destroy(j->dec);
    free(j);
}

/* The 13 counts in JitterStats's order: the 11 counters, then jbMs and jbTargetMs. */
JNI(jint, jbStats)(JNIEnv *env, jclass cls, jlong h, jlongArray out) {
    Jitter *j = (Jitter *) (intptr_t) h;
    if (!j || (*env)->GetArrayLength(env, out) < 13) return -1;
    jlong v[13] = {j->rx, j->decoded, j->lost, j->late, j->dup, j->fec, j->plc, j->accel, j->decel,
                   j->underrun, j->drop, (j->have_next ? buffered_frames(j) : 0) * FRAME_MS, target_ms(j)};
    (*env)->SetLongArrayRegion(env, out, 0, 13, v);
    return 0;
}

/* ---- packet-loss percentage for the encoder: quick to rise, slow to fall ---- */

JNI(jint, plpUpdate)(JNIEnv *env, jclass cls, jdoubleArray state, jdouble loss_pct) {
    if ((*env)->GetArrayLength(env, state) < 1) return 0;
    jdouble s;
    (*env)->GetDoubleArrayRegion(env, state, 0, 1, &s);
    if (loss_pct < 0 || loss_pct != loss_pct) loss_pct = 0;
    if (loss_pct > 100) loss_pct = 100;
    s += (loss_pct > s ? 0.5 : 0.05) * (loss_pct - s);
    (*env)->SetDoubleArrayRegion(env, state, 0, 1, &s);
    int plp = (int) ceil(s - 1e-9);
    return plp < 0 ? 0 : plp;
}
