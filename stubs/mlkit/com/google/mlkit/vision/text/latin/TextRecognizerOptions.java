// Stand-in for ML Kit's Latin-script options (com.google.mlkit:text-recognition): ML Kit's native pipeline
// does not run off-device, so the Latin script is read by tesseract's "eng" model.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguage() {
        return "eng";
    }
}
