package DrabeRel.Jsfx;

import java.nio.file.Path;

/**
 * A chain running one JSFX effect over stereo interleaved float32 audio.
 */
public interface JsfxChain {

    void setSampleRate(double sampleRate, int channels);

    /**
     * A chain that cannot be built or a script that cannot be read is reported as JsfxException.
     */
    void load(Path jsfxFile) throws JsfxException;

    /** JSFX sliders are numbered from 1. */
    void setSlider(int sliderIndex, double value);

    /** Processes {@code frames} frames of stereo interleaved audio in place. */
    void process(float[] interleavedStereo, int frames);

    void reset() throws JsfxException;

    void close();
}
