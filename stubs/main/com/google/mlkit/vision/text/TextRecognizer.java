/*
 * Stand-in for ML Kit's text recognizer; the project only creates it.
 */
package com.google.mlkit.vision.text;

public class TextRecognizer {
}
