package app.ui;

import android.util.Log;

import androidx.media3.common.audio.AudioProcessor;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Processeur audio pour gérer le décalage (offset) audio
 * Cette classe implémente un processeur audio personnalisé pour intégrer le décalage audio
 * dans le pipeline Media3 ExoPlayer
 */
@androidx.media3.common.util.UnstableApi
public final class AudioOffsetProcessor implements AudioProcessor {
    // Tag pour les logs
    private static final String TAG = "VideoPlayerActivity";

    // Variables pour réduire les logs répétitifs
    public static long lastLogTime = 0;
    /**
     * Both counters are static, so every instance shares one log throttle and one frame count.
     */
    public static int framesSinceLog = 0;

    /**
     * Set whenever the offset or format changes, so the next queueInput flushes before processing
     * and stale ring contents are never replayed.
     */
    public boolean reconfigPending = false;

    // État du processeur
    public boolean offsetActive = false;
    public boolean endOfStream = false;

    // Format audio
    public int sampleRate = 0;
    public int channelCount = 0;

    // Tampon circulaire (ring-buffer) pour stocker les échantillons futurs
    public ByteBuffer ringBuffer = AudioProcessor.EMPTY_BUFFER;
    public int ringBufferSize = 0;
    public int ringIndex = 0;

    // Tampons pour le traitement audio
    public ByteBuffer outputBuffer = AudioProcessor.EMPTY_BUFFER;
    public ByteBuffer delayBuffer = AudioProcessor.EMPTY_BUFFER; // Tampon pour stocker le silence initial

    // Variables pour le décalage
    public long delaySamples = 0;          // Décalage en nombre d'échantillons
    public int delayBufferSize = 0;        // Taille du tampon de délai en octets
    public boolean delayFilled = false;    // Indique si le tampon de délai est rempli
    public int frameSize = 4;              // Par défaut: 16 bits stéréo = 4 octets par frame
    public int silenceWritten = 0;         // Sert à suivre le nombre d'octets de silence écrits initialement

    /**
     * The phone player's offset in milliseconds is held in activity.lastPosition, not in this
     * class (the TV player's processor has no activity and keeps it itself). configure
     * reads it back to recompute delaySamples, so changing that field changes the delay at the
     * next configure.
     */
    public final VideoPlayerActivity activity;

