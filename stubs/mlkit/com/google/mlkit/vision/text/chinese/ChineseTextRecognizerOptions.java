// Stand-in for ML Kit's Chinese-script options (com.google.mlkit:text-recognition-chinese, not served): ML Kit's
// native pipeline does not run off-device, so Chinese is read by tesseract's "chi_sim" model.
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {
    }

    @Override
    public String getTesseractLanguage() {
        return "chi_sim";
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
