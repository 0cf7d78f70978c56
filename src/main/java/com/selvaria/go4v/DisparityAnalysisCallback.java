package com.selvaria.go4v;

/**
 * Handed with each frame to GlDisparityEstimator by whoever wants the disparity analysis; may be
 * null.
 */
public interface DisparityAnalysisCallback {
}