    public AudioOffsetProcessor(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Configure le décalage audio en millisecondes
     * Métrique : si la valeur est positive, retarde l'audio
     * Si la valeur est négative, avance l'audio
     */
    public final void setAudioOffset(long offsetMs) {
        Log.d(TAG, "AudioOffsetProcessor.setAudioOffset: ancien=" + offset() + "ms, nouveau=" + offsetMs + "ms");
        if (offsetMs != 0) {
            storeOffset(offsetMs);
            // Préparer le buffer de délai si nécessaire
            int requiredBufferSize = 0;
            if (sampleRate > 0) {
                frameSize = (channelCount > 0 ? channelCount : 2) * 2;
                // Truncates toward zero and keeps the sign: 48000 Hz and 150 ms give 7200 frames,
                // and -150 ms gives -7200. With stereo 16-bit frames the buffer needs 7200 * 4 =
                // 28800 bytes.
                delaySamples = (long) ((sampleRate / 1000.0) * offsetMs);
                requiredBufferSize = (int) Math.abs(delaySamples) * frameSize;
            } else {
                // Frame size always assumes 2 bytes per sample, with stereo assumed when the
                // channel count is unknown.
                frameSize = (channelCount > 0 ? channelCount : 2) * 2;
                // Estimation par défaut à 48 kHz si sampleRate non connu
                delaySamples = (long) ((48000 / 1000.0) * offsetMs);
                requiredBufferSize = (int) Math.abs(delaySamples) * frameSize;
            }
            // Réallouer le buffer de délai si nécessaire
            if (requiredBufferSize != delayBufferSize || (delaySamples > 0 && delayBuffer == AudioProcessor.EMPTY_BUFFER) || (delayBuffer != AudioProcessor.EMPTY_BUFFER && delayBuffer.capacity() < requiredBufferSize)) {
                delayBufferSize = requiredBufferSize;
                try {
                    if (delayBufferSize > 0) {
                        delayBuffer = ByteBuffer.allocateDirect(delayBufferSize);
                        delayBuffer.order(ByteOrder.nativeOrder());
                        // Only a positive delay needs the silence content; for a negative offset
                        // the buffer stays as allocated.
                        if (delaySamples > 0) {
                            // Initialiser le buffer avec du silence pour un décalage positif (retard audio)
                            delayBuffer.clear();
                            for (int i = 0; i < delayBufferSize; i++) {
                                delayBuffer.put((byte) 0);
                            }
                            delayBuffer.flip();
                        }
                    } else {
                        delayBuffer = AudioProcessor.EMPTY_BUFFER;
                        Log.d(TAG, "AudioOffsetProcessor: tampon de délai désactivé (taille 0)");
                    }
                } catch (Exception e) {
                    // Any allocation failure leaves no delay buffer instead of propagating.
                    delayBuffer = AudioProcessor.EMPTY_BUFFER;
                }
            }
            // Signaler qu'il faut reconfigurer au prochain queueInput
            reconfigPending = true;
            // Flush pour réinitialiser les buffers circulaires
            flush();
            // This is always true in this branch, since offsetMs is nonzero.
            offsetActive = (offsetMs != 0);
            Log.d(TAG, "AudioOffsetProcessor: configuration terminée (délai=" + offset() + "ms, " + delaySamples + " échantillons), actif=" + offsetActive);
        } else {
            // A zero offset goes through reset, which also drops the ring and delay buffers and
            // deactivates the processor.
            storeOffset(0);
            delaySamples = 0;
            delayBufferSize = 0;
            offsetActive = false;
            reset();
        }
    }

    /**
     * Recomputes frame size, delay and buffers from the new format and activity.lastPosition. The
     * returned format is always the input format, so only timing changes, never the encoding or
     * channel layout.
     */
    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) {
        Log.d(TAG, "AudioOffsetProcessor.configure appelé avec format: " + inputAudioFormat.sampleRate +
                "Hz, " + inputAudioFormat.channelCount + " canaux, encodage=" + inputAudioFormat.encoding);
        int prevSampleRate = this.sampleRate;
        int prevChannelCount = this.channelCount;
        this.sampleRate = inputAudioFormat.sampleRate;
        this.channelCount = inputAudioFormat.channelCount;
        // A missing rate or channel count falls back to 48 kHz stereo, so the delay and ring sizes
        // can still be computed.
        if (this.sampleRate <= 0) this.sampleRate = 48000;
        if (this.channelCount <= 0) this.channelCount = 2;
        boolean formatChanged = false;
        if (prevSampleRate != this.sampleRate || prevChannelCount != this.channelCount) {
            formatChanged = true;
            Log.d(TAG, "AudioOffsetProcessor: reconfiguration audio " + prevSampleRate + "Hz/" + prevChannelCount + " canaux -> " + this.sampleRate + "Hz/" + this.channelCount + " canaux");
        }
        // Recalcule la taille de frame et le délai en échantillons
        this.frameSize = this.channelCount * 2; // 16 bits = 2 octets par canal
        double newDelaySamples = (this.sampleRate / 1000.0) * offset();
        // The comparison is made after truncation, so a format change that yields the same frame
        // count is caught only by formatChanged.
        boolean delaySamplesChanged = ((long) newDelaySamples) != this.delaySamples;
        this.delaySamples = (long) newDelaySamples;
        Log.d(TAG, "AudioOffsetProcessor: délai configuré à " + offset() + "ms = " + this.delaySamples + " échantillons à " + this.sampleRate + " Hz");
        // Recalage des buffers
        int newDelayBufferSize = (int) Math.abs(this.delaySamples) * this.frameSize;
        this.delayBufferSize = newDelayBufferSize;
        // A changed format or delay invalidates buffered bytes, so progress is rewound and the
        // next queueInput flushes.
        if (formatChanged || delaySamplesChanged) {
            this.delayFilled = false;
            this.ringIndex = 0;
            this.silenceWritten = 0;
            // Au prochain appel à queueInput, recréer le buffer de silence et réinitialiser
            this.reconfigPending = true;
        }
        // Si le délai est non nul, allouer un buffer circulaire adapté :
        if (offset() != 0 && newDelayBufferSize > 0) {
            // Pré-allouer le buffer circulaire (taille en octets suffisante) :
            try {
                // The ring holds at least three times the delay or one second of audio, whichever
                // is larger; (sampleRate * 1000) / 1000 is sampleRate frames. At 48 kHz stereo
                // that is 192000 bytes, which beats 3 * 28800 = 86400 for a 150 ms delay. The
                // positive-delay read index trails the write index by the delay bytes, so the ring
                // must exceed the delay.
                int ringSize = Math.max(newDelayBufferSize * 3, (this.sampleRate * 1000) / 1000 * this.frameSize);
                this.ringBufferSize = ringSize;
                this.ringBuffer = ByteBuffer.allocateDirect(this.ringBufferSize);
                this.ringBuffer.order(ByteOrder.nativeOrder());
                Log.d(TAG, "AudioOffsetProcessor: buffer circulaire alloué: " + this.ringBufferSize +
                        " bytes (équivalent à " + (this.ringBufferSize / this.frameSize / this.sampleRate * 1000)
                        + " ms à " + this.sampleRate + "Hz)");
                // Initialiser le buffer circulaire avec du silence par défaut
                this.ringBuffer.clear();
                for (int i = 0; i < this.ringBufferSize; i++) {
                    this.ringBuffer.put((byte) 0);
                }
                // Position returns to 0. All later ring access uses absolute indices, so position
                // and limit are never relied on.
                this.ringBuffer.clear();
                // Préparer le tampon de délai initial (silence) si nécessaire
                if (this.delaySamples > 0) {  // Uniquement pour un décalage POSITIF (retard)
                    this.delayBuffer = ByteBuffer.allocateDirect(this.delayBufferSize);
                    this.delayBuffer.order(ByteOrder.nativeOrder());
                    this.delayBuffer.clear();
                    // Remplir avec du silence une seule fois
                    for (int i = 0; i < this.delayBufferSize; i++) {
                        this.delayBuffer.put((byte) 0);
                    }
                    // The flip leaves position 0 and limit at delayBufferSize, so queueInput
                    // drains exactly the delay's worth of silence.
                    this.delayBuffer.flip();  // Préparer pour lecture
                    Log.d(TAG, "AudioOffsetProcessor: tampon de silence initial créé (" + this.delayBufferSize + " bytes) pour décalage POSITIF (retard audio)");
                } else {
                    // Pour décalage négatif (avance), pas besoin de silence initial
                    this.delayBuffer = AudioProcessor.EMPTY_BUFFER;
                    Log.d(TAG, "AudioOffsetProcessor: préparé pour décalage NÉGATIF (avance audio)");
                }
                // Activer le processeur
                this.offsetActive = true;
                Log.d(TAG, "AudioOffsetProcessor ACTIVÉ: délai=" + offset() + "ms, échantillons=" + this.delaySamples + ", tampon circulaire=" + this.ringBufferSize + " bytes");
            } catch (Exception e) {
                // On allocation failure the processor reverts to inactive with all progress
                // cleared.
                Log.e(TAG, "Erreur lors de l'allocation des buffers audio: " + e.getMessage(), e);
                // Désactiver en cas d'erreur d'allocation
                this.offsetActive = false;
                this.ringBuffer = AudioProcessor.EMPTY_BUFFER;
                this.delayBuffer = AudioProcessor.EMPTY_BUFFER;
                this.ringBufferSize = 0;
                this.ringIndex = 0;
                this.delayFilled = false;
                this.silenceWritten = 0;
            }
        } else {
            // Désactivation si le décalage est nul ou si la taille du tampon est nulle
            this.offsetActive = false;
            this.ringBuffer = AudioProcessor.EMPTY_BUFFER;
            this.delayBuffer = AudioProcessor.EMPTY_BUFFER;
            if (offset() == 0) {
                Log.d(TAG, "AudioOffsetProcessor DÉSACTIVÉ - Pas de décalage demandé (0ms)");
            } else {
                Log.w(TAG, "AudioOffsetProcessor DÉSACTIVÉ - Taille de tampon nulle malgré décalage de " + offset() + "ms");
            }
        }
        // Réinitialisation finale
        this.endOfStream = false;
        return inputAudioFormat;
    }

