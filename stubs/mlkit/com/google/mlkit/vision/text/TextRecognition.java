// Stand-in for ML Kit's TextRecognition entry point (com.google.mlkit:text-recognition): ML Kit's native
// pipeline does not run off-device, so its clients hand the images to tesseract (see TextRecognizer).
package com.google.mlkit.vision.text;

import java.util.HashMap;
import java.util.Map;

public final class TextRecognition {
    private static final Map<String, TextRecognizer> CLIENTS = new HashMap<>();

    private TextRecognition() {
    }

    /** One recognizer, and so one open tesseract model, per language for the whole process. */
    public static synchronized TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return CLIENTS.computeIfAbsent(options.getTesseractLanguage(), TextRecognizer::new);
    }
}
