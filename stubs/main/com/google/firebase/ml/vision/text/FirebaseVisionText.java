/*
 * Stand-in for Firebase ML Vision's text result: blocks of text with their bounds.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> blocks;

    FirebaseVisionText(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Unlike Firebase ML Vision, blocks here give no lines or corner points.
     */
    public static class TextBlock {
        private final String text;
        private final Rect bounds;

        TextBlock(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return bounds;
        }
    }
}
