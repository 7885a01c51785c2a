/*
 * Stand-in for Firebase ML Vision's face detector; the project only creates it.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetector {
}
