#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// Pass 1 of DepthViewRenderer: interlaces the views of the input for the display.
// The input holds its views 2 to a row, view 0 at the top left; uTexVsize is a view's height in
// quarters of the input (2.0: 2x2 layout of 4 views, 1.0: 2x4 layout of 8 views).
// A surface pixel belongs to display view d = floor(fract(phase) * uNumViews), where phase is the
// w of uInterlaceMatrix * (pixel / uDisplayResolution, 0, 1) + uInterlaceVector. Display view d
// shows input view uViewOffset + (d / uDisplayViewsPerInputViews) * uViewSkip, counted round the
// input's views, as the display's view zones repeat.
precision highp float;
precision highp int;

uniform samplerExternalOES uViewMxn;
uniform float uNumViews;
uniform float uTexVsize;
uniform int uViewOffset;
uniform int uViewSkip;
uniform int uDisplayViewsPerInputViews;
uniform vec2 uDisplayResolution;
uniform vec4 uInterlaceVector;
uniform mat4 uInterlaceMatrix;
uniform mat4 uSurfaceTextureMat;

in vec2 vTexCoord;

out vec4 fragColor;

void main() {
    vec4 phase = uInterlaceMatrix * vec4(gl_FragCoord.xy / uDisplayResolution, 0.0, 1.0) + uInterlaceVector;
    int displayView = int(min(floor(fract(phase.w) * uNumViews), uNumViews - 1.0));

    int rows = int(4.0 / uTexVsize + 0.5);
    int inputView = (uViewOffset + (displayView / uDisplayViewsPerInputViews) * uViewSkip) % (2 * rows);
    vec2 viewCoord = (vec2(inputView % 2, inputView / 2) + vTexCoord) / vec2(2.0, float(rows));

    fragColor = texture(uViewMxn, (uSurfaceTextureMat * vec4(viewCoord, 0.0, 1.0)).xy);
}
