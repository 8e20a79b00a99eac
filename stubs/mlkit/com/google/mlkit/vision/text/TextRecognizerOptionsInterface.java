// Stand-in for ML Kit's recognizer options type (com.google.mlkit:text-recognition): ML Kit's native pipeline
// does not run off-device; here an option only names the tesseract model that reads its script.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    /** The tesseract language model for this script: "eng" or "chi_sim". */
    String getTesseractLanguage();
}
