// qup_soundtouch: the thin C layer FensaLix/jna/SoundTouchLib binds to (the qup_st_* functions).
// It is not a stand-in: every call hands on to Debian's SoundTouch library (libsoundtouch-dev),
// converting the player's 16-bit samples to and from SoundTouch's float samples.
// Counts passed in and out are frames (SoundTouch's "samples": one value per channel each).
#include <SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

namespace {
struct Handle {
    SoundTouch st;
    int channels;
    std::vector<SAMPLETYPE> buf;
};
}

extern "C" {

void *qup_st_create(int sampleRate, int channels) {
    if (sampleRate <= 0 || channels < 1 || channels > 2) return nullptr;
    Handle *h = new Handle();
    h->channels = channels;
    h->st.setSampleRate((unsigned) sampleRate);
    h->st.setChannels((unsigned) channels);
    return h;
}

void qup_st_destroy(void *p) { delete static_cast<Handle *>(p); }

void qup_st_set_pitch_semitones(void *p, float semitones) {
    static_cast<Handle *>(p)->st.setPitchSemiTones((double) semitones);
}

void qup_st_set_tempo_percent(void *p, float percent) {
    static_cast<Handle *>(p)->st.setTempoChange((double) percent);
}

void qup_st_set_sample_rate(void *p, int sampleRate) {
    static_cast<Handle *>(p)->st.setSampleRate((unsigned) sampleRate);
}

void qup_st_set_channels(void *p, int channels) {
    Handle *h = static_cast<Handle *>(p);
    h->channels = channels;
    h->st.setChannels((unsigned) channels);
}

void qup_st_put_samples_i16(void *p, const short *samples, int frames) {
    Handle *h = static_cast<Handle *>(p);
    size_t n = (size_t) frames * h->channels;
    h->buf.resize(n);
    for (size_t i = 0; i < n; i++) h->buf[i] = (SAMPLETYPE) (samples[i] / 32768.0f);
    h->st.putSamples(h->buf.data(), (unsigned) frames);
}

int qup_st_receive_samples_i16(void *p, short *samples, int maxFrames) {
    Handle *h = static_cast<Handle *>(p);
    h->buf.resize((size_t) maxFrames * h->channels);
    unsigned got = h->st.receiveSamples(h->buf.data(), (unsigned) maxFrames);
    for (size_t i = 0; i < (size_t) got * h->channels; i++) {
        float v = h->buf[i] * 32768.0f;
        if (v > 32767.0f) v = 32767.0f;
        if (v < -32768.0f) v = -32768.0f;
        samples[i] = (short) v;
    }
    return (int) got;
}

int qup_st_num_samples(void *p) { return (int) static_cast<Handle *>(p)->st.numSamples(); }

void qup_st_flush(void *p) { static_cast<Handle *>(p)->st.flush(); }

void qup_st_clear(void *p) { static_cast<Handle *>(p)->st.clear(); }

const char *qup_st_version() { return SoundTouch::getVersionString(); }

}
