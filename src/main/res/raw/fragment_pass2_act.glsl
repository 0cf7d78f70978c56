#version 300 es
// Pass 2 of DepthViewRenderer (ACT): cancels the crosstalk between neighbouring pixels of the
// interlaced first pass. In linear light (gamma uGamma) a pixel is uSharpeningCenter times
// itself less, for each distance i + 1 in pixels, uSharpeningX[i] times the mean of its left and
// right neighbours at that distance and uSharpeningY[i] times the mean of those below and above.
precision highp float;

uniform sampler2D uViewMxn;
uniform float uSharpeningX[4];
uniform float uSharpeningY[4];
uniform float uSharpeningCenter;
uniform float uGamma;
uniform vec2 uDisplayResolution;

out vec4 fragColor;

vec3 linearAt(vec2 offset) {
    vec3 color = texture(uViewMxn, (gl_FragCoord.xy + offset) / uDisplayResolution).rgb;
    return pow(color, vec3(uGamma));
}

void main() {
    vec3 color = uSharpeningCenter * linearAt(vec2(0.0));
    for (int i = 0; i < 4; i++) {
        float d = float(i + 1);
        color -= uSharpeningX[i] * 0.5 * (linearAt(vec2(-d, 0.0)) + linearAt(vec2(d, 0.0)));
        color -= uSharpeningY[i] * 0.5 * (linearAt(vec2(0.0, -d)) + linearAt(vec2(0.0, d)));
    }
    fragColor = vec4(pow(clamp(color, 0.0, 1.0), vec3(1.0 / uGamma)), 1.0);
}