    @Override
    public boolean isActive() {
        return offsetActive;
    }

    /**
     * Each call ends with the input position at its limit, marking the whole chunk consumed. The
     * result waits in outputBuffer for getOutput.
     */
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // A null buffer leaves outputBuffer untouched.
        if (inputBuffer == null) {
            Log.w(TAG, "AudioOffsetProcessor.queueInput: inputBuffer null");
            return;
        }
        try {
            final int inputSize = inputBuffer.remaining();
            final int initialPosition = inputBuffer.position();
            final int initialLimit = inputBuffer.limit();

            // Utiliser un compteur plutôt que des logs répétitifs
            framesSinceLog++;
            final long currentTime = System.currentTimeMillis();
            if (currentTime - lastLogTime > 5000) { // Log toutes les 5 secondes maximum
                Log.d(TAG, "AudioOffsetProcessor.queueInput: " + framesSinceLog + " frames traitées depuis le dernier log, offsetActif=" + offsetActive + ", décalage=" + offset() + "ms");
                lastLogTime = currentTime;
                framesSinceLog = 0;
            }

            // A failed flush still clears the flag, so the reset is attempted only once.
            if (reconfigPending) {
                try {
                    flush();
                    reconfigPending = false;
                } catch (Exception e) {
                    Log.w(TAG, "Erreur lors du flush de reconfiguration: " + e.getMessage());
                    reconfigPending = false;
                }
            }

            // Empty input, an inactive processor or a zero delay bypass the ring entirely.
            if (inputSize == 0 || !offsetActive || delaySamples == 0) {
                if (inputSize > 0) {
                    outputBuffer = ByteBuffer.allocateDirect(inputSize).order(ByteOrder.nativeOrder());
                    outputBuffer.put(inputBuffer).flip();
                }
                return;
            }

            try {
                // The output buffer is reused while it can hold the chunk; it only grows and never
                // shrinks.
                if (outputBuffer == AudioProcessor.EMPTY_BUFFER || outputBuffer.capacity() < inputSize) {
                    outputBuffer = ByteBuffer.allocateDirect(inputSize);
                    outputBuffer.order(ByteOrder.nativeOrder());
                } else {
                    outputBuffer.clear();
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "AudioOffsetProcessor: Pas de mémoire pour buffer sortie: " + inputSize + " bytes");
                outputBuffer = inputBuffer.slice().order(ByteOrder.nativeOrder());
                inputBuffer.position(initialLimit);
                return;
            } catch (Exception e) {
                Log.e(TAG, "AudioOffsetProcessor: Erreur allocation buffer sortie: " + e.getMessage());
                outputBuffer = inputBuffer.slice().order(ByteOrder.nativeOrder());
                inputBuffer.position(initialLimit);
                return;
            }

            try {
                // Without a ring the chunk is copied unchanged.
                if (ringBuffer == AudioProcessor.EMPTY_BUFFER || ringBufferSize == 0) {
                    // Fallback si pas de buffer circulaire
                    outputBuffer.put(inputBuffer);
                    outputBuffer.flip();
                    inputBuffer.position(initialLimit);
                    return;
                }

                if (!delayFilled) {
                    // Phase d'initialisation
                    if (delaySamples > 0) {
                        // Pour un délai positif (retard), remplir avec le silence initial
                        if (delayBuffer.hasRemaining()) {
                            // Output length matches input length: each chunk is filled with
                            // silence first, then topped up with the input that came
                            // delayBufferSize bytes earlier; every input byte is recorded in the
                            // ring. With 28800 silence bytes and 4096-byte chunks, seven chunks
                            // are all silence (28672 bytes), and the eighth carries 128 silence
                            // bytes followed by the first 3968 input bytes.
                            int silenceBytesToWrite = Math.min(delayBuffer.remaining(), inputSize);

                            // Écrire le silence
                            for (int i = 0; i < silenceBytesToWrite; i++) {
                                outputBuffer.put(delayBuffer.get());
                                ringBuffer.put(ringIndex++, inputBuffer.get());
                                if (ringIndex >= ringBufferSize) {
                                    ringIndex = 0;
                                }
                            }

                            silenceWritten += silenceBytesToWrite;

                            // Stocker les échantillons actuels
                            int remainingInputBytes = inputSize - silenceBytesToWrite;
                            if (remainingInputBytes > 0) {
                                for (int i = 0; i < remainingInputBytes; i++) {
                                    if (inputBuffer.hasRemaining()) {
                                        byte b = inputBuffer.get();
                                        outputBuffer.put(ringBuffer.get((ringIndex - delayBufferSize + ringBufferSize) % ringBufferSize));
                                        ringBuffer.put(ringIndex++, b);

                                        if (ringIndex >= ringBufferSize) {
                                            ringIndex = 0;
                                        }
                                    }
                                }
                            }

                            // The steady-state path takes over only after the whole silence buffer
                            // has been drained.
                            if (!delayBuffer.hasRemaining()) {
                                delayFilled = true;
                                Log.d(TAG, "AudioOffsetProcessor: initialisation terminée avec " + silenceWritten + " bytes de silence");
                            }
                        }
                    } else {
                        // Pour un délai négatif (avance), pré-charger des échantillons futurs

                        // Rien n'est fourni tant que le buffer n'est pas rempli
                        int silenceSize = Math.min(delayBufferSize, inputSize);
                        // The preload fills the whole ring once, with no output. Reads then run
                        // delayBufferSize bytes ahead of the write index: the oldest bytes but
                        // those delayBufferSize, which are dropped, so the sound comes earlier.
                        int inputBytesForBuffer = Math.min(ringBufferSize - silenceWritten, inputSize);

                        // Placer d'abord les échantillons futurs dans le buffer circulaire
                        for (int i = 0; i < inputBytesForBuffer; i++) {
                            if (inputBuffer.hasRemaining()) {
                                byte b = inputBuffer.get();
                                ringBuffer.put(ringIndex++, b);

                                if (ringIndex >= ringBufferSize) {
                                    ringIndex = 0;
                                }
                            }
                        }

                        silenceWritten += inputBytesForBuffer;

                        // Si nous n'avons pas encore accumulé assez d'échantillons, envoyer du silence
                        if (silenceWritten < ringBufferSize) {
                            int silenceBytes = inputSize - inputBytesForBuffer;
                            for (int i = 0; i < silenceBytes; i++) {
                                outputBuffer.put((byte) 0);
                            }
                        } else {
                            // Buffer de prédémarrage rempli
                            delayFilled = true;

                            Log.d(TAG, "AudioOffsetProcessor: préchargement terminé avec " + silenceWritten + " bytes préchargés");

                            // Lire en avance dans le buffer circulaire tout en continuant à le remplir
                            int readIndex = (ringIndex + Math.abs(delayBufferSize)) % ringBufferSize;
                            for (int i = 0; i < inputSize - inputBytesForBuffer; i++) {
                                int nextReadIndex = readIndex + 1;
                                outputBuffer.put(ringBuffer.get(readIndex));
                                if (nextReadIndex >= ringBufferSize) {
                                    readIndex = 0;
                                } else {
                                    readIndex = nextReadIndex;
                                }
                                if (inputBuffer.hasRemaining()) {
                                    byte b = inputBuffer.get();
                                    ringBuffer.put(ringIndex++, b);

                                    if (ringIndex >= ringBufferSize) {
                                        ringIndex = 0;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // offsetBytes uses the same frame size, so it equals delayBufferSize after
                    // configure.
                    int offsetFrames = (int) Math.abs(delaySamples);
                    int offsetBytes = offsetFrames * frameSize;
                    if (delaySamples > 0) {
                        // Décalage positif (retard audio) - l'audio à lire a été écouté plus tôt, donc on doit lire dans le passé
                        int readIndex = (ringIndex - offsetBytes);
                        while (readIndex < 0) readIndex += ringBufferSize;
                        for (int i = 0; i < inputSize && inputBuffer.hasRemaining(); i++) {
                            byte bufferedData = ringBuffer.get(readIndex);
                            outputBuffer.put(bufferedData);
                            byte inputByte = inputBuffer.get();
                            ringBuffer.put(ringIndex, inputByte);
                            readIndex = (readIndex + 1) % ringBufferSize;
                            ringIndex = (ringIndex + 1) % ringBufferSize;
                        }
                    } else {
                        // Décalage négatif (avance audio) - l'audio à lire sera écouté plus tard, donc on doit lire dans le futur
                        int readIndex = (ringIndex + offsetBytes) % ringBufferSize;
                        while (inputBuffer.hasRemaining()) {
                            byte inputByte = inputBuffer.get();
                            ringBuffer.put(ringIndex, inputByte);
                            ringIndex = (ringIndex + 1) % ringBufferSize;
                        }
                        for (int i = 0; i < inputSize; i++) {
                            byte futureData = ringBuffer.get(readIndex);
                            outputBuffer.put(futureData);
                            readIndex = (readIndex + 1) % ringBufferSize;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure inside the offset logic rewinds the input and emits it unprocessed.
                inputBuffer.position(initialPosition);
                outputBuffer.clear();
                outputBuffer.put(inputBuffer);
            }
            // The flip makes the written bytes readable from position 0.
            outputBuffer.flip();
            inputBuffer.position(initialLimit);
        } catch (Exception e) {
            Log.e(TAG, "AudioOffsetProcessor.queueInput: Erreur critique: " + e.getMessage(), e);
            offsetActive = false;
            outputBuffer = inputBuffer.slice().order(ByteOrder.nativeOrder());
            inputBuffer.position(inputBuffer.limit());
        }
    }

    @Override
    public void queueEndOfStream() {
        endOfStream = true;
    }

    @Override
    public ByteBuffer getOutput() {
        try {
            // Output is handed out once. Later calls return EMPTY_BUFFER until queueInput produces
            // more.
            ByteBuffer buffer = outputBuffer;
            outputBuffer = AudioProcessor.EMPTY_BUFFER;
            return buffer != null ? buffer : AudioProcessor.EMPTY_BUFFER;
        } catch (Exception e) {
            Log.w(TAG, "AudioOffsetProcessor.getOutput: Erreur: " + e.getMessage());
            outputBuffer = AudioProcessor.EMPTY_BUFFER;
            return AudioProcessor.EMPTY_BUFFER;
        }
    }

    @Override
    public boolean isEnded() {
        // Ended only after end of stream is queued and the pending output is taken or drained.
        return endOfStream && (outputBuffer == AudioProcessor.EMPTY_BUFFER || !outputBuffer.hasRemaining());
    }

    @Override
    public void flush() {
        // Buffer allocations and the configured delay are kept; only the silent starting state is
        // restored. The delay buffer is refilled for a positive delay only, while a negative one
        // is left cleared.
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        if (delayBuffer != AudioProcessor.EMPTY_BUFFER) {
            delayBuffer.clear();
            // Pour les décalages positifs, le tampon de délai doit être rempli de silence
            if (delaySamples > 0 && delayBufferSize > 0) {
                try {
                    // Remplir le buffer de délai avec du silence
                    for (int i = 0; i < delayBufferSize; i++) {
                        delayBuffer.put((byte) 0);
                    }
                    delayBuffer.flip();
                } catch (Exception e) {
                    delayBuffer = AudioProcessor.EMPTY_BUFFER;
                }
            }
        }

        if (ringBuffer != AudioProcessor.EMPTY_BUFFER && ringBufferSize > 0) {
            ringBuffer.clear();
            // Remplir le buffer circulaire principal avec du silence initial
            try {
                for (int i = 0; i < ringBufferSize; i++) {
                    ringBuffer.put((byte) 0);
                }
                ringBuffer.clear();
            } catch (Exception e) {
                ringBuffer = AudioProcessor.EMPTY_BUFFER;
            }

            // ringIndex is reset only when a ring exists.
            ringIndex = 0;
        }
        // Réinitialiser l'état du délai
        delayFilled = false;
        silenceWritten = 0;
        endOfStream = false;
        Log.d(TAG, "AudioOffsetProcessor.flush: Réinitialisation des buffers audio");
    }

    @Override
    public void reset() {
        // Flush first, then release every buffer. activity.lastPosition is left as it is, so a
        // later configure can re-enable the same offset.
        flush();
        // Réinitialiser tous les états internes
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        delayBuffer = AudioProcessor.EMPTY_BUFFER;
        ringBuffer = AudioProcessor.EMPTY_BUFFER;
        ringBufferSize = 0;
        ringIndex = 0;
        delayFilled = false;
        offsetActive = false;
        Log.d(TAG, "AudioOffsetProcessor.reset: Libération complète des ressources audio");
    }

    /** The live TV player's processor: it keeps the offset itself, there is no phone activity. */
    public AudioOffsetProcessor() {
        this.activity = null;
    }

    private long ownOffsetMs;

    /** The offset in ms: the phone activity's lastPosition, else the processor's own. */
    private long offset() {
        return activity != null ? activity.lastPosition : ownOffsetMs;
    }

    private void storeOffset(long offsetMs) {
        if (activity != null) activity.lastPosition = offsetMs;
        else ownOffsetMs = offsetMs;
    }
}
