/*
 * Holds the views of one multiview photo plus optional rendering parameters, where null means a
 * parameter is unset. The setters reject out-of-range values, but the fields are public and can
 * bypass them. validateFields checks the whole-image rules: view count, disparity presence,
 * matching aspect ratios, and the extra needs of a converged-at-infinity image.
 */
package com.welterex.androidsdk.photoformat;

import com.welterex.androidsdk.h4v_jpg.AspectRatioUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MultiviewImage {
    // There must be at least 1 view point.
    public final List<ViewPoint> mViewPoints = new ArrayList<>();
    public DisparitySource disparitySource = DisparitySource.UNKNOWN;
    public Float gain;
    public Float convergence;
    public Float preConvergence;
    public Float depthOfFieldMultiplier;
    public boolean isCAI = false;


    // There must be at least 1 view point.
    public List<ViewPoint> getViewPoints() {
        return mViewPoints;
    }

    public DisparitySource getDisparitySource() { return disparitySource; }
    public void setDisparitySource(DisparitySource disparitySource) { this.disparitySource = Objects.requireNonNull(disparitySource);}

    public Float getGain() { return gain; }
    public void setGain(Float value) {
        // Gain must lie in (0, 10]: 0 is rejected and 10 is accepted.
        if (value != null && (value <= 0 || value > 10)) {
            throw new IllegalArgumentException("Illegal gain value: " + value);
        }
        this.gain = value;
    }

    public Float getConvergence() { return convergence; }
    public void setConvergence(Float value) {
        // Both ends are inclusive, so -1 and 1 are accepted.
        if (value != null && (value < -1 || value > 1)) {
            throw new IllegalArgumentException("Illegal convergence value: " + value);
        }
        this.convergence = value;
    }

    public Float getPreConvergence() { return preConvergence; }
    public void setPreConvergence(Float value) {
        if (value != null && (value < -1 || value > 1)) {
            throw new IllegalArgumentException("Illegal preconvergence value: " + value);
        }
        this.preConvergence = value;
    }

    public Float getDepthOfFieldMultiplier() { return depthOfFieldMultiplier; }
    public void setDepthOfFieldMultiplier(Float value) {
        // Zero and negatives are rejected; any positive value, however large, is accepted.
        if (value != null && value <=0) { throw new IllegalArgumentException("Illegal depth of field value: " + value); }
        this.depthOfFieldMultiplier = value;
    }

    public boolean getIsCAI() { return isCAI; }
    public void setIsCAI(boolean value) { this.isCAI = value; }

    public void validateFields() {
        if (mViewPoints.size() <= 0) {
            throw new IllegalStateException("Must include at least 1 view.");
        }

        // A lone view must carry a disparity map; with two or more views disparity is optional
        // unless isCAI is set.
        if (mViewPoints.size() == 1 && mViewPoints.get(0).getDisparity() == null) {
            throw new IllegalStateException("Single viewpoint image should have disparity");
        }

        if (!AspectRatioUtil.areAspectRatiosConsistent(this)) {
            throw new IllegalStateException("All aspect ratios must match");
        }

        if (this.isCAI) {
            if (this.gain == null || this.convergence == null || this.preConvergence == null) {
                throw new IllegalStateException("A converged-at-infinity image must have gain, convergence, and preconvergence.");
            }
            if (this.mViewPoints.size() < 2 ) {
                throw new IllegalStateException("A converged-at-infinity mv image must have more than 1 view point.");
            }
            for (ViewPoint viewPoint : this.mViewPoints) {
                if (viewPoint.getDisparity() == null) {
                    throw new IllegalStateException("A converged-at-infinity image must have disparity map for each of its view point.");
                }
            }
        }

    }

    public MultiviewImage() {
    }

    /**
     * Copies the view list but shares the ViewPoint objects, so changing a view through the copy
     * changes it in the source too. Values pass through the setters. A source whose public fields
     * were set out of range, or whose disparitySource is null, makes this constructor throw.
     */
    public MultiviewImage(MultiviewImage source) {
        this.mViewPoints.addAll(source.mViewPoints);
        this.setGain(source.getGain());
        this.setConvergence(source.getConvergence());
        this.setPreConvergence(source.getPreConvergence());
        this.setDepthOfFieldMultiplier(source.getDepthOfFieldMultiplier());
        this.setDisparitySource(source.getDisparitySource());
        this.setIsCAI(source.getIsCAI());
    }
}
