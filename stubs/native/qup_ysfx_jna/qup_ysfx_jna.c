/*
 * Stand-in for qup_ysfx_jna, the native JSFX host (a wrapper over ysfx) that
 * DrabeRel/Jsfx/NativeJsfxChain binds to. No package serves that host, so this stand-in has only
 * the functions NativeJsfxChain calls and no JSFX engine: every load fails, with an error text
 * that says so, and each caller takes its own path for an effect that cannot be loaded.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SLIDERS 64

typedef struct {
    double sample_rate;
    int channels;
    double sliders[MAX_SLIDERS + 1];
    char error[512];
} qup_ysfx;

void *qup_ysfx_create(double sample_rate, int channels) {
    if (sample_rate <= 0 || channels < 1 || channels > 2) return NULL;
    qup_ysfx *h = calloc(1, sizeof(qup_ysfx));
    if (!h) return NULL;
    h->sample_rate = sample_rate;
    h->channels = channels;
    return h;
}

int qup_ysfx_load_file(void *p, const char *path) {
    qup_ysfx *h = p;
    FILE *f = fopen(path, "rb");
    if (!f) {
        snprintf(h->error, sizeof h->error, "cannot read %s", path);
        return 0;
    }
    fclose(f);
    snprintf(h->error, sizeof h->error, "no JSFX engine: this qup_ysfx_jna is a stand-in");
    return 0;
}

void qup_ysfx_process_stereo_interleaved(void *p, float *buffer, int frames) {
    (void) p; (void) buffer; (void) frames;   /* audio passes through unchanged */
}

void qup_ysfx_set_slider(void *p, int index, double value) {
    qup_ysfx *h = p;
    if (index >= 1 && index <= MAX_SLIDERS) h->sliders[index] = value;
}

void qup_ysfx_free(void *p) { free(p); }

const char *qup_ysfx_last_error(void *p) {
    qup_ysfx *h = p;
    return h->error[0] ? h->error : NULL;
}

const char *qup_ysfx_version(void) { return "qup_ysfx_jna stand-in (no JSFX engine)"; }
